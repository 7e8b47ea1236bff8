/*
 * One bookmark row in memory: name, URL and row id as filled by BookmarkDao, plus a checked flag
 * kept only in memory and never stored.
 */
package jp.velberia.kmsplus.safeBrowser;

import java.io.Serializable;

public class BookmarkEntry implements Serializable {

	private String name          = "";
	private String url           = "";
	/**
	 * Assigned only through the three-argument constructor. Entries built empty keep 0, which
	 * matches no stored row.
	 */
	private int    entryId       = 0;
	private boolean checked = false;

	public BookmarkEntry() {
		// nothing to do
	}
	
	public BookmarkEntry(String name, String url, int entryId) {
		this.name    = name;
		this.url     = url;
		this.entryId = entryId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isChecked() {
		return this.checked;
	}
	
	public int getEntryId() {
		return entryId;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUrl() {
		return url;
	}
	
	

}

/*
 * Describes one found file (name, path, size and a checked flag) and sorts it into a FileType by
 * its extension. The static initializer fills four shared extension lists once, when the class
 * loads. setExtension lowercases its input and tests it against "apk" and then against those lists
 * in a fixed order, so the first list that matches decides the type. An instance starts as Unknow
 * and stays so for an empty or unmatched extension. The checked flag is the per-file selection
 * that the tree adapter toggles and the delete task reads.
 */
package jp.velberia.kmsplus.clear;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FileInfo {

	/**
	 * Shared, mutable lists filled by the static initializer; every instance reads the same lists,
	 * so adding an entry here changes how all files are classified.
	 */
	public static List<String> picExtensions;
	public static List<String> videoExtensions;
	public static List<String> audioExtensions;
	public static List<String> textExtensions;

	/**
	 * Default category; it stays Unknow until setExtension sees a known extension.
	 */
	public FileType type = FileInfo.FileType.Unknow;
	public String fileName;
	public String filePath;
	/**
	 * Selection flag, set from a row checkbox or from select-all; the delete task deletes only
	 * entries that have it set.
	 */
	public boolean checked;
	/**
	 * Size in bytes, as the scanner reads it from File.length().
	 */
	public long fileSize;

	static {
		// Runs once per class load; each init method does nothing if its list already exists, so
		// calling one again leaves the list as it is.
		initTextExtensions();
		initVideoExtensions();
		initAudioExtensions();
		initPicExtensions();
	}
	
	/**
	 * Null or empty input returns early and keeps the current type. The value is lowercased
	 * because every list entry is lowercase, so "JPG" matches "jpg" and gives Pic.
	 */
	public void setExtension(String extension) {
		if (TextUtils.isEmpty(extension)) {
			return;
		}
		type = detectType(extension.toLowerCase());
	}

	/**
	 * Checks in a fixed order: apk, text, audio, video, then pic. The first hit wins, so an
	 * extension listed twice takes the earlier category. The input must already be lowercase:
	 * "mkv" gives Video and "xyz" gives Unknow.
	 */
	private FileType detectType(String extension) {
		if (extension.equals("apk")) {
			return FileType.Apk;
		}
		
		if (textExtensions.contains(extension)) {
			return FileType.Text;
		}
		if (audioExtensions.contains(extension)) {
			return FileType.Audio;
		}
		if (videoExtensions.contains(extension)) {
			return FileType.Video;
		}
		
		if (picExtensions.contains(extension)) {
			return FileType.Pic;
		}
		
		return FileType.Unknow;
	}

	/**
	 * Fills the list only while it is still null; the other three init methods use the same guard.
	 */
	private static void initAudioExtensions() {
		if (audioExtensions == null) {
			audioExtensions = new ArrayList<String>();
			audioExtensions.add("mp3");
			audioExtensions.add("wav");
			audioExtensions.add("wma");
			audioExtensions.add("ra");
			audioExtensions.add("ogg");
			audioExtensions.add("mpc");
			audioExtensions.add("m4a");
			audioExtensions.add("aac");
			audioExtensions.add("mpa");
			audioExtensions.add("mp2");
			audioExtensions.add("m1a");
			audioExtensions.add("m2a");
			audioExtensions.add("mid");
			audioExtensions.add("midi");
			audioExtensions.add("rmi");
			audioExtensions.add("mka");
			audioExtensions.add("ac3");
			audioExtensions.add("dts");
			audioExtensions.add("cda");
			audioExtensions.add("au");
			audioExtensions.add("snd");
			audioExtensions.add("aif");
			audioExtensions.add("aifc");
			audioExtensions.add("aiff");
		}
	}

	private static void initPicExtensions() {
		if (picExtensions == null) {
			picExtensions = new ArrayList<String>();
			picExtensions.add("bmp");
			picExtensions.add("gif");
			picExtensions.add("ico");
			picExtensions.add("jpeg");
			picExtensions.add("jpg");
			picExtensions.add("png");
			picExtensions.add("tiff");
			picExtensions.add("pcx");
			picExtensions.add("tga");
			picExtensions.add("exif");
			picExtensions.add("fpx");
			picExtensions.add("svg");
			picExtensions.add("psd");
			picExtensions.add("cdr");
			picExtensions.add("pcd");
			picExtensions.add("dxf");
			picExtensions.add("ufo");
			picExtensions.add("eps");
			picExtensions.add("ai");
			picExtensions.add("raw");
		}
	}

	/**
	 * Text is used broadly here: office documents, spreadsheets, presentations and PDF files all
	 * map to Text, along with plain text and markup.
	 */
	private static void initTextExtensions() {
		if (textExtensions == null) {

			textExtensions = new ArrayList<String>();
			textExtensions.add("txt");
			textExtensions.add("css");
			textExtensions.add("htm");
			textExtensions.add("html");
			textExtensions.add("asc");
			textExtensions.add("diff");
			textExtensions.add("rtx");
			textExtensions.add("rtf");
			textExtensions.add("xml");
			textExtensions.add("vcs");
			textExtensions.add("cls");
			textExtensions.add("java");
			textExtensions.add("cpp");
			textExtensions.add("vcf");
			textExtensions.add("pdf");
			textExtensions.add("doc");
			textExtensions.add("docx");
			textExtensions.add("dotx");
			textExtensions.add("wps");
			textExtensions.add("wpt");
			textExtensions.add("dot");
			textExtensions.add("docm");
			textExtensions.add("dotm");
			textExtensions.add("mht");
			textExtensions.add("mhtml");
			textExtensions.add("et");
			textExtensions.add("ett");
			textExtensions.add("xls");
			textExtensions.add("xlsx");
			textExtensions.add("xlt");
			textExtensions.add("xlsm");
			textExtensions.add("xltx");
			textExtensions.add("csv");
			textExtensions.add("dps");
			textExtensions.add("dpt");
			textExtensions.add("ppt");
			textExtensions.add("pptx");
			textExtensions.add("pot");
			textExtensions.add("potx");
			textExtensions.add("pps");
			textExtensions.add("ppsx");
			textExtensions.add("wpd");
		}
	}

	/**
	 * Besides video containers, this list holds m3u, pls, asx and wvx, so files with those
	 * extensions are also grouped as Video.
	 */
	private static void initVideoExtensions() {
		if (videoExtensions == null) {

			videoExtensions = new ArrayList<String>();
			videoExtensions.add("dif");
			videoExtensions.add("drc");
			videoExtensions.add("dsm");
			videoExtensions.add("dsv");
			videoExtensions.add("dsa");
			videoExtensions.add("dss");
			videoExtensions.add("dv");
			videoExtensions.add("vob");
			videoExtensions.add("ifo");
			videoExtensions.add("d2v");
			videoExtensions.add("flv");
			videoExtensions.add("fli");
			videoExtensions.add("flc");
			videoExtensions.add("flic");
			videoExtensions.add("ivf");
			videoExtensions.add("mkv");
			videoExtensions.add("mpg");
			videoExtensions.add("mpeg");
			videoExtensions.add("mpe");
			videoExtensions.add("m1v");
			videoExtensions.add("m2v");
			videoExtensions.add("mpv2");
			videoExtensions.add("mp2v");
			videoExtensions.add("ts");
			videoExtensions.add("tp");
			videoExtensions.add("tpr");
			videoExtensions.add("pva");
			videoExtensions.add("pss");
			videoExtensions.add("mp4");
			videoExtensions.add("m4v");
			videoExtensions.add("m4p");
			videoExtensions.add("m4b");
			videoExtensions.add("m4v");
			videoExtensions.add("3gp");
			videoExtensions.add("3gpp");
			videoExtensions.add("3g2");
			videoExtensions.add("3gp2");
			videoExtensions.add("ogm");
			videoExtensions.add("mov");
			videoExtensions.add("qt");
			videoExtensions.add("amr");
			videoExtensions.add("ratdvd");
			videoExtensions.add("rt");
			videoExtensions.add("rp");
			videoExtensions.add("smi");
			videoExtensions.add("smil");
			videoExtensions.add("rm");
			videoExtensions.add("ram");
			videoExtensions.add("rmvb");
			videoExtensions.add("rpm");
			videoExtensions.add("roq");
			videoExtensions.add("swf");
			videoExtensions.add("smk");
			videoExtensions.add("bik");
			videoExtensions.add("wmv");
			videoExtensions.add("wmp");
			videoExtensions.add("wm");
			videoExtensions.add("asf");
			videoExtensions.add("avi");
			videoExtensions.add("asx");
			videoExtensions.add("m3u");
			videoExtensions.add("pls");
			videoExtensions.add("wvx");
			videoExtensions.add("wax");
			videoExtensions.add("wmx");
			videoExtensions.add("mpcpl");
			videoExtensions.add("movie");

		}
	}

	/**
	 * Declaration order matters: the tree adapter sorts its groups by ordinal, so they appear as
	 * Apk, Video, Audio, Pic, Text, then Unknow.
	 */
	public enum FileType {
		Apk, Video, Audio, Pic, Text,Unknow
	}
}

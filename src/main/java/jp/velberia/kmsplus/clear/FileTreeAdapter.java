/*
 * Feeds an expandable list that groups found files by FileType, with one list per category, and
 * supplies the pinned-header data for IphoneTreeView. addItem and removeItem keep the groups list
 * in step with the category lists: a group appears when its first file is added and disappears
 * when its last file is removed. Groups stay sorted by FileType ordinal. A group position indexes
 * into groups, and getItemsForGroup maps that position to a category list, so every group callback
 * depends on this mapping. Row checkboxes write straight into FileInfo.checked, which select-all,
 * the all-checked test and the delete task read.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.LogHelper;

public class FileTreeAdapter extends BaseExpandableListAdapter implements IphoneTreeView.HeaderAdapter, View.OnClickListener {

	Context context;
	LayoutInflater inflater;
	/**
	 * Holds only the categories that currently have files, in ordinal order; an index in this list
	 * is a group position.
	 */
	List<FileInfo.FileType> groups;
	List<FileInfo> apkItems;
	List<FileInfo> audioItems;
	List<FileInfo> videoItems;
	List<FileInfo> textItems;
	List<FileInfo> picItems;

	List<FileInfo> otherItems;

	/**
	 * Header state per group, stored by setGroupState and read by getGroupState and keyed by group
	 * position; the keys are not shifted when groups are added or removed.
	 */
	HashMap<Integer, Integer> groupTypes;

	IphoneTreeView treeView;
	
	private String tag = "FileTreeViewAdapter";

	/**
	 * Supplies row thumbnails by file path.
	 */
	ResultLoader thumbnailLoader;

	public FileTreeAdapter(Context context, IphoneTreeView treeView, ResultLoader thumbnailLoader) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.treeView = treeView;
		this.thumbnailLoader = thumbnailLoader;
		groupTypes = new HashMap<Integer, Integer>();

		apkItems = new ArrayList<FileInfo>();
		audioItems = new ArrayList<FileInfo>();
		videoItems = new ArrayList<FileInfo>();
		textItems = new ArrayList<FileInfo>();
		picItems = new ArrayList<FileInfo>();
		otherItems = new ArrayList<FileInfo>();
		groups = new ArrayList<FileInfo.FileType>();
	}

	/**
	 * When the category becomes empty, its group is dropped too, so the group count shrinks with
	 * it. groups.remove receives the FileType as an object here, not as an index.
	 */
	private void removeFromList(List<FileInfo> list, FileInfo item) {
		list.remove(item);
		if (list.size() == 0) {
			groups.remove(item.type);
		}
	}

	/**
	 * Adds the type only once, re-sorts, then expands every group so that a new group shows open.
	 * This runs on every addItem, even when the group already exists.
	 */
	private void addGroup(FileInfo.FileType type) {
		if (!groups.contains(type)) {
			groups.add(type);
		}

		sortGroups();

		for (int i = groups.size() - 1; i >= 0; i--) {
			treeView.expandGroup(i);
		}
	}

	/**
	 * Maps the group's type to a label resource; Unknow and any other unmatched type fall back to
	 * the unknown label.
	 */
	private String getGroupName(int position) {
		FileInfo.FileType category = groups.get(position);
		int id = R.string.file_type_unknow;
		if (category == FileInfo.FileType.Apk) {
			id = R.string.file_type_apk;
		} else if (category == FileInfo.FileType.Audio) {
			id = R.string.file_type_audio;
		} else if (category == FileInfo.FileType.Video) {
			id = R.string.file_type_video;
		} else if (category == FileInfo.FileType.Text) {
			id = R.string.file_type_text;
		} else if (category == FileInfo.FileType.Pic) {
			id = R.string.file_type_pic;
		}
		return context.getString(id);
	}

	/**
	 * Any type other than the five named ones uses otherItems, which is where addItem put it.
	 */
	private List<FileInfo> getItemsForGroup(int position) {
		if (groups.get(position) == FileInfo.FileType.Apk) {
			return apkItems;
		} else if (groups.get(position) == FileInfo.FileType.Audio) {
			return audioItems;
		} else if (groups.get(position) == FileInfo.FileType.Video) {
			return videoItems;
		} else if (groups.get(position) == FileInfo.FileType.Text) {
			return textItems;
		} else if (groups.get(position) == FileInfo.FileType.Pic) {
			return picItems;
		}
		return otherItems;
	}

	/**
	 * Orders groups by enum ordinal: Video (1) comes before Pic (3), which comes before Unknow
	 * (5).
	 */
	private void sortGroups() {
		Collections.sort(groups, new Comparator<FileInfo.FileType>() {
			@Override
			public int compare(FileInfo.FileType arg0, FileInfo.FileType arg1) {
				return arg0.ordinal() > arg1.ordinal() ? 1 : -1;
			}
		});
	}

	@Override
	public int getGroupState(int groupPosition) {
		if (groupTypes.containsKey(groupPosition)) {
			return groupTypes.get(groupPosition);
		} else {
			return 1;
		}
	}
	
	/**
	 * True only when every item in all six lists is checked; an adapter with no items also returns
	 * true.
	 */
	public Boolean isAllChecked(){
		for (FileInfo info : apkItems) {
			if(!info.checked){
				return false;
			}
		}
		
		for (FileInfo info :audioItems) {
			if(!info.checked){
				return false;
			}
		}
		
		for (FileInfo info : videoItems) {
			if(!info.checked){
				return false;
			}
		}
		
		for (FileInfo info : textItems) {
			if(!info.checked){
				return false;
			}
		}
		
		for (FileInfo info : picItems) {
			if(!info.checked){
				return false;
			}
		}
		
		for (FileInfo info : otherItems) {
			if(!info.checked){
				return false;
			}
		}
		return true;
	}

	@Override
	public void setGroupState(int groupPosition, int state) {
		groupTypes.put(groupPosition, state);
	}

	@Override
	public void configureHeader(View view, int groupPosition, int childPosition, int alpha) {
		((TextView) view.findViewById(R.id.group_name)).setText(getGroupName(groupPosition));
		((TextView) view.findViewById(R.id.online_count)).setText(getChildrenCount(groupPosition) + "");
	}

	/**
	 * Sets the flag on every file in every category, then refreshes the rows so the checkboxes
	 * show the new state.
	 */
	public void setAllChecked(Boolean isChecked) {

		for (FileInfo entry : apkItems) {
			entry.checked = isChecked;
		}

		for (FileInfo entry : audioItems) {
			entry.checked = isChecked;
		}

		for (FileInfo entry : videoItems) {
			entry.checked = isChecked;
		}

		for (FileInfo entry : textItems) {
			entry.checked = isChecked;
		}

		for (FileInfo entry : picItems) {
			Log.d(tag,"entry.checked: "+entry.checked);
			entry.checked = isChecked;
		}

		for (FileInfo entry : otherItems) {
			entry.checked = isChecked;
		}

		this.notifyDataSetChanged();

	}

	/**
	 * The group is created before the item is stored, and the list is redrawn after each addition.
	 */
	public void addItem(FileInfo item) {
		addGroup(item.type);
		if (item.type == FileInfo.FileType.Apk) {
			apkItems.add(item);
		} else if (item.type == FileInfo.FileType.Audio) {
			audioItems.add(item);
		} else if (item.type == FileInfo.FileType.Video) {
			videoItems.add(item);
		} else if (item.type == FileInfo.FileType.Text) {
			textItems.add(item);
		} else if (item.type == FileInfo.FileType.Pic) {
			picItems.add(item);
		} else {
			otherItems.add(item);
		}
		notifyDataSetChanged();
	}

	OnCheckListener checkListener;

	public void setCheckListener(OnCheckListener listener) {
		this.checkListener = listener;
	}

	public int getTotalCount() {
		int total = 0;
		total += apkItems.size();
		total += otherItems.size();
		total += audioItems.size();
		total += videoItems.size();
		total += textItems.size();
		total += picItems.size();
		return total;
	}

	/**
	 * Returns 2 when the position is the group's last child, 0 for the group row itself (-1) while
	 * the group is collapsed, and 1 otherwise.
	 */
	@Override
	public int getHeaderState(int groupPosition, int childPosition) {
		if (childPosition == getChildrenCount(groupPosition) - 1) {
			return 2;
		}
		if (childPosition == -1 && !treeView.isGroupExpanded(groupPosition)) {
			return 0;
		}
		return 1;
	}

	public void removeItem(FileInfo item) {

		if (item.type == FileInfo.FileType.Apk) {
			removeFromList(apkItems, item);
		} else if (item.type == FileInfo.FileType.Audio) {
			removeFromList(audioItems, item);
		} else if (item.type == FileInfo.FileType.Video) {
			removeFromList(videoItems, item);
		} else if (item.type == FileInfo.FileType.Text) {
			removeFromList(textItems, item);
		} else if (item.type == FileInfo.FileType.Pic) {
			removeFromList(picItems, item);
		} else {
			removeFromList(otherItems, item);
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns a new flat list in the fixed order apk, audio, video, text, pic, other, which
	 * differs from the on-screen group order; the FileInfo objects are shared with the adapter.
	 */
	public List<FileInfo> getAllItems() {
		List<FileInfo> list = new ArrayList<FileInfo>();
		list.addAll(apkItems);
		list.addAll(audioItems);
		list.addAll(videoItems);
		list.addAll(textItems);
		list.addAll(picItems);
		list.addAll(otherItems);
		return list;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getItemsForGroup(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		FileInfo data = (FileInfo) getChild(groupPosition, childPosition);

		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.listitem_big_file, null);
		}

		try {
			if (!AppConfig.isEdition103() && !AppConfig.isEdition107()){
				ImageView fileIcon = (ImageView) view.findViewById(R.id.big_file_icon);
				Bitmap thumbnailBitmap = (Bitmap) thumbnailLoader.getThumbnail(data.filePath);
				fileIcon.setImageBitmap(thumbnailBitmap);
			}else if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
				ImageView fileIcon = (ImageView) view.findViewById(R.id.big_file_icon);
				Bitmap thumbnailBitmap = (Bitmap) thumbnailLoader.getThumbnail(data.filePath);
				fileIcon.setImageBitmap(thumbnailBitmap);
			}

			// 设置文件名字
			((TextView) view.findViewById(R.id.big_file_name)).setText(data.fileName);

			// 设置文件位置 TextView
			((TextView) view.findViewById(R.id.big_file_path)).setText(context.getString(R.string.big_file_file_location) + data.filePath);

			// 设置文件大小 TextView
			((TextView) view.findViewById(R.id.big_file_size)).setText(Formatter.formatFileSize(context, data.fileSize));

			// 设置文件复选框 CheckBox
			CheckBox check = (CheckBox) view.findViewById(R.id.big_file_check);
			check.setChecked(data.checked);
			// The tag lets onClick find which FileInfo this recycled checkbox is showing now.
			check.setTag(data);
			check.setOnClickListener(this);
		} catch(Exception ex) {
			LogHelper.logError(tag, "getChildView occurs error: "+ex.getMessage());
		}

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Returns 0 when there are no groups, since getItemsForGroup would otherwise index into an
		// empty groups list.
		return getGroupCount() == 0 ? 0 : getItemsForGroup(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int arg0) {
		return arg0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.tree_list_head_view, null);
		}

		// 组名 TextView
		TextView name =(TextView) view.findViewById(R.id.group_name);
		name.setText(getGroupName(groupPosition));
		
		// 展开指示图标 ImageView
		ImageView indicator = (ImageView) view.findViewById(R.id.group_indicator);
		
		// 此组内的文件数目 TextView
		TextView textCount = (TextView) view.findViewById(R.id.online_count);
		textCount.setText(getChildrenCount(groupPosition)+"");
		
		// The indicator follows the expanded flag that the list passes in.
		indicator.setImageResource(isExpanded?R.drawable.tree_indicator_expanded	: R.drawable.tree_indicator_unexpanded);
		
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public static interface OnCheckListener {
		public void onCheckChanged(boolean checked);
	}

	@Override
	public void onClick(View v) {
		CheckBox check = (CheckBox) v;
		FileInfo file = (FileInfo) check.getTag();
		file.checked = check.isChecked();
		if (checkListener != null) {
			checkListener.onCheckChanged(check.isChecked());
		}
	}
}

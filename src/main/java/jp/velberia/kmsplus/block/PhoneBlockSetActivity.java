/*
 * Builds the phone-block settings screen as four CornerListViews, each backed by a
 * SettingItemAdapter over a list of SettingItem rows. Each row inflates and caches its own view,
 * reads its state from BlockPreferences, and on a tap does one of four things: it toggles a
 * preference and redraws its icon, opens another activity, shows a dialog, or hands off to a
 * manager. Taps from every list go through one shared listener that calls the tapped item's
 * onClick. When a change affects other rows, the item posts message 1 to a static handler that
 * carries the activity, and the handler calls refreshItems; results with request code 1 also call
 * refreshItems. AppConfig edition checks decide which rows and lists appear.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;

public class PhoneBlockSetActivity extends BaseActivity {
	
	/**
	 * Filled by setupLists. refreshItems walks mainItems, keywordItems and nightDndItems but not
	 * clearItems, whose two row types keep the no-op refresh.
	 */
	private List<SettingItem> mainItems;
	/**
	 * Stays empty outside the standard edition, so the refreshItems loop over it does nothing
	 * there.
	 */
	private List<SettingItem> keywordItems;
	private List<SettingItem> nightDndItems;
	private List<SettingItem> clearItems;
	
	/**
	 * One listener shared by every list. getItem in the adapter returns the SettingItem itself, so
	 * the cast holds and each tap reaches the tapped row's own onClick.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			SettingItem item = (SettingItem)parent.getItemAtPosition(position);
			item.onClick();
		}
	};
	
	/**
	 * Base row type with do-nothing defaults. Each subclass in this activity overrides createView
	 * to build its row, and some also override onClick to react to taps and refresh to redraw from
	 * stored preferences.
	 */
	class SettingItem {
		public void onClick() {
			return;
		}
		public View createView() {
			return null;
		}
		public void refresh() {
		}
	}
	
	/**
	 * 列表适配器项
	 */
	class SettingItemAdapter extends BaseAdapter {
		/**
		 * Holds the same list object the activity keeps, so the adapter and refreshItems see the
		 * same items.
		 */
		private List<SettingItem> items;
		public SettingItemAdapter(List<SettingItem> items) {
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Items carry no id of their own, so the position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored. Each item returns its own cached view, so a row keeps its
			// widgets and drawn state across redraws, and no row's view is recycled for another.
			SettingItem item = items.get(position);
			View result = item.createView();
			return result;
		}
	}
	
	/**
	 * 手机拦截使用
	 */
	class OpenServiceItem extends SettingItem {
		/**
		 * Set once by createView and reused. onClick and refresh in the row classes read it, so
		 * they rely on the list having drawn the row first.
		 */
		private View itemView;
		private Context context;
		
		public OpenServiceItem(Context context) {
			this.context = context;
		}

		/**
		 * The switch image shows the stored state only when the view is first built. After that,
		 * onClick keeps it in sync.
		 */
		public View createView() {
			// Inflating only while itemView is null makes every getView call return the same view
			// object, so the images changed in onClick stay on screen.
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				// Inflated with a null root, so the view is not attached here; the list adds it
				// when getView returns it.
				itemView = inflater.inflate(R.layout.layout_ltext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(R.string.phone_block_open_service);
				boolean serviceOpened = BlockPreferences.getInstance(context).isBlockOpened();
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
				image.setBackgroundResource(serviceOpened ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			}
			return itemView;
		}
		@Override
		public void onClick() {
			// 开启/关闭服务
			boolean serviceOpened = BlockPreferences.getInstance(context).isBlockOpened();
			
			// Reads the stored flag and writes its inverse. For example, a stored true becomes
			// false, and the switch_off image is drawn to match.
			serviceOpened = !serviceOpened;
			BlockPreferences.getInstance(context).setBlockOpened(serviceOpened);
			//重新绘制状态
			ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
			image.setBackgroundResource(serviceOpened ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
		}
	}
	
	/**
	 * 通知栏设置
	 */
	class NotificationBarItem extends SettingItem {
		private View itemView;
		private Context context;
		
		public NotificationBarItem(Context context) {
			this.context = context;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_ltext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(R.string.phone_block_notification_bar);
				boolean notificationOpened = BlockPreferences.getInstance(context).isBlockNotificationEnabled();
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
				image.setBackgroundResource(notificationOpened ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			}
			return itemView;
		}
		@Override
		public void onClick() {
			//开启/关闭通知栏
			boolean notificationOpened = BlockPreferences.getInstance(context).isBlockNotificationEnabled();
			// Same toggle pattern as the service switch, applied to the notification flag. No
			// refresh message is sent because no other row here reads this flag.
			notificationOpened = !notificationOpened;
			BlockPreferences.getInstance(context).setBlockNotificationEnabled(notificationOpened);
			//重新绘制状态
			ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
			image.setBackgroundResource(notificationOpened ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
		}
	}
	
	/**
	 * 模式设置
	 */
	class ModeItem extends SettingItem {
		private View itemView;
		private Activity activity;
		
		public ModeItem(Activity activity) {
			this.activity = activity;
		}

		public View createView() {
			if (itemView == null) {
				// Uses the enclosing activity's system service and base context rather than the
				// stored activity field; the field is used only to start the selector.
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_lttext_lbtext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lttext);
				textView.setText(R.string.phone_block_mode);
				
				// Mode type 1 matches the "type" extra of 1 sent to the selector in onClick.
				int type = BlockPreferences.getInstance(getBaseContext()).getBlockMode(1);
				// The stored mode number is turned into display text by getBlockModeLabel. refresh
				// repeats these two lookups after the selector closes.
				String modeName = BlockPreferences.getInstance(getBaseContext()).getBlockModeLabel(type);
				TextView descTextView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
				descTextView.setText(modeName);
				
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
				image.setBackgroundResource(R.drawable.arrow_right);
			}
			return itemView;
		}
		@Override
		public void onClick() {
			Intent intent = new Intent(getBaseContext(), PhoneBlockModeSelectorActivity.class);
			intent.putExtra("type", 1);
			// Request code 1 makes onActivityResult call refreshItems when the selector closes,
			// and that redraws this row with the newly chosen mode label.
			activity.startActivityForResult(intent, 1);
		}
		
		@Override
		public void refresh() {
			// Redraws only the description text. It assumes createView has already set itemView.
			int type = BlockPreferences.getInstance(getBaseContext()).getBlockMode(1);
			String modeName = BlockPreferences.getInstance(getBaseContext()).getBlockModeLabel(type);
			
			TextView descTextView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
			descTextView.setText(modeName);
		}
	}
	
	/**
	 * 电话设置
	 */
	class CallSetItem extends SettingItem {
		private View itemView;
		private Context context;
		
		public CallSetItem(Context context) {
			this.context = context;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_ltext_rtext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
				textView.setText(R.string.phone_block_call_set);
				
				TextView descTextView = (TextView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
				descTextView.setText(R.string.phone_block_call_hangup);
				
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
				image.setBackgroundResource(R.drawable.arrow_right);
				// Fixed text with no preference behind it. The arrow is hidden and onClick stays
				// the inherited no-op, so tapping this row changes nothing.
				image.setVisibility(View.INVISIBLE);
			}
			return itemView;
		}
	}
	
	/**
	 * 历史纪录保存时间
	 */
	class HistorySaveTimeItem extends SettingItem {
		private View itemView;
		private Context context;
		
		public HistorySaveTimeItem(Context context) {
			this.context = context;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_ltext_rtext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
				textView.setText(R.string.phone_block_history_save_time);
				
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
				image.setBackgroundResource(R.drawable.arrow_right);
				// Fills in the save-time label right away. This call is valid because itemView was
				// assigned just above.
				refresh();
			}
			return itemView;
		}
		@Override
		public void onClick() {
			showSaveTimeDialog();
		}
		
		@Override
		public void refresh() {
			// Shows the name for the stored save-time choice. Like every refresh here, it needs
			// createView to have run first.
			String name = BlockPreferences.getInstance(context).getHistorySaveTimeName();
			TextView descTextView = (TextView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
			descTextView.setText(name);
		}
		
		/**
		 * 显示历史纪录保存时间选择对话框
		 */
		protected void showSaveTimeDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(PhoneBlockSetActivity.this);
			// The dialog lists the strings of the phone_block_history_save_time array. The index
			// of the tapped entry is what gets stored as the save time.
			builder.setItems(getResources().getStringArray(R.array.phone_block_history_save_time), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only a different choice is saved and triggers a refresh. For example, with 2
					// stored, tapping the third entry (which = 2) does nothing.
					if (BlockPreferences.getInstance(context).getHistorySaveTime() != which) {
						BlockPreferences.getInstance(context).setHistorySaveTime(which);
						// Posts message 1 carrying this activity so the static handler can call
						// refreshItems, which redraws this row's label through refresh.
						messageHandler.sendMessage(Message.obtain(messageHandler, 1, PhoneBlockSetActivity.this));
					}
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
		}
	}
	
	/**
	 * 夜间勿扰开关
	 */
	class NightDndSwitchItem extends SettingItem {
		private View itemView;
		private Context context;
		
		public NightDndSwitchItem(Context context) {
			this.context = context;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_ltext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(R.string.phone_block_night_dnd);
				boolean nightDndOpened = BlockPreferences.getInstance(context).isNightDndEnabled();
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
				image.setBackgroundResource(nightDndOpened ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			}
			return itemView;
		}
		@Override
		public void onClick() {
			//开启/关闭夜间勿扰
			boolean nightDndOpened = BlockPreferences.getInstance(context).isNightDndEnabled();
			nightDndOpened = !nightDndOpened;
			BlockPreferences.getInstance(context).setNightDndEnabled(nightDndOpened);
			//重新绘制状态
			ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
			image.setBackgroundResource(nightDndOpened ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			// After the toggle, message 1 leads to refreshItems, which makes NightDndEditItem
			// switch its arrow between the enabled and disabled images.
			messageHandler.sendMessage(Message.obtain(messageHandler, 1, PhoneBlockSetActivity.this));
		}
	}
	
	/**
	 * 夜间勿扰编辑
	 */
	class NightDndEditItem extends SettingItem {
		private View itemView;
		private Activity activity;
		
		public NightDndEditItem(Activity activity) {
			this.activity = activity;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_lttext_lbtext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lttext);
				textView.setText(R.string.phone_block_night_dnd_edit);
			}
			// Runs on every createView call, not only on the first inflation, so the time range
			// and arrow are redrawn each time the list asks for this row.
			refresh();
			return itemView;
		}
		@Override
		public void onClick() {
			// Editing opens only while night mode is on. Otherwise a tip toast is shown and no
			// screen opens.
			if(BlockPreferences.getInstance(activity).isNightDndEnabled()) {
				Intent intent = new Intent(activity.getBaseContext(), PhoneBlockNightDndEditActivity.class);
				// Request code 1 makes onActivityResult rerun refreshItems, so the new start and
				// end times show once the editor closes.
				activity.startActivityForResult(intent, 1);
			} else {
				showToast(R.string.phone_block_edit_night_dnd_tip);
			}
		}
		
		@Override
		public void refresh() {
			// 刷新
			TimeOfDay start = BlockPreferences.getInstance(activity).getNightDndStartTime();
			TimeOfDay end = BlockPreferences.getInstance(activity).getNightDndEndTime();
			
			TextView descTextView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
			// The description format receives two string arguments, the start and end TimeOfDay
			// values rendered with toString.
			descTextView.setText(String.format(getString(R.string.phone_block_night_dnd_edit_desc), start.toString(), end.toString()));
			ImageView image = (ImageView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
			// The arrow image mirrors the night-mode flag, so the row looks disabled whenever
			// onClick would only show the tip.
			image.setBackgroundResource(BlockPreferences.getInstance(activity).isNightDndEnabled() ? R.drawable.arrow_right : R.drawable.arrow_right_disabled);
		}
	}
	
	/**
	 * 按通话时长自动加入黑名单开关
	 */
	class CallDurationSwitchItem extends SettingItem {
		private View itemView;
		private Context context;
		/**
		 * Selects the preference behind this switch. Only 3 and 30 are handled; for any other
		 * value the switch shows off, the description keeps the keyword text set above, and a tap
		 * stores nothing.
		 */
		private int dur;
		
		public CallDurationSwitchItem(Context context, int dur) {
			this.context = context;
			this.dur = dur;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_lttext_lbtext_rimage, null);
				TextView textView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lttext);
				textView.setText(R.string.phone_block_sms_keyword_edit);
				textView.setText(R.string.phone_block_auto_addblack);
				TextView descTextView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
				descTextView.setText(R.string.phone_block_sms_keyword_desc);
				boolean durationEnable = false;
				// For dur 3, the description is the phone_block_call_duration format with 3
				// inserted, and the switch reflects the 3-second flag.
				if (3 == this.dur) {
					durationEnable = BlockPreferences.getInstance(context).isDuration3SecEnabled();
					descTextView.setText(String.format(context.getString(R.string.phone_block_call_duration), 3));
				} else if (30 == this.dur) {
					descTextView.setText(String.format(context.getString(R.string.phone_block_call_duration), 30));
					durationEnable = BlockPreferences.getInstance(context).isDuration30SecEnabled();
				}
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
				image.setBackgroundResource(durationEnable ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			}
			return itemView;
		}
		@Override
		public void onClick() {
			boolean durationEnable = false;
			if (3 == this.dur) {
				// Negates and stores in one step. For example, if the 3-second flag is false, it
				// becomes true and the on image is drawn below.
				durationEnable = !BlockPreferences.getInstance(context).isDuration3SecEnabled();
				BlockPreferences.getInstance(context).setDuration3SecEnabled(durationEnable);
			} else if (30 == this.dur) {
				durationEnable = !BlockPreferences.getInstance(context).isDuration30SecEnabled();
				BlockPreferences.getInstance(context).setDuration30SecEnabled(durationEnable);
			}
			ImageView image = (ImageView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
			image.setBackgroundResource(durationEnable ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
		}
	}
	
	/**
	 * 短信关键词拦截开关
	 */
	class SmsKeywordSwitchItem extends SettingItem {
		private View itemView;
		private Context context;
		
		public SmsKeywordSwitchItem(Context context) {
			this.context = context;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_ltext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(R.string.phone_block_sms_keyword);
				boolean enabled = BlockPreferences.getInstance(context).isKeywordBlockEnabled();
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
				image.setBackgroundResource(enabled ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			}
			return itemView;
		}
		@Override
		public void onClick() {
			boolean enabled = !BlockPreferences.getInstance(context).isKeywordBlockEnabled();
			BlockPreferences.getInstance(context).setKeywordBlockEnabled(enabled);
			ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
			image.setBackgroundResource(enabled ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			// Message 1 triggers refreshItems, so SmsKeywordEditItem redraws its arrow as enabled
			// or disabled to match the new flag.
			messageHandler.sendMessage(Message.obtain(messageHandler, 1, PhoneBlockSetActivity.this));
		}
	}
	
	/**
	 * 短信关键词编辑
	 */
	class SmsKeywordEditItem extends SettingItem {
		private View itemView;
		private Activity activity;
		
		public SmsKeywordEditItem(Activity activity) {
			this.activity = activity;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_lttext_lbtext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lttext);
				textView.setText(R.string.phone_block_sms_keyword_edit);
				TextView descTextView = (TextView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
				descTextView.setText(R.string.phone_block_sms_keyword_desc);
			}
			// Runs on every createView call so the arrow always matches the current keyword flag.
			refresh();
			return itemView;
		}
		@Override
		public void onClick() {
			if (BlockPreferences.getInstance(activity).isKeywordBlockEnabled()) {
				Intent intent = new Intent(getBaseContext(), PhoneBlockSmsKeywordActivity.class);
				// Started with plain startActivity and no request code, so returning from the
				// keyword screen does not go through onActivityResult.
				startActivity(intent);
			} else {
				showToast(R.string.phone_block_edit_sms_keyword_tip);
			}
		}
		
		@Override
		public void refresh() {
			// 刷新
			ImageView image = (ImageView) itemView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
			// Shows the enabled arrow only while keyword blocking is on, which matches the
			// condition onClick checks before opening the editor.
			image.setBackgroundResource(BlockPreferences.getInstance(activity).isKeywordBlockEnabled() ? R.drawable.arrow_right : R.drawable.arrow_right_disabled);
		}
	}
	
	/**
	 * 清除所有短信
	 */
	class ClearSmsItem extends SettingItem {
		private View itemView;
		private Activity activity;
		
		public ClearSmsItem(Activity activity) {
			this.activity = activity;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_ltext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(R.string.phone_block_clear_sms);
				
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
				image.setBackgroundResource(R.drawable.arrow_right);
			}
			return itemView;
		}
		@Override
		public void onClick() {
			// Clearing is handed entirely to SmsBlockManager, which receives the activity.
			SmsBlockManager.getInstance(getBaseContext()).clearAllSms(activity);
		}
	}
	
	/**
	 * 清除所有电话
	 */
	class ClearCallItem extends SettingItem {
		private View itemView;
		private Activity activity;
		
		public ClearCallItem(Activity activity) {
			this.activity = activity;
		}

		public View createView() {
			if (itemView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				itemView = inflater.inflate(R.layout.layout_ltext_rimage, null);
				
				TextView textView = (TextView) itemView.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(R.string.phone_block_clear_call);
				
				ImageView image = (ImageView) itemView.findViewById(R.id.layout_ltext_rimage_rimage);
				image.setBackgroundResource(R.drawable.arrow_right);
			}
			return itemView;
		}
		
		@Override
		public void onClick() {
			// Clearing is handed entirely to PhoneBlockCallManager, which receives the activity.
			PhoneBlockCallManager.getInstance(getBaseContext()).clearAllCalls(activity);
		}
	}

	/**
	 * Being static, this handler has no enclosing activity. The activity travels in msg.obj and is
	 * cast back to reach refreshItems. Only what 1 is acted on, and the base handleMessage runs
	 * for every message.
	 */
	private static Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				((PhoneBlockSetActivity)msg.obj).refreshItems();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Creates the item lists, wraps each in an adapter and attaches it to one of the four list
	 * views found by id. Both the rows present and the visibility of the keyword list depend on
	 * AppConfig edition checks.
	 */
	private void setupLists() {
		CornerListView mainListView = (CornerListView) findViewById(R.id.listview1);
		CornerListView keywordListView = (CornerListView) findViewById(R.id.listview2);
		CornerListView nightDndListView = (CornerListView) findViewById(R.id.listview3);
		CornerListView clearListView = (CornerListView) findViewById(R.id.listview4);

		mainItems = new ArrayList<SettingItem>();
		mainItems.add(new OpenServiceItem(getBaseContext()));
		mainItems.add(new NotificationBarItem(getBaseContext()));
		mainItems.add(new ModeItem(this));
		mainItems.add(new CallSetItem(getBaseContext()));
		mainItems.add(new HistorySaveTimeItem(getBaseContext()));
		// The 3-second call-duration switch is added only outside edition group A; no 30-second
		// switch is added here.
		if (!AppConfig.isEditionGroupA()) {
			mainItems.add(new CallDurationSwitchItem(getBaseContext(), 3));
		}
		nightDndItems = new ArrayList<SettingItem>();
		nightDndItems.add(new NightDndSwitchItem(getBaseContext()));
		nightDndItems.add(new NightDndEditItem(this));
		clearItems = new ArrayList<SettingItem>();
		// The clear-SMS row appears only in the standard edition; the clear-call row is always
		// added.
		if (AppConfig.isStandardEdition()) {
			clearItems.add(new ClearSmsItem(this));
		}
		clearItems.add(new ClearCallItem(this));
		
		SettingItemAdapter mainAdapter = new SettingItemAdapter(mainItems);
		SettingItemAdapter nightDndAdapter = new SettingItemAdapter(nightDndItems);
		SettingItemAdapter clearAdapter = new SettingItemAdapter(clearItems);
		
		mainListView.setAdapter(mainAdapter);
		mainListView.setOnItemClickListener(itemClickListener);
		mainListView.fitHeightToContent();

		nightDndListView.setAdapter(nightDndAdapter);
		nightDndListView.setOnItemClickListener(itemClickListener);
		nightDndListView.fitHeightToContent();
		
		clearListView.setAdapter(clearAdapter);
		clearListView.fitHeightToContent();
		clearListView.setOnItemClickListener(itemClickListener);
		
		keywordItems = new ArrayList<SettingItem>();
		// Outside the standard edition the keyword list gets no adapter and is hidden with GONE,
		// and keywordItems stays empty.
		if (AppConfig.isStandardEdition()) {
			keywordItems.add(new SmsKeywordSwitchItem(this));
			keywordItems.add(new SmsKeywordEditItem(this));
			SettingItemAdapter otherAdapter = new SettingItemAdapter(keywordItems);
			keywordListView.setAdapter(otherAdapter);
			keywordListView.setOnItemClickListener(itemClickListener);
			keywordListView.fitHeightToContent();
		} else {
			keywordListView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Asks each item in the three lists to redraw from preferences; items that do not override
	 * refresh do nothing. It must run after setupLists has created the lists.
	 */
	private void refreshItems() {
		
		for (SettingItem item : mainItems) {
			item.refresh();
		}
		
		for (SettingItem item : keywordItems) {
			item.refresh();
		}
		
		for (SettingItem item : nightDndItems) {
			item.refresh();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result with request code 1 refreshes the rows, whatever the resultCode. Both the
		// mode selector and the night-mode editor are started with that code.
		if (requestCode == 1) {
			refreshItems();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.phone_block_set);
		inflateContent(R.layout.layout_phone_block_set);
		super.onCreate(savedInstanceState);
		// setupLists runs last because it looks up the list views by id in the content requested
		// just above.
		setupLists();
	}
}

/*
 * Builds and posts one notification per call, choosing the builder path from the edition flags and
 * the SDK level, and returns the id it was posted under. For edition 104 with content of the form
 * "day|month", the standard layout is replaced by a RemoteViews traffic panel with two progress
 * bars. Otherwise the notification is rebuilt with the tap intent attached. Ids come from the
 * caller, or from a static counter that starts at 1000 when the caller passes 0, and the wrapper
 * methods only fill in icons, flags and id before delegating to showNotification.
 */
package jp.velberia.kmsplus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.traffic.TrafficDefenseConfig;

import java.math.BigDecimal;

public class NotificationHelper {

	/**
	 * Next automatic id. It only grows during the life of the process, so each call that asks for
	 * an automatic id gets a new one.
	 */
	private static int notificationId = 1000;
    private static String defaultChannelName = "channel1";
    private static String channelTwoId = "channel2";
    private static String channelThreeId = "channel3";
    /**
     * flag is OR-ed into Notification.flags and becomes FLAG_AUTO_CANCEL when it is 0. An
     * int_messageID of 0 asks for an automatic id.
     */
    public static int showNotification(Context context,String title,String content,int largeIcon,int smallIcon,Intent intent,int flag,int int_messageID){
        int tmpintID = 0;
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = null;
        Notification mNotification = null;
        LogHelper.logDebug("messageid","notification on");
        if (AppConfig.isEdition104()) {
            if (Build.VERSION.SDK_INT >= 26) {
                // On O and later a channel is required. Here its id is the message id as text, so
                // each distinct message id gets its own low-importance channel, and recreating an
                // existing channel does not add a duplicate.
                NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(int_messageID), defaultChannelName, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);//设置显示小红点时设为false
                mNotificationManager.createNotificationChannel(notificationChannel);
                mNotification = new NotificationCompat.Builder(context, String.valueOf(int_messageID))
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(smallIcon)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                        .build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mNotification = new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(smallIcon)
                        .setAutoCancel(true)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                        .build();
            } else {
                // Below M this path shows only the app name as text, with no title, content or
                // large icon.
                mNotification = new NotificationCompat.Builder(context)
                        .setContentText(context.getString(R.string.app_name))
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(smallIcon)
                        .build();
            }
		} else {
			int sdk = Build.VERSION.SDK_INT;
			if (sdk < Build.VERSION_CODES.O) {
	        	if (sdk >= Build.VERSION_CODES.M) {
	        		mNotification = new NotificationCompat.Builder(context)
							.setContentTitle(title)
							.setContentText(content)
							.setWhen(System.currentTimeMillis())
							.setSmallIcon(smallIcon)
							.setAutoCancel(false)
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))
							.build();
	        	} else {
		        	// On this path largeIcon is used as the small icon and smallIcon is decoded as
		        	// the large bitmap.
		        	mNotification = new NotificationCompat.Builder(context)
		                    .setContentText(content)
		                    .setWhen(System.currentTimeMillis())
		                    .setSmallIcon(largeIcon)
		                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), smallIcon))
							.setAutoCancel(false)
		                    .build();
	        	}	        	
            } else {
            	NotificationChannel notificationChannel = new NotificationChannel(channelTwoId, channelTwoId, NotificationManager.IMPORTANCE_LOW);
            	mNotificationManager.createNotificationChannel(notificationChannel);
				mNotification = new NotificationCompat.Builder(context, channelTwoId)
						.setContentTitle(title)
						.setContentText(content)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(smallIcon)
						.setAutoCancel(false)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
		                .build();
            }
		}
        // A flag of 0 becomes FLAG_AUTO_CANCEL, which is OR-ed into the final notification's flags
        // so that a tap removes it.
        if (flag == 0)
        {
        	flag = Notification.FLAG_AUTO_CANCEL;
        }
        mNotification.ledOffMS = 0; //黑色的时间，后面传0表示不闪烁
        mNotification.ledOnMS = 0 ;//闪光的时间，毫秒
        // NEW_TASK lets the activity start from a context that is not an activity. CLEAR_TOP
        // reuses an instance already in the task and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has the
        // same request code and an equal intent, so the newest extras are the ones delivered.
        contentIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		// Content "1.5E|2048" splits into a day part and a month part. A part ending in E gets a 0
		// appended, so "1.5E" parses as 1.5E0, which is 1.5, and toPlainString turns the
		// scientific form into text that Double.valueOf reads.
		if (AppConfig.isEdition104() && content.split("\\|").length > 1) {
			String trafficUsage = content.split("\\|")[0];
			String leftUsage = content.split("\\|")[1];
			if (trafficUsage.endsWith("E") || trafficUsage.endsWith("e")) {
				trafficUsage += "0";
			}
			if (leftUsage.endsWith("E") || leftUsage.endsWith("e")) {
				leftUsage += "0";
			}
			BigDecimal bigDecimal1 = new BigDecimal(trafficUsage);
			BigDecimal bigDecimal2 = new BigDecimal(leftUsage);
			double dayUsage = Double.valueOf(bigDecimal1.toPlainString());
			double monthUsage = Double.valueOf(bigDecimal2.toPlainString());
			long dayLimitTraffic = TrafficDefenseConfig.getDayLimitTraffic(context);
			long monthLimitTraffic = TrafficDefenseConfig.getMonthTraffic(context);
			double alreadUsedTraffic = TrafficDefenseConfig.getBaseTraffic(context);
			// The month figure is the base traffic from TrafficDefenseConfig plus the parsed month
			// part.
			monthUsage = alreadUsedTraffic + monthUsage;

			RemoteViews trafficUsageView = new RemoteViews(context.getPackageName(), R.layout.traffic_notification);
			String notificationToDay = String.format(context.getString(R.string.notification_today), AppUtils.formatSizeCompact(dayUsage));
			trafficUsageView.setTextViewText(R.id.tv_traffic_notification_today, notificationToDay);
			String notificationToMonth = String.format(context.getString(R.string.notification_month), AppUtils.formatSizeCompact(monthUsage));
			trafficUsageView.setTextViewText(R.id.tv_traffic_notification_month, notificationToMonth);
			// Each bar shows percent of its limit, capped at 100: 300 used of a 1000 day limit
			// gives 30, and 1500 used gives 100.
			int dProgress = dayUsage > dayLimitTraffic ? 100 : (int) ((dayUsage / dayLimitTraffic) * 100);
			trafficUsageView.setProgressBar(R.id.pb_traffic_notification_today, 100, dProgress, false);
			int mProgress = monthUsage > monthLimitTraffic ? 100 : (int) ((monthUsage / monthLimitTraffic) * 100);
			trafficUsageView.setProgressBar(R.id.pb_traffic_notification_month, 100, mProgress, false);
			trafficUsageView.setOnClickPendingIntent(R.id.rl_notification, contentIntent);
			// The custom view replaces the builder's layout, and the same tap intent is set on the
			// whole row and on the notification.
			mNotification.contentView = trafficUsageView;
			mNotification.contentIntent = contentIntent;//设置此通知事件的PendingIntent
		} else {
			// Without the traffic panel the notification is built again, this time with
			// setContentIntent, and replaces the one built above. On O and later it posts on
			// channel3.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel(channelThreeId, channelThreeId, NotificationManager.IMPORTANCE_LOW);
				mNotificationManager.createNotificationChannel(notificationChannel);
				mNotification = new NotificationCompat.Builder(context, channelThreeId)
						.setContentTitle(title)
						.setContentText(content)
						.setWhen(System.currentTimeMillis())
						.setSmallIcon(smallIcon)
						.setAutoCancel(false)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
						.setContentIntent(contentIntent)
						.build();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					mNotification = new NotificationCompat.Builder(context)
							.setContentTitle(title)
							.setContentText(content)
							.setWhen(System.currentTimeMillis())
							.setSmallIcon(smallIcon)
							.setAutoCancel(false)
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
							.setContentIntent(contentIntent)
							.build();
				} else {
					mNotification = new NotificationCompat.Builder(context)
							.setContentTitle(title)
							.setContentText(content)
							.setSmallIcon(smallIcon)
							.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
							.setContentIntent(contentIntent)
							.setAutoCancel(false)
							.build();
				}
			}
		}
		// The flags go on last, so a notification rebuilt with the tap intent keeps them too.
		mNotification.flags |= flag;
		// The counter only advances when the caller gives no id, so an explicit id reposts over an
		// existing notification with that id.
		if (int_messageID == 0){
        	tmpintID = notificationId;
        	notificationId += 1;
        } else {
        	tmpintID = int_messageID;
        }
        LogHelper.logDebug("messageid","id:" + String.valueOf(tmpintID));
        LogHelper.logDebug("messageid","messageNotificationID:" + notificationId);
        mNotificationManager.notify(tmpintID, mNotification);
        return tmpintID;
    }

    /**
     * resId serves as both the large and the small icon. Flag 0 and id 0 give an auto-cancel
     * notification with a fresh id.
     */
    public static int showNotificationWithIcon(Context context,String title,String content,int resId,Intent intent){
        return showNotification(context, title, content, resId, resId, intent,
				0, 0);
    }
    public static int showNotificationDefault(Context context,String title,String content,Intent intent){
    	return showNotificationWithFlags(context, title, content, intent,
				0, 0);
    }
    public static int showNotificationWithFlags(Context context,String title,String content,Intent intent,int flag,int int_messageID){
    	// Lollipop and later get the main_icon_5plus small icon, and older versions get
    	// notification_icon. The large icon is main_icon in both cases.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return showNotification(context, title, content, R.drawable.main_icon, R.drawable.main_icon_5plus, intent,
    				flag, int_messageID);
        }else{
            return showNotification(context, title, content, R.drawable.main_icon, R.drawable.notification_icon, intent,
    				flag, int_messageID);
        }
    }

    /**
     * Takes an id returned by one of the show methods.
     */
    public static void cancelNotification(Context context,int notification_id){
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notification_id);
    }
    public static void showToast(Context context,String message)
    {
    	Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}

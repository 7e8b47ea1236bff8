/*
 * On the schedule broadcast, and only while VhostsService runs, decides from stored auth
 * preferences whether the DNS proxy may keep running. The proxy is stopped when shouldStopDnsProxy
 * says so, or when online verification reports failure.
 */
package jp.velberia.kmsplus.dnsProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.OnlineAuthManager;

public class DNSCheckScheduleReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.d("DNSCheckSchedule", "onReceive broadcast");
		if(!VhostsService.isRunning()){
			return;
		}
		if(intent.getAction().equals("jp.velberia.kmsplus.dnsproxy.schedule_on")){
			final AppPreferences pref = AppPreferences.getInstance(context);
			String code = pref.getAuthCode();
			
			Log.d("DNSCheckSchedule", String.format("DNSCheckScheduleReceiver: code is %s, checkNeedOnlineAuth is %s, checkOnlineAuthState is %s", code, pref.isOnlineAuthExpired(), pref.isAuthCodeState()));
			// No online check is made when isNosnPremium is true, no auth code is stored, or the
			// online auth has not expired and the code state holds. In those cases only
			// shouldStopDnsProxy decides.
			if(pref.isNosnPremium() || TextUtils.isEmpty(code) || 
					(!pref.isOnlineAuthExpired() && pref.isAuthCodeState())){
				if(pref.shouldStopDnsProxy()){
					VhostsService.stop(context);
				}else{
					Log.d("DNSCheckSchedule", "DNSCheckScheduleReceiver: 4. auth verify success");
				}
			}else{
				// handleMessage runs on the looper of the thread that created this Handler. Codes
				// 1 and 3 only log, and only code 2 stops the proxy.
				OnlineAuthManager.verifyAsync(context, new Handler(){
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						// 认证成功后回调
						case 1:
						case 3:
							Log.d("DNSCheckSchedule", "DNSCheckScheduleReceiver: 1 and 3. auth verify success");
							break;
						case 2:
							Log.d("DNSCheckSchedule", "DNSCheckScheduleReceiver: 2. auth verify failed");
							VhostsService.stop(context);
							break;
						}
					}
				});
			}
		}
	}

}

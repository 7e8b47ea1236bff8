/*
 * Lets the user reach NewMainActivity only after a valid monthly plan or a completed payment.
 * onCreate runs init, which initialises the payment client and builds a main-thread Handler and a
 * worker thread that is not yet started. The first window focus starts that thread, which calls
 * validatePlan. Code 0 records the verification and opens the main screen. Any other code clears
 * "hasVerify" and sends message 1, so the handler shows the purchase dialog. Confirming the dialog
 * calls monthlyPay on another thread, whose result returns as message 2, 3 or 4 and ends in a
 * toast and finish.
 */
package jp.velberia.kmsplus.tapnow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.NewMainActivity;

public class TapnowVerifyActivity extends Activity {
	Context context;
	Handler handler;
	Thread verifyThread;
	PurchaseDialog purchaseDialog;
	TapnowPrefs prefs;
	boolean verifyStarted;
	TapnowPaymentClient paymentClient;
	
	
	private void onPaySuccess(){
		Toast.makeText(context, context.getString(R.string.oem4_tapnow_pay_success), Toast.LENGTH_LONG).show();
		launchMainAfterVerify();
		finish();

	}
	private void onPayFailure(int resultCode){
		String message=context.getString(R.string.oem4_tapnow_pay_fail);
		if(resultCode==403){// Invalid credit card
			message=context.getString(R.string.oem4_tapnow_creditcard_invalid);
		}
		
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		prefs.putBoolean("hasVerify", false);
		finish();
	}
	
	private void init(){
		context=this;
		paymentClient=new TapnowPaymentClient(context);
		paymentClient.init2();
		
		prefs=TapnowPrefs.getInstance(context);
		verifyStarted=false;
		// The Handler is built on the main thread during onCreate, so it binds to the main looper.
		// The dialog and toasts it triggers therefore run on the UI thread, even when a worker
		// thread sent the message.
		handler=new Handler(new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what){
				case 1:
					showPurchaseDialog();
					break;
					
				case 2://pay success
					onPaySuccess();
					break;
				case 3://pay failure
					onPayFailure(0);
					break;
				case 4:
					onPayFailure(403);
					break;
					
				default:
					break;
				}
				return false;
			}});
		verifyThread=new Thread(new Runnable(){public void run(){runVerify();}});
		
		
		
	}
	
	private void showPurchaseDialog(){
		View.OnClickListener onClickOk=new View.OnClickListener(){
			public void onClick(View arg0) {
				new Thread(new Runnable(){
					public void run() {
						int resultCode=paymentClient.monthlyPay();
						Message msg=Message.obtain();
						// Maps payment codes to handler messages: 0 becomes 2 (success), 403
						// becomes 4 (card message), and any other value, say 500, becomes 3
						// (generic failure).
						msg.what=(resultCode==0)?2:((resultCode==403)?4:3);
						handler.sendMessage(msg);
					}}).start();
				
			}};
		
		View.OnClickListener onClickCancel=new View.OnClickListener(){
			public void onClick(View arg0) {
				finish();
			}};
		purchaseDialog=new PurchaseDialog(context, onClickOk, onClickCancel);
		purchaseDialog.show();

	}
	
	
	private void launchMainAfterVerify(){
		prefs.putBoolean("hasVerify", true);
		prefs.putLong("lastverifyTime", System.currentTimeMillis());
		Intent intent=new Intent();
		intent.setClass(this.getApplicationContext(), NewMainActivity.class);
		startActivity(intent);
	}
	private void runVerify(){
		int resultCode=paymentClient.validatePlan();
		Log.i("tqtest", "verify code:"+resultCode);
		
		if(resultCode==0){//valid
			launchMainAfterVerify();
			finish();
						
		}else{
			prefs.putBoolean("hasVerify", false);
			try{
				Message msg=Message.obtain();
				msg.what=1;
				handler.sendMessage(msg);
			}catch(Exception e){
				Log.i("tqtest", "pop win exception:"+e.toString());
			}
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_startup);
		Log.i("tqtest", "TapnowVerifyActivity");
		init();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(purchaseDialog!=null)purchaseDialog.dismiss();
		if(verifyThread!=null){
			verifyThread.interrupt();verifyThread=null;
		}
		if(paymentClient!=null)paymentClient.disconnect();
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The flag stops later focus gains, such as after returning from another screen, from
		// starting the same Thread a second time, which would throw IllegalThreadStateException.
		if(hasFocus&&!verifyStarted){
			verifyStarted=true;
			verifyThread.start();
		}
	}
}

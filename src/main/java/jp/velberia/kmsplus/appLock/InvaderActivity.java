/*
 * Shows a record of a failed unlock, all read from AppPreferences: a photo read from invader.jpg
 * in the cache directory and rotated for the device, the label of the locked app, how many wrong
 * passwords were entered, and when. The save button renders the whole wrapper layout to a JPEG
 * under a "kms" folder on external storage. Then, like the cancel button, it opens the locked app
 * and closes this screen. onPause deletes the cached photo, so a later onCreate finds none unless
 * a new one has been written.
 */
package jp.velberia.kmsplus.appLock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;
import java.io.FileOutputStream;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;

public class InvaderActivity extends BaseActivity {
    /**
     * Set in showInvaderPhoto and used by OnClickEvent to relaunch that app when this screen is
     * left.
     */
    private String lockedPackage;//上锁应用包名
    /**
     * Set in showInvaderPhoto from onCreate; onPause relies on it being set to know which file to
     * delete.
     */
    private String imagePath;//照片路径
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        inflateContent(R.layout.activity_applock_invader);
        setTitleRes(R.string.app_name);
        setBackButtonIcon(R.drawable.main_icon);
        setBackClickListener((View.OnClickListener)(null));
        super.onCreate(savedInstanceState);
        showInvaderPhoto();
    }

    //设置ui控件
    private void showInvaderPhoto(){
        imagePath=getCacheDir()+"/invader.jpg";
        ImageView imageView = (ImageView)findViewById(R.id.iv_invader);
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        Matrix matrix = new Matrix();
        // API 20 and below turn the image -90 degrees, except API 10, which gets no rotation.
        // Above API 20 the "Nexus 6" model turns +90 and every other model -90.
        if(android.os.Build.VERSION.SDK_INT<=20){//最高到api20的都是这么处理
            if (android.os.Build.VERSION.SDK_INT != 10) {//api10特殊处理
                matrix.postRotate(-90);
            }
        }else {//Android 5.0以上的处理方式
            if(android.os.Build.MODEL.equals("Nexus 6")){
                matrix.postRotate(90);
            }else{
                matrix.postRotate(-90);
            }
        }
        // A missing or undecodable file gives null and leaves the ImageView empty. Otherwise
        // createBitmap applies the matrix, with filtering, to a full-size copy.
        if (bitmap != null) {
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            imageView.setImageBitmap(newBitmap);
        }

        lockedPackage = AppPreferences.getInstance(InvaderActivity.this).getInvaderPkg();
        TextView whichApp = (TextView) findViewById(R.id.tv_invader_which_app);
        String app = AppUtils.getAppLabel(InvaderActivity.this, lockedPackage);
        whichApp.setText(String.format(getString(R.string.applock_invader_which_app), app));
        //密码输错多少次
        TextView pwdError = (TextView)findViewById(R.id.tv_invader_pwd_error);
        AppPreferences preference = AppPreferences.getInstance(InvaderActivity.this);
        long invadeCount = preference.getInvaderTimes();
        String[] stringArray = getResources().getStringArray(R.array.pwd_error_count);
        // invadeCount is a 1-based index into pwd_error_count, so it must be from 1 to the array
        // length; a count of 3 selects stringArray[2].
        pwdError.setText(String.format(getString(R.string.applock_invader_pwd_error_count), stringArray[(int) invadeCount - 1]));
        //显示入侵时间
        TextView dateTime = (TextView)findViewById(R.id.tv_invader_time);
        dateTime.setText(DateFormat.format("yyyy-MM-dd kk:mm", preference.getInvaderTime()));

    }

    //保存图片到sd卡
    private void saveInvaderPicture(){
        try {
            File axhibit_sdcard = new File(Environment.getExternalStorageDirectory() + "/kms");
            if (!axhibit_sdcard.exists()) {
                axhibit_sdcard.mkdir();
            }

            RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.rl_invader_wrap);
            // Enabling the drawing cache lets getDrawingCache return a bitmap of the laid-out
            // wrapper, with white behind transparent areas since JPEG has no alpha.
            relativeLayout.setDrawingCacheEnabled(true);
            relativeLayout.setDrawingCacheBackgroundColor(Color.WHITE);
            Bitmap bitmap = relativeLayout.getDrawingCache();
            StringBuilder stringBuilder=new StringBuilder();
            stringBuilder.append(axhibit_sdcard.getAbsolutePath());
            stringBuilder.append("/");
            stringBuilder.append("invader");
            stringBuilder.append("_");
            stringBuilder.append( DateFormat.format("yyyyMMddkkmm", System.currentTimeMillis()));
            stringBuilder.append(".jpg");
            FileOutputStream os = new FileOutputStream(stringBuilder.toString());
            // The stream is closed even if compress throws; the exception then reaches the outer
            // catch.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } finally {
                os.close();
            }
            relativeLayout.setDrawingCacheEnabled(false);
            // Registers the new file with the media scanner so gallery apps can list it.
            MediaScannerConnection.scanFile(this, new String[]{stringBuilder.toString()}, null, null);
            String msg = String.format(getString(R.string.applock_invader_pic_save), stringBuilder.toString());
            Toast.makeText(InvaderActivity.this, msg, Toast.LENGTH_LONG).show();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //ui控件的监听
    public void OnClickEvent(View view){
        // btn_save has no break, so saving is followed by the cancel path: in both cases the
        // locked app is launched and this screen finishes.
        switch (view.getId()){
            case R.id.btn_save:
                saveInvaderPicture();
            case R.id.btn_cancle:
                AppUtils.launchThirdPartyApp(this, lockedPackage);
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the captured photo is removed as soon as the screen is covered
        // or left.
        File file = new File(imagePath);
        if(file.exists()){
            file.delete();
        }
    }
}

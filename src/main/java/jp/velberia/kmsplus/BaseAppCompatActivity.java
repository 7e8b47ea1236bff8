/*
 * Base screen built on AppCompat, with a toolbar action bar and an optional custom header.
 * onCreate loads the shared layout and installs the toolbar as the action bar, with a back arrow
 * that finishes with a slide animation. It titles the bar with the app name and then builds the
 * custom header from the stored title, icon and listener fields, so those setters take effect only
 * if called before super.onCreate. Methods that touch views, such as inflateContent,
 * setNavigationIcon and the action bar title setters, need onCreate to have run.
 */
package jp.velberia.kmsplus;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ikingsoftjp.onlytablet.R;

public class BaseAppCompatActivity extends AppCompatActivity {
    private String title = null;

    private OnClickListener backClickListener = null;
    private OnClickListener settingClickListener = null;
    private Toast toast = null;
    private int backButtonIcon = 0;
    private int settingIcon = 0;
    Toolbar toolbar;

    /**
     * Wires the back and settings areas the same way BaseActivity does, but always hides the
     * subtitle; a null settings listener hides the whole settings area.
     */
    private void setupCustomHeader() {
        View root = findViewById(R.id.activity_base_appcompat_custom_header);

        // 戻るボタンに共通の機能を割り当てる
        View backLayout = root.findViewById(R.id.layout_header_backbutton_layout);
        if (backButtonIcon == 0) {
            backLayout.setOnClickListener(backClickListener == null ? new OnClickListener() {
                public void onClick(View v) {
                    finish();
                    //オーバーライドアニメーションをセットします。
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            } : backClickListener);
            backLayout.setOnTouchListener(touchHighlightListener);
        } else {
            ((ImageView) root.findViewById(R.id.layout_header_backbutton)).setBackgroundResource(backButtonIcon);
            if (backClickListener != null) {
                backLayout.setOnClickListener(backClickListener);
            }
        }

        // 設定ボタンに共通の機能を割り当てる
        ImageView settingButton = (ImageView) root.findViewById(R.id.layout_header_setting);
        if (settingIcon != 0) settingButton.setImageResource(settingIcon);
        View settingLayout = root.findViewById(R.id.layout_header_setting_layout);
        if (settingClickListener != null) {
            settingLayout.setOnClickListener(settingClickListener);
        } else {
            settingLayout.setVisibility(View.GONE);
        }

        settingLayout.setOnTouchListener(touchHighlightListener);

        // タイトルをセットし、サブタイトルを非表示にする。
        ((TextView) root.findViewById(R.id.layout_header_title)).setText(title);
        ((TextView) root.findViewById(R.id.layout_header_subtitle)).setVisibility(View.GONE);
    }

    protected void setSettingClickListener(OnClickListener listener) {
        this.settingClickListener = listener;
    }

    protected void setHeaderTitle(String title) {
        this.title = title;
    }

    protected void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void showToast(String str) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        toast.setText(str);
        toast.show();
    }

    /**
     * @param resId for inflate the view
     */
    protected View inflateContent(int resId) {
        // Adds the inflated view straight into the content frame and returns it so the caller can
        // find its children; the frame exists only after onCreate has set the layout.
        FrameLayout layout = (FrameLayout) findViewById(R.id.activity_base_appcompat_context);
        View content = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
        layout.addView(content);

        return content;
    }

    protected void hideDefaultHeader() {
        View defaultHeader = findViewById(R.id.activity_base_appcompat_header);
        defaultHeader.setVisibility(View.GONE);
    }

    protected void showCustomHeader() {
        View header = findViewById(R.id.activity_base_appcompat_custom_header);
        header.setVisibility(View.VISIBLE);
    }

    protected void setBackButtonIcon(int iconRes) {
        this.backButtonIcon = iconRes;
    }

    protected void setNavigationIcon(int iconRes) {
        // -1 removes the navigation icon; any other value is used as a drawable resource id.
        if (iconRes == -1) {
            toolbar.setNavigationIcon(null);
        } else {
            toolbar.setNavigationIcon(iconRes);
        }
    }

    protected void setActionBarTitleRes(int titleRes) {
        // Also removes the navigation icon, so screens titled this way lose the back arrow.
        toolbar.setNavigationIcon(null);
        getSupportActionBar().setTitle(titleRes);
    }

    @Override
    public void onBackPressed() {
        // The slide animation is set after super.onBackPressed so it replaces the default exit
        // transition.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_appcompat);
        toolbar = (Toolbar) findViewById(R.id.base_appcompat_toolbar);
        // Must come before the getSupportActionBar calls below and in the title setters, which
        // rely on this toolbar being the action bar.
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                //オーバーライドアニメーションをセットします。
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        });
        getSupportActionBar().setTitle(getString(R.string.app_name));
        // Runs after the layout is set because it looks up the custom header inside it.
        setupCustomHeader();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Returning true lets the menu be displayed with whatever the superclass added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same pressed highlight as in BaseActivity; returning false lets the click still reach the
     * view's listener.
     */
    private OnTouchListener touchHighlightListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.setBackgroundResource(R.color.pressed_background);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                v.setBackgroundResource(0);
            }
            return false;
        }
    };
}

/*
 * Base screen that subclasses configure before its window is built: the protected setters,
 * setContentLayout and inflateContent only store values in fields. onCreate later loads the shared
 * base layout, places the stored content view into its frame and builds the header from the stored
 * title, icons and listeners. Because those fields are read only inside onCreate, a subclass must
 * set them before calling super.onCreate; later calls change no view. Around that it offers a
 * reused toast, a spinning loading image, keyboard hiding, a slide animation on its default back
 * paths and resources resolved against a default configuration.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

/**
 * アプリケーションの基本的な共通処理を実装するベースActivityです。
 * <pre>
 * 以下のメソッドで値をセットします。
 * ・setTitleRes(int titleRes) ・・・タイトル名をセットします。
 * ・setBackClickListener(OnClickListener listener) ・・・”戻る”ボタンに割り当てるリスナーを設定します。
 * ・setSettingClickListener(OnClickListener listener) ・・・”設定”ボタンに割り当てるリスナーを設定します。
 * </pre>
 */
public class BaseActivity extends Activity {
    private String title = null;
    private String subtitle = null;
    private OnClickListener backClickListener = null;
    private OnClickListener settingClickListener = null;
    private View contentView = null;
    private View bottomView = null;
    /**
     * One toast shared by getToast and both showToast methods, created on first use, so messages
     * reuse a single toast instead of creating one per call.
     */
    private Toast toast = null;
    private int backButtonIcon = 0;
    private int settingIcon = 0;

    private boolean exitConfirmEnabled = false;
    private long lastBackPressTime = 0;

    protected void setContentLayout(View layout) {
        this.contentView = layout;
    }

    private void setupHeader() {
        View root = findViewById(R.id.activity_base_header);

        // 戻るボタンに共通の機能を割り当てる
        View backLayout = root.findViewById(R.id.layout_header_backbutton_layout);
        // With no custom icon, the back area gets the subclass listener, or, if none was set, a
        // default that finishes with the slide-out animation, plus the pressed highlight. With a
        // custom icon, only the icon is replaced, and a click handler is attached only when a
        // listener was given.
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
        // Without a settings listener the whole settings area is hidden, so an icon set through
        // setSettingIcon alone is not seen.
        if (settingClickListener != null) {
            settingLayout.setOnClickListener(settingClickListener);
        } else {
            settingLayout.setVisibility(View.GONE);
        }

        settingLayout.setOnTouchListener(touchHighlightListener);

        // タイトルとサブタイトルをそれぞれセットする。
        ((TextView) root.findViewById(R.id.layout_header_title)).setText(title);
        ((TextView) root.findViewById(R.id.layout_header_subtitle)).setText(subtitle);
    }

    /**
     * Resolves the string at once, so it goes through the getResources override below.
     */
    protected void setTitleRes(int titleRes) {
        title = getString(titleRes);
    }

    protected void setBackButtonIcon(int iconRes) {
        this.backButtonIcon = iconRes;
    }

    protected void setHeaderTitle(String title) {
        this.title = title;
    }

    protected void setBackClickListener(OnClickListener listener) {
        this.backClickListener = listener;
    }

    protected void setSettingIcon(int iconRes) {
        this.settingIcon = iconRes;
    }

    protected void setSettingClickListener(OnClickListener listener) {
        this.settingClickListener = listener;
    }

    /**
     * ローディングを表示します。
     */
    protected void showLoading() {
        // The rotation is loaded on each call and attached to the image; hideLoading hides the
        // image and clears the animation again.
        Animation anim = AnimationUtils.loadAnimation(getBaseContext(), R.anim.spin_rotate_right);
        ImageView imageView = (ImageView) findViewById(R.id.activity_base_context_loadprogress);
        imageView.setVisibility(View.VISIBLE);
        imageView.setAnimation(anim);
    }

    /**
     * ローディングを非表示にします。
     */
    protected void hideLoading() {
        ImageView imageView = (ImageView) findViewById(R.id.activity_base_context_loadprogress);
        imageView.setVisibility(View.GONE);
        imageView.clearAnimation();
    }

    @Override
    public Resources getResources() {
        // Each call builds a fresh Configuration reset by setToDefaults and resolves resources
        // through it, so values it resets, such as font scale, do not follow the device settings.
        // From API 17 a new configuration context is created on every call; below that the shared
        // Resources object is updated in place.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        if (Build.VERSION.SDK_INT >= 17) {
            res = createConfigurationContext(config).getResources();
        } else {
            res.updateConfiguration(config, res.getDisplayMetrics());
        }

        return res;
    }

    protected Toast getToast() {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        return toast;
    }

    public void showToast(int id) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        toast.setText(id);
        toast.show();
    }

    public void showToast(String content) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        toast.setText(content);
        toast.show();
    }

    /**
     * ソフトキーボードを非表示にします。
     */
    protected void hideKeyboard() {
        View focus = getCurrentFocus();
        // Without a focused view there is no window token to pass, so the method returns without
        // touching the keyboard.
        if (focus == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(
                focus.getApplicationWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * @param resId for inflate the view
     */
    protected void inflateContent(int resId) {
        // Inflated with a null parent, so the layout root's own layout parameters are not applied.
        contentView = getLayoutInflater().inflate(resId, null);
    }

    @Override
    public void onBackPressed() {
        // Cancels any shared toast still showing so it does not linger after the screen closes.
        if (toast != null) {
            toast.cancel();
        }

        if (!exitConfirmEnabled) {
            super.onBackPressed();
            // オーバーライドアニメーションをセットします。
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            return;
        }

        long curms = System.currentTimeMillis();

        if (curms - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), R.string.retry_exit, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            System.exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Marks the result as OK with the launching intent, so a caller that started this screen
        // for a result gets RESULT_OK unless a subclass sets another result later.
        setResult(RESULT_OK, getIntent());

        // Edition 108 paints the header container, found as the parent of the back button area,
        // and the content frame with a fixed color.
        if (AppConfig.isEdition108Variant()) {
            View headerView = (View) findViewById(R.id.layout_header_backbutton_layout).getParent();
            headerView.setBackgroundColor(0xFF042B7B);
        }

        if (contentView != null) {
            FrameLayout contentLayout = (FrameLayout) findViewById(R.id.activity_base_context_view);
            contentLayout.addView(contentView);
            if (AppConfig.isEdition108Variant()) {
                contentLayout.setBackgroundColor(0xFF042B7B);
            }
        }

        if (bottomView != null) {
            FrameLayout bottomLayout = (FrameLayout) findViewById(R.id.activity_base_bottom);
            bottomLayout.addView(bottomView);
            if (AppConfig.isEdition108Variant()) {
                bottomLayout.setBackgroundColor(0xFF042B7B);
            }
        }

        // Runs last because it looks up the header views inside the layout set above.
        setupHeader();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shows the pressed background on touch down and clears it on up or cancel. Returning false
     * leaves the event to the view, so its click listener still fires.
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

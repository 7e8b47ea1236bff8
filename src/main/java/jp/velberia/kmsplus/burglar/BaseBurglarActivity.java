package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;

public class BaseBurglarActivity extends BaseActivity implements
        View.OnTouchListener, GestureDetector.OnGestureListener {
    private String from;

    /**
     * 滑动阀值
     */
    private final int FLING_DISTANCE_THRESHOLD = 20;
    /**
     * Zero means any fling with nonzero horizontal speed passes; only the 20-pixel distance
     * filters.
     */
    private final int FLING_VELOCITY_THRESHOLD = 0;

    private GestureDetector gestureDetector;


    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // Stays null when the extra is absent; getFrom maps that to an empty string.
            from = intent.getStringExtra("from");
        }
    }

    public void OnClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_cancle:
			onBack();
			break;

		default:
			break;
		}
	}

    /**
     * 同步两个密码输入框，并且禁用重复输入控件
     *
     * @param main 主控件
     * @param repeat 重复控件
     */
    protected void syncPasswordFields(final EditText main,
                                final EditText repeat,
                                final String value) {
        // Pre-filled before the listener is attached, so this setText does not clear the repeat
        // field.
        main.setText(value);
        repeat.setText(value);
        // The repeat field is locked while it mirrors the stored value. Any edit to main unlocks
        // and clears it, forcing re-entry.
        repeat.setFocusableInTouchMode(false);
        main.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
                repeat.setFocusableInTouchMode(true);
                repeat.setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
                repeat.setFocusableInTouchMode(true);
                repeat.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {
                repeat.setFocusableInTouchMode(true);
                repeat.setText("");
            }
        });
    }

    /**
     * 验证两次用户输入密码的输入格式和一致性
     * @param main 主控件
     * @param repeat 重复控件
     * @return 两次输入是否有效且一致
     */
    protected boolean validatePasswords(EditText main, EditText repeat) {
        // Both values are trimmed, so leading and trailing spaces do not count toward the
        // six-character minimum.
        String newPassword = main.getText().toString().trim();
        String confirmPassword = repeat.getText().toString().trim();
        Toast toast = Toast.makeText(getBaseContext(), "",
                Toast.LENGTH_SHORT);
        if (newPassword.length() < 6) {
            toast.setText(getString(R.string.password_tip));
            toast.show();
            main.requestFocus();
            return false;
        }
        if (confirmPassword.length() < 6) {
            toast.setText(getString(R.string.password_tip));
            toast.show();
            repeat.requestFocus();
            return false;
        }

        // Reached only when both have at least six characters; focus is left unchanged on
        // mismatch.
        if (!newPassword.equals(confirmPassword)) {
            toast.setText(getString(R.string.password_inconsistent));
            toast.show();
            return false;
        }

        return true;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch reaches the detector here, so swipes work even over child views that consume
        // events.
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int arg0, int arg1, Intent arg2) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gestureDetector = new GestureDetector(this, this);
        // base_main must exist in the content view by now, or setOnTouchListener is called on
        // null.
        RelativeLayout mainView = (RelativeLayout) this
                .findViewById(R.id.base_main);
        mainView.setOnTouchListener(this);
        mainView.setLongClickable(true);
        readIntentExtras();
    }

    protected void onBack() {
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // A finger moved right to left by more than 20 pixels means forward; left to right means
        // back.
        if (e1.getX() - e2.getX() > FLING_DISTANCE_THRESHOLD
                && Math.abs(velocityX) > FLING_VELOCITY_THRESHOLD) {
            onForward();
        } else if ((e2.getX() - e1.getX() > FLING_DISTANCE_THRESHOLD)
                && Math.abs(velocityX) > FLING_VELOCITY_THRESHOLD) {
            onBack();

        }
        // Returning false leaves the event unconsumed.
        return false;
    }

    protected void onForward() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // onBack runs first, then the default back handling still proceeds.
            onBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    @Override
    public void onRequestPermissionsResult(int arg0, String[] arg1, int[] arg2) {
        Log.d("BurglarOpenSetBase", "callback");
    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
                            float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return gestureDetector.onTouchEvent(arg1);
    }

    protected void setupHeader() {
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBack();
            }
        });
    }

    public String getFrom() {
        return (from==null)?"":from;
    }
}

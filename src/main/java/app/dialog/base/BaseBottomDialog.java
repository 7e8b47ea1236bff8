package app.dialog.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment whose window size, gravity, dim and background are given by subclasses.
 */
public abstract class BaseBottomDialog extends DialogFragment {

    /**
     * A value of 0 or less skips inflation and falls back to DialogFragment's own view.
     */
    protected abstract int getLayoutRes();

    protected abstract void initViews();

    public boolean isCanceledOnTouchOutside() {
        return true;
    }

    /**
     * 0 keeps the window's default animations. onStart applies only positive values.
     */
    public int getWindowAnimations() {
        return 0;
    }

    /**
     * Dim applied behind the window, from 0 (none) to 1 (opaque).
     */
    public float getDimAmount() {
        return 0.6f;
    }

    /**
     * Transparent by default, so the inflated layout supplies the visible background.
     */
    public Drawable getBackgroundDrawable() {
        return new ColorDrawable(0x00000000);
    }

    public abstract int getDialogWidth();

    public int getDialogHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    public abstract int getGravity();

    /**
     * Runs after the view is created, so initViews can rely on getView() being non-null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.initViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutRes = getLayoutRes();
        if (layoutRes > 0) return inflater.inflate(layoutRes, container, false);
        else return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Window attributes are applied here, once the dialog window exists. Returns quietly when
     * there is no dialog or window.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog == null) return;

        Window window = dialog.getWindow();
        if (window == null) return;

        window.setBackgroundDrawable(getBackgroundDrawable());
        if (getWindowAnimations() > 0) window.setWindowAnimations(getWindowAnimations());

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = getDialogWidth();
        layoutParams.height = getDialogHeight();
        layoutParams.dimAmount = getDimAmount();
        layoutParams.gravity = getGravity();
        window.setAttributes(layoutParams);
    }

    /**
     * The title is turned off here: the dialog's window takes no feature once the fragment's view
     * is set as its content.
     */
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Dialog dialog = getDialog();
        if (dialog == null) return;

        // The key listener below reads isCancelable() on every key press, so later changes to
        // cancelability still apply.
        dialog.setCancelable(isCancelable());
        dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());

        // Consume the back key when the dialog is not cancelable
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        !isCancelable();
            }
        });
    }
}

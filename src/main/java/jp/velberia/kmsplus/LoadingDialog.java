/*
 * Builds and immediately shows a modal loading dialog: an inflated layout with a tip text and a
 * spinning image, in a transparent or white style, at a fixed size. The caller keeps the returned
 * Dialog and later closes it with dismissIfShowing.
 */
package jp.velberia.kmsplus;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

public class LoadingDialog {

    /**
     * 得到自定义的progressDialog
     * @param context
     * @return
     */
    public static Dialog create(Context context, String tip, boolean isTransparent, boolean cancelable){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.layout_login_loading_dialog, null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.dialog_view);// 加载布局

        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);// 提示文字
        tipTextView.setText(tip);// 设置加载信息
        ImageView imgView = (ImageView) v.findViewById(R.id.img);
        // 加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.dialog_rotation);
        // 使用ImageView显示动画
        imgView.startAnimation(hyperspaceJumpAnimation);

        // isTransparent only picks between two dialog themes; the layout is the same.
        Dialog loadingDialog = new Dialog(context, isTransparent ? R.style.TransDialogStyle : R.style.WhiteDialogStyle);// 创建dialog
        loadingDialog.setContentView(layout);
        loadingDialog.setCancelable(cancelable);
        // Taps outside never close it; 'cancelable' only controls the back key.
        loadingDialog.setCanceledOnTouchOutside(false);
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp =
                window.getAttributes();
        // Width and height are raw pixels, not density-independent units, so the dialog's
        // on-screen size varies between screens of different density.
        lp.width = 800;
        lp.height = 160;
        window.setGravity(Gravity.CENTER_VERTICAL);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        // Already showing when returned, so callers must not call show() again.
        loadingDialog.show();
        return loadingDialog;
    }

    /**
     * Accepts null or an already closed dialog, so it can be called in cleanup without checks.
     */
    public static void dismissIfShowing(Dialog loadingDialog) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

}

/*
 * Base class for one row of the exam checklist. The constructor inflates a shared row layout and
 * looks up the marker, arrow, texts and progress bar, while subclasses supply createView.
 * showLoading spins the arrow while a check runs, and showResult stops the spin and shows the
 * value coloured by state. The progress fields are pushed to the bar by update. wakeWaiters and
 * awaitSignal share this item's monitor, so one thread can block in awaitSignal until another
 * calls wakeWaiters.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

abstract class ExamItem {
    protected String tag;
    protected View rootView;
    protected Context context;
    /**
     * Only the value 1 is treated as passed in showResult, and any other value is shown as danger.
     */
    protected int state = 0;
    protected int maxProgress = 0;
    protected int progress = 0;
    protected boolean done = false;
    protected ImageView markerIcon, arrowIcon;
    protected TextView titleText, subtitleText, valueText;
    protected ProgressBar progressBar;

    public ExamItem(Context context) {
        this.context = context;
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root, layout parameters from the layout's root element are not applied until
        // the view is attached to a parent.
        rootView = inf.inflate(R.layout.layout_li_mtt_mbt_rt_ri, null, false);
        markerIcon = (ImageView) rootView.findViewById(R.id.image1);
        markerIcon.setImageResource(R.drawable.marker_add_unchecked);
        arrowIcon = (ImageView) rootView.findViewById(R.id.image2);
        titleText = (TextView) rootView.findViewById(R.id.text1);
        subtitleText = (TextView) rootView.findViewById(R.id.text2);
        valueText = (TextView) rootView.findViewById(R.id.text3);
        progressBar = (ProgressBar) rootView.findViewById(R.id.layout_li_mtt_mbt_rt_ri_progressbar);
    }

    public abstract View createView(ViewGroup parent);

    public void reset() {
        state = 0;
        done = false;
    }

    public void runCheck(Handler handler) {
    }

    /**
     * The arguments are unused here, and only the current maxProgress and progress are pushed to
     * the bar.
     */
    public void update(Object... args) {
        updateProgress();
    }

    public boolean hasTag(String tag) {
        // A null tag never matches, even when the argument is also null.
        return this.tag != null && this.tag.equals(tag);
    }

    public void optimize() {
    }

    public void showResult() {
        arrowIcon.clearAnimation();
        arrowIcon.setVisibility(View.GONE);
        valueText.setVisibility(View.VISIBLE);
        if (state == 1) {
            valueText.setTextColor(ContextCompat.getColor(context, R.color.safe));
            markerIcon.setImageResource(R.drawable.marker_add_checked);
            // A passed row loses its click listener, so it can no longer be tapped.
            rootView.setOnClickListener(null);
        } else {
            valueText.setTextColor(ContextCompat.getColor(context, R.color.danger));
            arrowIcon.setImageResource(R.drawable.arrow_right);
            markerIcon.setImageResource(R.drawable.marker_add_checked_danger);
        }
        // A max of 0 and a progress of 0 leave the bar empty.
        resetProgress();
        // The subclass's createView runs again with a null parent.
        createView(null);
    }

    public int getState() {
        return state;
    }

    public synchronized void wakeWaiters() {
        notifyAll();
    }

    public synchronized void awaitSignal() {
        try {
            // The caller must hold this item's monitor, which the synchronized method guarantees.
            // An interrupt ends the wait quietly, and the interrupt status has already been
            // cleared.
            wait();
        } catch (InterruptedException e) {
        }
    }

    protected void markDone() {
        done = true;
    }

    public void markPending() {
        done = false;
    }

    public void showLoading() {
        arrowIcon.setVisibility(View.VISIBLE);
        valueText.setVisibility(View.GONE);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.spin_rotate_right);
        arrowIcon.setImageResource(R.drawable.block_msg_recover);
        arrowIcon.startAnimation(anim);
    }

    protected void resetProgress() {
        progressBar.setMax(0);
        progressBar.setProgress(0);
    }

    protected void updateProgress() {
        // The max is set before the progress because ProgressBar clamps progress to the current
        // max. For example, with an old max of 0, setting a progress of 5 first would be clamped
        // to 0.
        progressBar.setMax(maxProgress);
        progressBar.setProgress(progress);
    }

}

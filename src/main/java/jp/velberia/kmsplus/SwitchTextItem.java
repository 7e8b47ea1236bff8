/*
 * A list row with a top text, an optional bottom text and an on/off switch image, inflated once in
 * the constructor and returned unchanged by getView. The switch state lives in rightOn, and both
 * setRightOn and onClick redraw the image from it.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

public class SwitchTextItem extends ViewProvider {
    private Context context = null;
    private View rootView = null;
    private String ltText = null;
    private String lbText = null;
    private boolean rightOn = false;

    public SwitchTextItem(Context context, String ltText, String lbText, boolean rightOn) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the row's root layout parameters are not applied until a
        // container adds it.
        rootView = inflater.inflate(R.layout.layout_lttext_lbtext_rimage, null);
        setLtText(ltText);
        setLbText(lbText);
        setRightOn(rightOn);
    }

    public void setLtText(String text) {
        this.ltText = text;
        ((TextView) rootView.findViewById(R.id.layout_lttext_lbtext_rimage_lttext)).setText(this.ltText);
    }

    public void setLbText(String text) {
        this.lbText = text;
        TextView tv = (TextView) rootView.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
        // A null bottom text hides its view and clears it, while an empty string still shows an
        // empty line.
        tv.setVisibility(lbText == null ? View.GONE : View.VISIBLE);
        tv.setText(lbText == null ? "" : lbText);
    }

    public void setRightOn(boolean rightOn) {
        this.rightOn = rightOn;
        ((ImageView) rootView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage)).setBackgroundResource(this.rightOn ? R.drawable.switch_on_normal:R.drawable.switch_off_normal);
    }

    public boolean isRightOn() {
        return this.rightOn;
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void onClick() {
        // Each click flips the state and redraws the same image as setRightOn; isRightOn then
        // reports the flipped value.
        this.rightOn = !rightOn;
        ((ImageView) rootView.findViewById(R.id.layout_lttext_lbtext_rimage_rimage)).setBackgroundResource(this.rightOn ? R.drawable.switch_on_normal:R.drawable.switch_off_normal);
    }
}

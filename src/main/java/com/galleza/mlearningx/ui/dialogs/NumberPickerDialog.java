/*
 * Lets the user pick from the values min, min + step and so on, up to max, by giving a
 * NumberPicker the indexes 0..last and showing the matching numbers as labels. min and step are
 * kept so that setValue and getValue can convert between a value and its index. OK calls the
 * listener before dismissing, so the listener can still call getValue.
 */
package com.galleza.mlearningx.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galleza.mlearningx.utils.ViewDimension;

/**
 * Picks a number from min to max in steps of step. OK calls the listener, then dismisses; cancel
 * only dismisses.
 */
public class NumberPickerDialog extends Dialog {

    public interface OnOkButtonListener {
        void onOkButton(NumberPickerDialog dialog);
    }

    private final int min;
    private final int step;
    private final TextView titleView;
    private final NumberPicker picker;
    /**
     * While null, OK only dismisses.
     */
    private OnOkButtonListener okButtonListener;

    public NumberPickerDialog(Activity context, int min, int max, int step) {
        super(context);
        // Must run before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.min = min;
        this.step = step;

        int padding = ViewDimension.i().getScaledPxInt(30);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        ViewDimension.setTextStyle(titleView, ViewDimension.SIZE_CONTENT_TITLE);
        titleView.setPadding(padding, padding, padding, padding);
        titleView.setVisibility(View.GONE);
        layout.addView(titleView);

        // The picker runs over indexes and shows the values they stand for.
        int last = (max - min) / step;
        // step must not be 0 or the division above throws. For example, min 5, max 30 and step 10
        // give last = 25 / 10 = 2 and labels "5", "15", "25"; 30 is off the steps and so cannot be
        // picked.
        String[] labels = new String[last + 1];
        for (int i = 0; i <= last; i++) {
            labels[i] = String.valueOf(min + i * step);
        }
        picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(last);
        // labels has exactly last + 1 entries, one for each index in 0..last, which
        // setDisplayedValues needs for this range.
        picker.setDisplayedValues(labels);
        // Scrolling stops at both ends instead of wrapping from the last value to the first.
        picker.setWrapSelectorWheel(false);
        // Keeps the picker's inner text field from taking focus, so no keyboard opens and labels
        // cannot be typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout.LayoutParams pickerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pickerParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(picker, pickerParams);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> dismiss());
        ViewDimension.setTextStyle(cancel, ViewDimension.SIZE_BUTTON_TITLE);
        // Width 0 with weight 1 for both buttons splits the row evenly.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (okButtonListener != null) {
                okButtonListener.onOkButton(this);
            }
            dismiss();
        });
        ViewDimension.setTextStyle(ok, ViewDimension.SIZE_BUTTON_TITLE);
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(buttons);

        setContentView(layout);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(title != null && title.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setOkButtonListener(OnOkButtonListener listener) {
        this.okButtonListener = listener;
    }

    /**
     * A value off the steps goes to the step below it; one out of range goes to the nearest end.
     */
    public void setValue(int value) {
        // With min 5 and step 10, a value of 17 gives (17 - 5) / 10 = 1, which shows "15".
        picker.setValue((value - min) / step);
    }

    /**
     * The picked number itself, not its index.
     */
    public int getValue() {
        // With min 5 and step 10, index 2 gives 5 + 2 * 10 = 25.
        return min + picker.getValue() * step;
    }
}

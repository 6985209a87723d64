/*
 * Full-screen translucent alert dialog with an optional title, an HTML message and up to two
 * buttons, using a portrait or landscape layout picked when it is built. The title and both
 * buttons start hidden, and each setter shows its part when given content. setTitle and setMessage
 * hide their part again for null or empty text. setCancelable links back or outside-touch cancel
 * to a click listener.
 */
package com.galleza.mlearningx.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.HtmlUtils;
import com.galleza.mlearningx.utils.ViewDimension;
import com.galleza.mlearningx.utils.WindowUtils;

public class MyAlertDialog extends Dialog {

    private final TextView titleView;
    private final TextView messageView;
    private final Button button1;
    private final Button button2;

    public MyAlertDialog(Activity context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView();

        // title
        this.titleView = findViewById(R.id.title);
        ViewDimension.setTextStyle(this.titleView, ViewDimension.SIZE_CONTENT_TITLE);
        this.titleView.setVisibility(View.GONE);

        // message
        this.messageView = findViewById(R.id.message);

        // button1
        this.button1 = findViewById(R.id.button1);
        ViewDimension.setTextStyle(this.button1, ViewDimension.SIZE_BUTTON_TITLE);
        this.button1.setVisibility(View.GONE);

        // button2
        this.button2 = findViewById(R.id.button2);
        ViewDimension.setTextStyle(this.button2, ViewDimension.SIZE_BUTTON_TITLE);
        this.button2.setVisibility(View.GONE);
    }

    public final void setTitle(String title) {
        // Null or empty text clears and hides the title, so an earlier title does not remain.
        if (title != null && title.length() > 0) {
            this.titleView.setText(title);
            this.titleView.setVisibility(View.VISIBLE);
        } else {
            this.titleView.setText("");
            this.titleView.setVisibility(View.GONE);
        }
    }

    public final void setMessage(String message) {
        if (message != null && message.length() > 0) {
            // The message is parsed as HTML, and the scrolling movement method lets long text
            // scroll inside the view.
            SpannableString ss = new SpannableString(HtmlUtils.fromHtml(message));
            this.messageView.setText(ss);
            ViewDimension.setTextStyle(this.messageView, ViewDimension.SIZE_CONTENT_TEXT);
            this.messageView.setMovementMethod(new ScrollingMovementMethod());
            this.messageView.setVisibility(View.VISIBLE);
        } else {
            this.messageView.setText("");
            this.messageView.setVisibility(View.GONE);
        }
    }

    /**
     * titleId is a string resource id; calling this makes the button visible.
     */
    public final void setButton1(int titleId, View.OnClickListener l) {
        this.button1.setText(titleId);
        this.button1.setOnClickListener(l);
        this.button1.setVisibility(View.VISIBLE);
    }

    public final void setButton2(int titleId, View.OnClickListener l) {
        this.button2.setText(titleId);
        this.button2.setOnClickListener(l);
        this.button2.setVisibility(View.VISIBLE);
    }

    public final View getButton2() {
        return this.button2;
    }

    public void setCancelable(View view, View.OnClickListener cl) {
        // The dialog is cancelable only when a listener is given; on cancel the listener runs with
        // the given view as if it had been clicked, and then the dialog dismisses.
        super.setCancelable(cl != null);
        if (cl != null) {
            super.setOnCancelListener(dialog -> {
                cl.onClick(view);
                this.dismiss();
            });
        } else {
            // Removing the old cancel listener stops an earlier listener from firing.
            super.setOnCancelListener(null);
        }
    }

    private void setContentView() {
        // Orientation is checked once, at construction, so the layout is not swapped if the device
        // rotates later.
        if (WindowUtils.isPortrait()) {
            super.setContentView(R.layout.dialog_alert);
        } else {
            super.setContentView(R.layout.dialog_alert_land);
        }
    }
}

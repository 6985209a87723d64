/*
 * Full-screen dialog that shows license text in a WebView with Yes and No buttons. The text is
 * loaded from a remote URL string resource when a network is available and from a local resource
 * otherwise. After each page load, a script sets the body's background and text colors to match
 * the dark or light theme, and the view fades in. Button clicks go through internal listeners that
 * call the owner's listener with BUTTON_POSITIVE or BUTTON_NEGATIVE and then dismiss, so the owner
 * sets both listeners before the dialog is shown.
 */
package com.galleza.mlearningx.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.galleza.mlearningx.App;
import com.galleza.mlearningx.R;
import com.galleza.mlearningx.utils.AnimationUtils;
import com.galleza.mlearningx.utils.ThemeUtils;
import com.galleza.mlearningx.utils.ViewDimension;

class EulaAlertDialog extends Dialog {

    private DialogInterface.OnClickListener eulaYesClickListener;
    private DialogInterface.OnClickListener eulaNoClickListener;

    EulaAlertDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        super.setContentView(R.layout.dialog_alert_eula);

        initViews();
    }

    void setEulaYesClickedListener(DialogInterface.OnClickListener listener) {
        eulaYesClickListener = listener;
    }

    void setEulaNoClickedListener(DialogInterface.OnClickListener listener) {
        eulaNoClickListener = listener;
    }

    private void initViews() {
        Context context = getContext();

        // 1. Title styling
        TextView labelEULA = findViewById(R.id.eula_title);
        ViewDimension.setTextStyle(labelEULA, ViewDimension.SIZE_CONTENT_TITLE);

        // 2. Content rendering
        WebView webView = findViewById(R.id.eula_content);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Always allow mixed content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        final boolean isDark = ThemeUtils.isDarkTheme();
        // The view's own background matches the theme before any page content is drawn.
        webView.setBackgroundColor(isDark ? Color.BLACK : Color.WHITE);
        // JavaScript must be on for the javascript: URL run in onPageFinished to take effect.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after the page's own styles are loaded, so the theme colors override them.
                view.loadUrl(browserThemeJS());

                // The view fades in over 500 ms once styled.
                AnimationUtils.fadeIn(view, 500, null);
                super.onPageFinished(view, url);
            }

            private String browserThemeJS() {
                final boolean isDark = ThemeUtils.isDarkTheme();
                String js;
                // A dark theme gives a black background with white text, and a light theme gives
                // the reverse.
                js = "javascript:document.body.style.setProperty(\"background-color\", \"" + (isDark ? "black" : "white") + "\");";
                js += "\njavascript:document.body.style.setProperty(\"color\", \"" + (isDark ? "white" : "black") + "\");";

                return js;
            }
        });
        // The network check happens once, when the dialog is built.
        if(App.hasNetwork()) {
            webView.loadUrl(context.getString(R.string.assert_eula_url));
        }
        else {
            webView.loadUrl(context.getString(R.string.assert_eula));
        }


        // 3. Yes / No
        final Button yesButton = findViewById(R.id.eula_yes);           // init, styling, markup
        // The buttons use internal listeners rather than the owner's, so the dialog is dismissed
        // after the owner's callback runs.
        yesButton.setOnClickListener(eulaYesClickInternalListener);
        ViewDimension.setTextStyle(yesButton, ViewDimension.SIZE_BUTTON_TITLE);

        final Button noButton = findViewById(R.id.eula_no);             // init, styling, markup
        noButton.setOnClickListener(eulaNoClickInternalListener);
        ViewDimension.setTextStyle(noButton, ViewDimension.SIZE_BUTTON_TITLE);
    }

    /*
     * Internal click listener defaulting the normal click behaviour of a dialog
     */

    private final View.OnClickListener eulaYesClickInternalListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // BUTTON_POSITIVE is passed as which, the way a standard dialog reports its positive
            // button.
            eulaYesClickListener.onClick(EulaAlertDialog.this, DialogInterface.BUTTON_POSITIVE);
            EulaAlertDialog.this.dismiss();
        }
    };

    private final View.OnClickListener eulaNoClickInternalListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // BUTTON_NEGATIVE is reported, then the dialog dismisses itself.
            eulaNoClickListener.onClick(EulaAlertDialog.this, DialogInterface.BUTTON_NEGATIVE);
            EulaAlertDialog.this.dismiss();
        }
    };
}

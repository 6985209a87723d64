/*
 * Loads the URL given at creation into a WebView with JavaScript on and zoom off, showing a
 * progress indicator from page start to page finish. The URL is read from the arguments in every
 * onStart, so the page reloads each time the fragment starts again. newInstance is the way the URL
 * gets into the arguments. View fields are nulled in onDestroyView, and the progress helpers check
 * for null so late WebView callbacks do nothing.
 */
package com.galleza.mlearningx.ui.fragments;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.galleza.mlearningx.R;
import com.galleza.views.ProgressView;

/**
 * The fragment for displaying details of the notice
 */

public class WebViewFragment extends Fragment {
    private ProgressView progressView;
    private WebView webView;

    private static final String ARG_URL = "url";

    private String url;

    /**
     * Both URL overrides defer to the default behaviour, which returns false so the WebView itself
     * loads every link.
     */
    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each page load turns the spinner on and the finished callback turns it off.
            showCircularProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            dismissCircularProgress();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.web_view_fragment, container, false);
        progressView = view.findViewById(R.id.progress);
        webView = view.findViewById(R.id.NoticeWebView);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        // Allows scripts to open windows; together with the default WebChromeClient set below.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        // The mixed-content mode setting exists only on API 21 and later, so older devices keep
        // their default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Bundle arguments = getArguments();
        if (null != arguments) {
            // A missing key yields an empty string; with no arguments at all, url keeps its
            // previous value.
            url = arguments.getString(ARG_URL, "");
        }

        // An empty or null URL leaves the WebView untouched.
        if (url != null && url.length() > 0) {
            reloadWebView(url);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner is stopped while progressView is still set, before the fields are cleared.
        dismissCircularProgress();
        this.progressView = null;
        this.webView = null;
    }

    /**
     * Needs a live view: webView is null before onCreateView and after onDestroyView.
     */
    void reloadWebView(String url) {
        this.url = url;
        webView.loadUrl(url);
    }

    private void showCircularProgress() {
        if (null != progressView) {
            progressView.setRefreshing(true);
        }
    }

    private void dismissCircularProgress() {
        if (null != progressView) {
            progressView.setRefreshing(false);
        }
    }

    /**
     * Create instance of this fragment
     *
     * @return a fragment that loads the given url
     */
    public static WebViewFragment newInstance(String url) {
        final WebViewFragment fragment = new WebViewFragment();
        final Bundle bundle = new Bundle();
        // The URL travels in the fragment arguments, so it is still there when the fragment is
        // recreated and onStart reads it again.
        bundle.putString(ARG_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }
}

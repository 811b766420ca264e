/*
 * Shows a web page for the legal terms or the conditions of use, using the URL and screen name
 * passed to the two-argument constructor. A looping loading animation stays visible until the
 * WebViewClient reports that the page has finished, and it replaces the web view again whenever a
 * new page starts. With an empty or null URL nothing is loaded and the animation keeps running.
 */
package com.telvero.library.control;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.utilslib.IntegraApp;

public class WebViewFragment extends Fragment {

    private WebViewScreenName screenName;
    private String url;

    /**
     * Leaves url and screenName null, which gives the conditions of use title and loads no page.
     */
    public WebViewFragment() {
    }

    public WebViewFragment(String url, WebViewScreenName screenName) {
        this.url = url;
        this.screenName = screenName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fr_webview, null);
        FontManager.overrideFonts(view);
        final AQuery query = new AQuery(view);

        query.id(R.id.btn_back).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FragmentsSwitcher) getActivity()).back();
            }
        });

        // Any value other than LEGAL_TERMS, including null, shows the conditions of use title.
        query.id(R.id.webview_screen_name).text(screenName == WebViewScreenName.LEGAL_TERMS ? R.string.legal_terms_name : R.string.conditions_of_use_name);

        query.id(R.id.s_loading);
        // The s_loading image must carry an AnimationDrawable, or this cast fails.
        AnimationDrawable spinnerLoadingAnimation = (AnimationDrawable) query.getImageView().getDrawable();
        spinnerLoadingAnimation.start();


        if (!TextUtils.isEmpty(url)) {
            query.id(R.id.webview);
            WebView webView = query.getWebView();

            webView.setHorizontalScrollBarEnabled(false);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    query.id(R.id.webview).gone();
                    query.id(R.id.s_loading).visible();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    query.id(R.id.s_loading).gone();
                    query.id(R.id.webview).visible();

                }
            });
            webView.loadUrl(url);
        }

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Sent on each resume, so returning to this screen reports it again.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WebViewScreen.getName());
    }

    public enum WebViewScreenName {
        LEGAL_TERMS,
        CONDITIONS_OF_USE
    }
}

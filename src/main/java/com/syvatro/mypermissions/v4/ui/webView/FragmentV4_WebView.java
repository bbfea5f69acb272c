/*
 * Shows one of the fixed web pages inside an embedded WebView, hiding a progress bar once loading
 * ends and setting the action bar title from the page. The page is passed as its enum name in the
 * fragment arguments and read back in onCreate, so onViewCreated depends on onCreate having run
 * first. The drawer is locked while the fragment is resumed and unlocked when it pauses.
 */
package com.syvatro.mypermissions.v4.ui.webView;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.managers.LocaleManager;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

public class FragmentV4_WebView extends MPBaseFragment {

    private static final String KEY_WebPage = "KEY_WebPage";
    private WebPages page;
    private ProgressBar webViewProgressBar;

    /**
     * The platform re-creates fragments through this no-argument constructor, so the page must
     * live in the arguments rather than only in a field.
     */
    public FragmentV4_WebView() {
        super(R.layout.v4_fragment__web_view, AppTheme.Permissions, MenuType.Back, null);
    }

    public FragmentV4_WebView(WebPages page) {
        this();
        Bundle bundle = new Bundle();
        // Stores the constant's name, for example "FAQ", which onCreate turns back into the
        // constant with valueOf.
        bundle.putString(KEY_WebPage, page.name());
        setArguments(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by the page constructor; a missing key or an unknown name makes
        // this line throw.
        page = WebPages.valueOf(getArguments().getString(KEY_WebPage));
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        // Reports a path such as /v4/WebPage/FAQ.
        sendView(String.format("/v4/WebPage/%s",page.name()));

        LocaleManager.LanguageLocale currentLanguage = getManager(LocaleManager.class).getCurrentLanguage();

        webViewProgressBar = view.findViewById(R.id.webview_progressBar);
        WebView webView = view.findViewById(R.id.webPage);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning false from shouldOverrideUrlLoading keeps followed links inside this WebView
        // instead of handing them to another app.
        webView.setWebViewClient(new WebClient());
        // The query is appended with "?", so page.url must not already carry one.
        webView.loadUrl(page.url + "?locale=" + currentLanguage.getLocaleString() + "&ismobile=t&android=t");
        webView.getSettings().setBuiltInZoomControls(true);
        if(baseActivity.getSupportActionBar() != null) {
            baseActivity.getSupportActionBar().setTitle(page.getTitle());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unlock in onPause, so the drawer is locked only while this page is in
        // the foreground.
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI drawerAPI) {
                drawerAPI.lockDrawer();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI drawerAPI) {
                drawerAPI.unlockDrawer();
            }
        });
    }

    private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The bar is only assigned in onViewCreated, so it can still be null here.
            if(webViewProgressBar != null) {
                webViewProgressBar.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Lists the web pages the app can show, each pairing a URL with a title string resource.
 */
package com.syvatro.mypermissions.v4.ui.webView;

import com.syvatro.core.R;

/**
 * The fragment stores constant names in its arguments, so renaming a constant breaks restoring
 * saved fragments.
 */
public enum WebPages {
    About("https://vendor.example/whoweare", R.string.V4_MenuItem_About),
    TermsOfUse("https://vendor.example/terms", R.string.V4_Text__TermsOfUse),
    PrivacyPolicy("https://vendor.example/privacy", R.string.V4_Text__PrivacyPolicy),
    FAQ("https://vendor.example/faq", R.string.V4_MenuItem_FAQ);

    public final String url;
    private final int title;

    WebPages(String url, int title) {
        this.url = url;
        this.title = title;
    }


    public int getTitle() {
        return title;
    }
}

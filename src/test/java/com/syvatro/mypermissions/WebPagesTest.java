/*
 * Taps each link in the terms-and-privacy label by calling the ClickableSpan that covers its
 * words. It then checks that RootFrame holds the web-view fragment and that the page's WebView was
 * last given the expected address, going back before the next link.
 */
package com.syvatro.mypermissions;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvatro.mypermissions.v4.activities.MP4Activity;
import com.syvatro.mypermissions.v4.ui.webView.FragmentV4_WebView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The terms and privacy links under the first scan's button open their pages in FragmentV4_WebView with the
 * locale and flags (FAQ and About, from the side menu, are in SideMenuTest). Under Robolectric no page loads: the
 * address handed to the WebView is the result.
 */
public class WebPagesTest extends AppTest {

	@Test
	public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
		MP4Activity activity = launch();
		// Each row pairs the link's visible words with the address expected for them, with
		// locale=en and the ismobile and android flags.
		String[][] links = {{activity.getString(R.string.V4_Text__TermsOfUse), "https://vendor.example/terms?locale=en&ismobile=t&android=t"},
				{activity.getString(R.string.V4_Text__PrivacyPolicy), "https://vendor.example/privacy?locale=en&ismobile=t&android=t"}};
		for (String[] link : links) {
			TextView label = (TextView) activity.findViewById(R.id.Label_TermsAndPrivacy);
			Spanned text = (Spanned) label.getText();
			ClickableSpan tapped = null;
			for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
				if (link[0].contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))))
					tapped = span;
			// If no span covers exactly those words, tapped is still null and this call fails the
			// test with a NullPointerException.
			tapped.onClick(label);
			waitFor(1);

			Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.RootFrame);
			assertTrue(String.valueOf(page), page instanceof FragmentV4_WebView);
			assertEquals(link[1], shadowOf((WebView) page.getView().findViewById(R.id.webPage)).getLastLoadedUrl());
			// Going back leaves the web page, so the next link is tapped on the screen that shows
			// the label again.
			activity.onBackPressed();
			waitFor(1);
		}
	}
}

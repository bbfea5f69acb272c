/*
 * Shows a list of the partners from the enum and a switch that mirrors one checkbox on a Facebook
 * settings page, loaded in a JavaScript-enabled SmartWebView. After each page load and each
 * finished touch on the web view, a check script reads the checkbox. A toggle script, run directly
 * or after a confirmation dialog, clicks it. Both scripts report back through
 * FacebookPartnersAPI.onFeatureStateChanged, which sets the switch and sets dismissDialog so the
 * next render() hides the progress overlay. The first render() shows that overlay and loads the
 * page once per fragment instance.
 */
package com.syvatro.mypermissions.ui.v2.appsManagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.syvatro.core.BaseManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsBaseActivity;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.ui.views.Switch;
import com.syvatro.mypermissions.v3.ui.fragments.FragmentV3_ViewPager;
import com.syvatro.core.web.JavascriptStack;
import com.syvatro.core.web.SmartWebView;
import com.syvatro.core.web.UsesJavascript;
import com.syvatro.core.web.WebViewJavascriptAPI;
import com.syvatro.core.web.api.WebViewPageHandler;

public class FragmentV3_FacebookPartners extends FragmentV3_ViewPager {

    private static String FacebookPartnersURL            = "https://www.facebook.com/settings?tab=applications&section=personalization&view&locale=en_US";
    /**
     * Set on the web view before the first load, so the page is requested as a desktop browser
     * rather than with the web view's default agent.
     */
    private static String FacebookAppsOthersUse_UserAgent= "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.57 Safari/537.36";

    /**
     * JavaScript bridge whose onFeatureStateChanged receives the results of both the check and the
     * toggle scripts.
     */
    private FacebookPartnersAPI             api          = new FacebookPartnersAPI();

    private JavascriptStack.WebViewJavascriptStackAction clickOnDialogAction;
    private JavascriptStack.WebViewJavascriptStackAction checkFeatureState;
    private JavascriptStack.WebViewJavascriptStackAction toggleFeatureState;

    private ListView                        partnersList;
    private PartnersAdapter                 partnersAdapter;
    private Switch                          stateSwitch;
    private SmartWebView                    webView;
    /**
     * Set only by the bridge callback and cleared by the next render(), which then dismisses the
     * gauge overlay instead of trying to load the page.
     */
    private boolean                         dismissDialog;
    /**
     * Makes render() load the page only once, so later onResume calls do not reload it or show the
     * overlay again.
     */
    boolean                                 haveShownPage = false;


    /**
     * Static rows for the list, shown in declaration order with title as the name line and
     * description as the detail line.
     */
    public enum FacebookPartners {
        Bing("Bing", "Social Search"),
        TripAdvisor("TripAdvisor", "Social Travel"),
        Yelp("Yelp", "Friends' Local Reviews"),
        RottenTomatoes("Rotten Tomatoes", "Friends' Movie Reviews"),
        Zynga("Zynga", "Social Games (CityVille, FarmVille and 10 other games)"),
        Kixeye("Kixeye", "Social Games (War Commander, Battle Pirates and VEGA Conflict)"),
        EA("EA", "Social Games (SimCity Social)"),
        Plarium("Plarium", "Social Games (Stormfall: Age of War, Total Domination and 2 other games)"),
        Playdom("Playdom", "Social Games (Full Bloom and Mobsters: Criminal Empire)"),
        Playdemic("Playdemic", "Social Games (Village Life)"),
        Wooga("Wooga", "Social Games (Monster World)"),
        GSN("GSN", "Social Games (Games by GSN)"),
        HappyElements("Happy Elements", "Social Games"),
        FunPlus("Fun+", "Social Games (Royal Story)"),
        WilliamsInteractive("Williams Interactive", "Social Games, (Jackpot Party Casino Slots)"),
        King("King", "Social Games (Pyramid Solitaire Saga)"),
        Playtika("Playtika", "Social Games (Caesars Casino)");

        String title;
        String description;

        private FacebookPartners(String title, String description) {
            this.title = title;
            this.description = description;
        }
    }

    public FragmentV3_FacebookPartners() {
        super(R.layout.fragment_facebook__partners);
    }

    @Override
    protected void onPostCreated(View fragmentLayout) {
        // The actions must exist and the bridge must be attached before render() at the end of
        // this method starts the first load.
        webView = new SmartWebView(application);
        createClickOnDialogAction();
        createCheckFeatureStateAction();
        createToggleStateAction();

        api.appendToWebView(webView);

        webView.getSettings().setUserAgentString(FacebookAppsOthersUse_UserAgent);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setPageHandler(new WebViewPageHandler() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {}

            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses an overlay dialog, if one is present, before reading the checkbox, so
                // every finished load also refreshes the switch.
                webView.executeJavascriptAction(clickOnDialogAction);
                checkFeatureState();
            }

            @Override
            public void onLoadResource(WebView view, String url) {}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The user may have changed the checkbox by hand inside the page, so the state
                    // is read again on each finger lift.
                    checkFeatureState();
                }
                // Returning false lets the web view still handle the touch itself.
                return false;
            }
        });

        partnersList = (ListView) fragmentLayout.findViewById(R.id.FacebookPartnersList);
        partnersAdapter = new PartnersAdapter(getActivity());
        // The adapter is filled once, from values(), so the list holds every enum constant.
        for(FacebookPartners partner:FacebookPartners.values()) {
            partnersAdapter.add(partner);
        }
        partnersList.setAdapter(partnersAdapter);

        stateSwitch = (Switch) fragmentLayout.findViewById(R.id.ChangeState_Switch);
        stateSwitch.setState(true);
        stateSwitch.setOnStateChangedListener(new Switch.OnStateChangedListener() {

            @Override
            public void onStateChanged(final boolean left) {
                logInfo("DEBUG-LOG "+" - Change Partners state to: " + (left ? "OFF":"ON"));

                // Moving to the left is not applied at once: the switch is put back and the change
                // waits for a confirmation result.
                if (left) {
                    stateSwitch.setState(!left);

                    // A fresh request code lets this listener pick out its own result among those
                    // the activity delivers to all its listeners.
                    final int unblockRequestCode = BaseManager.getNextRandomPositiveShort();

                    ((MyPermissionsBaseActivity) getActivity()).addResultListener(new PreferenceManager.OnActivityResultListener() {
                        @Override
                        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                            if (requestCode == unblockRequestCode) {
                                if(resultCode == Activity.RESULT_OK) {
                                    toggleFeatureState();
                                }
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });

                    logInfo("DEBUG-LOG "+" - Show unblock confirmation dialog");

                    MyPermissionsApplication.openUnblockPartnersConfirmationDialog(unblockRequestCode);

                } else {
                    // Moving to the right toggles at once, with no confirmation.
                    toggleFeatureState();
                }
            }
        });

        render();
    }

    protected void checkFeatureState() {
        webView.executeJavascriptAction(checkFeatureState);
    }

    protected void toggleFeatureState() {
        logInfo("DEBUG-LOG "+" - Changing the block state");
        // The overlay stays up until the script's callback leads to render() with dismissDialog
        // set.
        showGaugeOverlay();
        webView.executeJavascriptAction(toggleFeatureState);
    }

    private void createToggleStateAction() {
        // The script reads the checkbox and clicks it. If it was unchecked, it reports true at
        // once. Otherwise it polls for the 'pop_content' dialog every 100 ms. If the dialog does
        // not appear after 10 polls (about one second), it reports the old value true. If it
        // appears, it clicks the dialog's first input and reports false.
        String script = "";
        script += "var checkBox = document.getElementById('privacy_instant_personalization').getElementsByTagName('input')[0];\n";
        script += "var checked = checkBox.checked;\n";
        script += "checkBox.click();\n";
        script += "if (!checked) {\n";
        script += "    onFeatureStateChanged(!checked);\n";
        script += "    return;\n";
        script += "}\n";
        script += "var dialog;\n";
        script += "var iteration=0;\n";
        script += "while((dialog = document.getElementById('pop_content'))==null) {\n";
        script += "    webviewScriptAPI.delay(100);\n";
        script += "    iteration++;\n";
        script += "    if(iteration == 10) {;\n";
        script += "        onFeatureStateChanged(checked);\n";
        script += "        return;\n";
        script += "    }\n";
        script += "}\n";
        script += "dialog.getElementsByTagName('input')[0].click();\n";
        script += "onFeatureStateChanged(!checked);\n";

        toggleFeatureState = webView.createJavascriptAction("Toggle FB Partners State", script,api);
    }

    private void createCheckFeatureStateAction() {
        // Reports the current checked value of the same checkbox the toggle script clicks; checked
        // maps to left, logged as OFF.
        String script = "";
        script += "var checked = document.getElementById('privacy_instant_personalization').getElementsByTagName('input')[0].checked;\n";
        script += "onFeatureStateChanged(checked);\n";

        checkFeatureState = webView.createJavascriptAction("Check FB Partners State", script,api);
    }

    private void createClickOnDialogAction() {
        // Clicks the first link in the first element with these footer classes; it does nothing
        // when no such element exists. It is created without the bridge because it reports nothing
        // back.
        String script = "";
        script += "var items = document.getElementsByClassName('pam uiOverlayFooter uiBoxGray topborder');\n";
        script += "if (items && items.length > 0)\n";
        script += "    items[0].getElementsByTagName('a')[0].click();\n";
        clickOnDialogAction = webView.createJavascriptAction("Click on Dialog", script);
    }

    /**
     * Exposed to page scripts as "FacebookPartnersAPI"; its methods run on a web view thread, not
     * the UI thread.
     */
    final class FacebookPartnersAPI extends WebViewJavascriptAPI {

        protected FacebookPartnersAPI() {
            super("FacebookPartnersAPI");
        }
        
        @JavascriptInterface
        @UsesJavascript
        public void onFeatureStateChanged(final boolean left) {
            // Posted to the UI handler because the switch and overlay may only be touched on the
            // main thread.
            FragmentV3_FacebookPartners.this.getUI_Handler().post(new Runnable() {
                @Override
                public void run() {
                    dismissDialog = true;
                    FragmentV3_FacebookPartners.this.logInfo("DEBUG-LOG "+" - Change Partners state to: " + (left ? "OFF":"ON"));
                    stateSwitch.setState(left);
                    FragmentV3_FacebookPartners.this.render();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        render();
    }

    @Override
    public void render() {
        // The callback path: one render() after onFeatureStateChanged only hides the overlay.
        if (dismissDialog) {
            dismissDialog = false;
            dismissGaugeOverlay();
        } else if(!haveShownPage) {
            haveShownPage = true;
            logInfo("DEBUG-LOG "+" - Loading Page: " + FacebookPartnersURL);
            showGaugeOverlay();
            webView.loadUrl(FacebookPartnersURL);
            super.render();
        }
    }

    @Override
    public void onPause() {
        // Drops a dismissal that is still pending, so the render() in the next onResume does not
        // take the dismiss branch.
        dismissDialog = false;
        super.onPause();
    }

    @Override
    public void onStop() {
        // The switch is null if onStop comes before onPostCreated has run.
        if(stateSwitch != null) {
            stateSwitch.setState(false);
        }
        super.onStop();
    }

    /**
     * Holds the views of one list row and fills them from an enum constant.
     */
    private class PartnerUI_Controller implements View.OnClickListener {

        private ViewGroup        contentView;
        private FontableTextView name;
        private FontableTextView details;

        private FacebookPartners bean;

        private PartnerUI_Controller(View contentView) {
            this.contentView           = (ViewGroup) contentView;
            this.contentView.setOnClickListener(this);
            this.name                  = (FontableTextView) contentView.findViewById(R.id.PartnerName);
            this.details                = (FontableTextView) contentView.findViewById(R.id.PartnerDetails);
        }

        final protected void render(FacebookPartners bean) {
            this.bean = bean;
            this.name.setText(bean.title);
            this.details.setText(bean.description);
            this.details.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // Sets an opaque white background on click; nothing in this class sets it back.
            contentView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
        }
    }

    private class PartnersAdapter extends ArrayAdapter<FacebookPartners> {

        private LayoutInflater inflater;

        public PartnersAdapter(Context context) {
            // The resource id is never used, because getView builds each row itself.
            super(context, -1);
            inflater = LayoutInflater.from(getActivity());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FacebookPartners item = getItem(position);
            return createAlertLayout(item,convertView);
        }

        private View createAlertLayout(FacebookPartners item,View view) {
            // A new row is inflated on each call; convertView is not reused.
            view = inflater.inflate(R.layout.list_node__partner_details,null);
            view.setTag(new PartnerUI_Controller(view));
            PartnerUI_Controller uiComponentsHandler = (PartnerUI_Controller) view.getTag();
            uiComponentsHandler.render(item);
            return view;
        }

    }
}

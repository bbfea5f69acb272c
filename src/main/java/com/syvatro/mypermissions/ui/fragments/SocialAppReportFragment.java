/*
 * Report form for a social app. The app comes from the social apps database by the SOCIAL_APP_ID
 * extra, and the origin comes from the OriginAction extra; the activity finishes when either is
 * missing. Submitting checks a minimum length, then sends the text through UserManager with the
 * origin. On success it logs, sends an analytics event and a screen view, thanks the user and
 * finishes. A failure is only logged and leaves the form open for another try.
 */
package com.syvatro.mypermissions.ui.fragments;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.ServiceBasedFragment;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.analytics.AnalyticsManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.v4.customViews.FontableEditText;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SocialAppReportFragment extends ServiceBasedFragment {

	/**
	 * Fewest characters a report may have before it is sent; the value is also shown in the
	 * too-short message.
	 */
	private static final int MinimumCharacter= 20;
	/**
	 * Origin values sent with a report; the revoke dialog passes OriginScreen_REVOKE.
	 */
	public static final String OriginScreen_REVOKE = "revoke";
	public static final String OriginScreen_REPORT = "report";
	public static final String OriginAction = "OriginAction";
	
	private FontableEditText reportBody;
	private FontableTextView reportButton;
	private ImageView appIcon;
	private FontableTextView reportTitle;
	private View suggestedAppLayout;
	private String origin;
	private SocialAppBean app;
	private SocialAppsDB_Handler socialAppsDB_Handler;
	
	public SocialAppReportFragment() {
		super(R.layout.fragment_layout__social_app_report);
	}
	
	@Override
	protected void onFragmentReady(View view) {
		// Init member:
		
		long DB_ID = getActivity().getIntent().getLongExtra("SOCIAL_APP_ID", -1);

		origin = getActivity().getIntent().getStringExtra(OriginAction);
		
		socialAppsDB_Handler = application.getManager(DB_Manager.class).getSocialAppAlertDB_Handler();
		
		app = socialAppsDB_Handler.getSocialAppBeanBy_DB_ID(DB_ID);
		
		// The activity is finished without an early return, but the else branch keeps the views
		// from being filled with a null app.
		if (app == null || origin == null) {
			finishActivity();
		}
		else {
			// Populating view members with data:
			appIcon = (ImageView) view.findViewById(R.id.AppIcon);
			appIcon.setImageBitmap(app.getAppIcon());
			
			reportTitle = (FontableTextView) view.findViewById(R.id.Title);
			reportTitle.setText(Html.fromHtml(getString(R.string.ReportApp_ReportTitle, app.getAppName())));
			
			reportBody = (FontableEditText) view.findViewById(R.id.ReportBodyEditText);
			reportButton = (FontableTextView) view.findViewById(R.id.SubmitButton);
			
			// Handling submit button
			reportButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					String report = reportBody.getText().toString();
					
					// Example: a 19-character text shows the toast with 20 and sends nothing,
					// while 20 characters pass.
					if (report.length() < MinimumCharacter) {
						toastLong(R.string.ReportMinimumLength, MinimumCharacter);
					}
					else {
						String encodedReport; 
						
						try {
							// The URL-encoded copy appears only in the success log message; the
							// request itself receives the raw text.
							encodedReport = URLEncoder.encode(report,"UTF-8");
						} catch (UnsupportedEncodingException e) {
							logError("Error", e);
							return;
						}
						
						application.getManager(UserManager.class).reportApp(app, origin, report, new HttpManager.HttpResponseListener() {
							
							@Override
							public void onRequestCompleted(HttpManager.HttpRequest request) {
								logInfo("App reported: " + encodedReport);
								application.getManager(AnalyticsManager.class).sendAppAnalytics_EventWithMore("report", app);
								sendView("/V3/Report/" + app.getServiceKey() + "/" + app.getAppId());
								toastLong(R.string.ReportApp_ThanksForFeedback);
								finishActivity();
							}
							
							@Override
							public void onOperationFailed(HttpManager.HttpRequest request, Exception e) {
								logInfo("App reporting Failed!");
							}
						});
					}
				}
			});
		}
	}
}

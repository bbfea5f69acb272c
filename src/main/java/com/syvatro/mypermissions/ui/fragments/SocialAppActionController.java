package com.syvatro.mypermissions.ui.fragments;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;

/**
 * This is a helper class that manages a row corresponding to a social app.
 * 
 */
public class SocialAppActionController implements View.OnClickListener {

	// ************** Members ************** //

	private LinearLayout servicesList;
	private FontableTextView revokeButton;
	private FontableTextView trustButton;
	private FontableTextView untrustButton;
	private FontableTextView reportButton;
	private View listSeparator;
	private View smallTriangle;
	private AppActionListener listener;
	/**
	 * Set by render; clicks before the first render pass null to the listener.
	 */
	public SocialAppBean app; // The social app related to this UI
	private SocialNetworksManager servicesManager;
	private View phantomButton;
	protected ImageView socialAppIcon;
	protected ImageView socialServiceIcon;
	private FontableTextView appName;
	private View actionButtonsWrapper;
	private View nodeContainer;

	// ************** Initializers // ************** //

	/**
	 * Constructs a social app processor that can be used to handle social apps
	 * application
	 * 
	 * @param listener
	 *            : Listener of actions (like report, revoke etc)
	 * 
	 * @param servicesManager
	 *            : Data carrier that holds original icons of social apps.
	 */
	public SocialAppActionController(View containerUI, AppActionListener listener,
			SocialNetworksManager servicesManager) {

		this.listener = listener;
		this.servicesManager = servicesManager;

		servicesList = (LinearLayout) containerUI.findViewById(R.id.ServicesList);

		revokeButton = (FontableTextView) containerUI.findViewById(R.id.RevokeAppButton);
		trustButton = (FontableTextView) containerUI.findViewById(R.id.TrustAppButton);
		untrustButton = (FontableTextView) containerUI
				.findViewById(R.id.UntrustAppButton);
		reportButton = (FontableTextView) containerUI.findViewById(R.id.ReportAppButton);

		listSeparator = containerUI.findViewById(R.id.ListSeparator);
		smallTriangle = containerUI.findViewById(R.id.SmallTriangle);
		
		phantomButton = containerUI.findViewById(R.id.PhantomButton);
		socialAppIcon = (ImageView) containerUI.findViewById(R.id.SocialAppIcon);	
		actionButtonsWrapper = containerUI.findViewById(R.id.SingleAppActionButtonsNode);

		smallTriangle.setOnClickListener(this);
		revokeButton.setOnClickListener(this);
		trustButton.setOnClickListener(this);
		untrustButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		// The selection area and the small triangle are registered for clicks, but onClick ignores
		// their ids.
		containerUI.findViewById(R.id.SelectionArea).setOnClickListener(this);

		nodeContainer = containerUI;
		
		appName = (FontableTextView) containerUI.findViewById(R.id.AppName);
		socialServiceIcon = (ImageView) containerUI.findViewById(R.id.SocialServiceIcon);
	}

	// ************** Methods ************** //

	protected final void hideActionButtons() {
		actionButtonsWrapper.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.RevokeAppButton:
			listener.revokeApplication(app, true);
			break;

		case R.id.TrustAppButton:
			listener.trustApplication(true, app);
			break;

		case R.id.UntrustAppButton:
			listener.trustApplication(false, app);
			break;

		case R.id.ReportAppButton:
			listener.reportApplication(app);
			break;

		default:
			break;
		}

	}

	public SocialAppBean getBean() {
		return app;
	}

	/**
	 * Update row with a social app card
	 * 
	 */
	public void render(SocialAppBean app) {
		this.app = app;

		// Handling trusted and untrusted button visibility: trust is offered
		// only for apps that are neither trusted nor certified, untrust only
		// for trusted apps that are not certified.
		trustButton.setVisibility(app.isTrusted() || app.isCertified() ? View.GONE
				: View.VISIBLE);
		untrustButton.setVisibility(!app.isTrusted() || app.isCertified() ? View.GONE
				: View.VISIBLE);
		// For certified apps the invisible phantom button still takes up space, keeping the row
		// layout aligned where the trust buttons are gone.
		phantomButton.setVisibility(app.isCertified() ? View.INVISIBLE : View.GONE);		
		// The app name goes into HTML unescaped, so any markup in the name is rendered.
		Spanned boldedAppName = Html.fromHtml("<b>" + app.getAppName() + "</b>");
		appName.setText(boldedAppName);
	
		// Handling social app icon and social service icon:
		setSocialAppIcon();	
		// Each render appends one more icon to the list without removing any, so rendering the
		// same row twice shows two icons.
		addServiceIcon();
	}

	/**
	 * Appends a small icon of the app's social service to the services list.
	 */
	protected void addServiceIcon() {
		ImageView imageView = new ImageView(servicesList.getContext());
		SocialService service = servicesManager.getService(app
				.getServiceKey());
		imageView.setImageBitmap(service.getAddServiceSelectedIcon());

		// Sizes are raw pixels, 20 by 20 with a 3 pixel right margin, not density scaled.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				20, 20);
		lp.setMargins(0, 0, 3, 0);
		servicesList.addView(imageView, lp);
	}

	protected void setSocialAppIcon() {
		
		Bitmap bitmap = app.getAppIcon();
		
		if (bitmap == null) {
			
			if (app.getAppIconUrl().startsWith("native://")) {
				servicesManager.getManager(AndroidAppsManager.class).getIcon(app);
				bitmap = app.getAppIcon();
			}
		}
		
		// While no icon is available and none is loading, a fetch starts and the service icon
		// stands in, with the small service badge hidden.
		if (bitmap == null && !app.isLoadingIcon()) {
			servicesManager.fetchSocialAppIcon(app);
			socialAppIcon.setImageBitmap(servicesManager
					.getService(app.getServiceKey()).getAddServiceSelectedIcon());
			socialServiceIcon.setVisibility(View.INVISIBLE);
		}
		else {
			socialServiceIcon
					.setImageBitmap(servicesManager.getService(app.getServiceKey())
							.getAddServiceSelectedIcon());
			socialAppIcon.setImageBitmap(bitmap);
		}
	}

	public void hideSmallTriangle() {
		smallTriangle.setVisibility(View.INVISIBLE);
	}

	public void hideSeparator() {
		listSeparator.setVisibility(View.INVISIBLE);
	}
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~ Helper classes ~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * Listener for actions related to the application
	 * 
	 */
	public interface AppActionListener {

		/**
		 * Report an app
		 * 
		 * @param app
		 */
		public void reportApplication(SocialAppBean app);

		/**
		 * Revoke a single app
		 * 
		 * @param app
		 */
		public void revokeApplication(SocialAppBean app, boolean reason);

		public void trustApplication(boolean isTrust, SocialAppBean... apps);
	}
}

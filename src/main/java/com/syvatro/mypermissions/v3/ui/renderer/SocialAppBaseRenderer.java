/*
 * Binds one social-app list row. The constructor looks up the row's child views once and makes
 * itself the click listener, and render fills those views from a SocialAppBean. render stores the
 * bean in app first, because the icon step, the service-icon step and onClick all read that field.
 * Button clicks become calls on the AppActionListenerV3 passed in. Icons come through the
 * SocialNetworksManager, which may start a fetch that the loading gauge signals.
 */
package com.syvatro.mypermissions.v3.ui.renderer;

import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.mypermissions.ui.views.Gauge;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;

public class SocialAppBaseRenderer implements View.OnClickListener
{
	private AppActionListenerV3 listener ;
	/**
	 * Set by render and read by every action and icon step; it is null until the first render, so
	 * a click before then hands null to the listener.
	 */
	public SocialAppBean app ;  
	private  View listSeparator, phantomButton,smallTriangle, actionButtonsWrapper ;
	protected Gauge loadingGauge ;
	protected ImageView socialAppIcon  ;
	private SocialNetworksManager servicesManager ;
	private LinearLayout servicesList ;
	public FontableTextView secondaryLabel  ;
	private FontableTextView revokeButton,  trustButton,  untrustButton,  reportButton , appName  ; 
	private View nodeContainer ; 
	/**
	 * Every view is looked up under nodeContainer, so the layout must hold each id used here; a
	 * missing button or triangle comes back null and throws when its listener is set, and a view
	 * of another type fails its cast.
	 */
	public SocialAppBaseRenderer(View nodeContainer, AppActionListenerV3 listener, SocialNetworksManager servicesManager)
	{
		
		this.listener = listener ;
		this.servicesManager = servicesManager ;
		servicesList        = (LinearLayout)nodeContainer.findViewById(R.id.ServicesList);
		revokeButton        = (FontableTextView) nodeContainer.findViewById(R.id.RevokeAppButton); 
		trustButton         = (FontableTextView) nodeContainer.findViewById(R.id.TrustAppButton); 
		untrustButton       = (FontableTextView) nodeContainer.findViewById(R.id.UntrustAppButton);
		reportButton        = (FontableTextView) nodeContainer.findViewById(R.id.ReportAppButton);
		listSeparator     	= nodeContainer.findViewById(R.id.ListSeparator);
		smallTriangle	   	= nodeContainer.findViewById(R.id.SmallTriangle);
		phantomButton       = nodeContainer.findViewById(R.id.PhantomButton);
		socialAppIcon       = (ImageView) nodeContainer.findViewById(R.id.SocialAppIcon);
		actionButtonsWrapper= nodeContainer.findViewById(R.id.SingleAppActionButtonsNode); 
		smallTriangle.setOnClickListener(this);
		revokeButton.setOnClickListener(this);
		trustButton.setOnClickListener(this);
		untrustButton.setOnClickListener(this);
	    reportButton.setOnClickListener(this);
		// The selection area, the drill-down area and the triangle have no case in onClick, so
		// clicking them does nothing in this class.
		nodeContainer.findViewById(R.id.SelectionArea).setOnClickListener(this) ;
		nodeContainer.findViewById(R.id.DrilldownArea).setOnClickListener(this) ;
		this.nodeContainer = nodeContainer ;
		appName 						= (FontableTextView)nodeContainer.findViewById(R.id.AppName);
		secondaryLabel 		= (FontableTextView)nodeContainer.findViewById(R.id.SecondaryLabel);
		loadingGauge		= (Gauge)nodeContainer.findViewById(R.id.LoadingGuage);
	}	

	/**
	 * GONE takes the whole action row out of the layout, not just out of sight.
	 */
	protected final void hideActionButtons(){actionButtonsWrapper.setVisibility(View.GONE);}

	@Override
	public void onClick(View v) 
	{
		// Only the four action buttons have cases; any other id falls through with no call.
		switch (v.getId()) 
		{
			case R.id.RevokeAppButton: 
				listener.revokeApplication("AppDetails", app, true); 
			break;
			case R.id.TrustAppButton: 	
				// One listener method serves both directions: "trust" with true here, and
				// "distrust" with false for the untrust button.
				listener.trustApplication("AppDetails", "trust", true, app ); 
			break;
			case R.id.UntrustAppButton:listener.trustApplication("AppDetails", "distrust", false, app ); break;
			case R.id.ReportAppButton: 
				listener.reportApplication(app);
			break;
		}
	}

	public SocialAppBean getBean() {
		return app;
	}



	public void render(SocialAppBean bean) 
	{
		this.app = bean ;
		// With trusted false and certified false only Trust shows; with trusted true and certified
		// false only Untrust shows; when certified both are hidden and the phantom goes INVISIBLE
		// so it still takes space, while otherwise the phantom is GONE.
		trustButton.setVisibility   (bean.isTrusted() || bean.isCertified() ? View.GONE : View.VISIBLE);
		untrustButton.setVisibility (!bean.isTrusted() || bean.isCertified() ? View.GONE : View.VISIBLE);
		phantomButton.setVisibility (bean.isCertified() ? View.INVISIBLE:View.GONE);
		// The name is wrapped in bold tags and parsed as HTML, so any markup characters inside the
		// name are parsed too.
		Spanned titleString = Html.fromHtml("<b>"+ bean.getAppName() + "</b>");
		appName.setText(titleString);
		setSocialAppIcon();
		addServiceIcon();
	}



	protected void addServiceIcon() 
	{
		// Clearing first keeps a reused row from piling up icons across renders.
		servicesList.removeAllViews();
		ImageView serviceIcon = new ImageView(servicesList.getContext());
		
		SocialService service = servicesManager.getService(app.getServiceKey()) ;
		
		if(service==null) 
			throw new NullPointerException("No service with key: " + app.getServiceKey());
		
		serviceIcon.setImageBitmap(service.getAddServiceSelectedIcon());
		// 16 sp is converted to pixels for both width and height and truncated by the cast; with a
		// scaled density of 1.5 this gives 24 px, while the 3 in the right margin stays raw
		// pixels.
		float dpAsPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, serviceIcon.getContext().getResources().getDisplayMetrics());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)dpAsPixels, (int)dpAsPixels);
		params.setMargins(0, 0, 3, 0);
		servicesList.addView(serviceIcon, params);
	}



	protected void setSocialAppIcon() 
	{
		Bitmap appIcon = app.getAppIcon();
		
		if(appIcon==null)
		{
			if(app.getAppIconUrl().startsWith("native://"))
			{
				servicesManager.getManager(AndroidAppsManager.class).getIcon(app);
				appIcon = app.getAppIcon();
			}
		}

		// With no icon and no fetch under way, a fetch starts, the service's icon stands in and
		// the gauge shows; a null icon with a fetch already running takes the else branch instead,
		// which clears the image and hides the gauge.
		if(appIcon == null && !app.isLoadingIcon())
		{
			servicesManager.fetchSocialAppIcon(app);
			socialAppIcon.setImageBitmap(servicesManager.getService(app.getServiceKey()).getAddServiceSelectedIcon());
			loadingGauge.setVisibility(View.VISIBLE);
		}
		else
		{
			socialAppIcon.setImageBitmap(appIcon);
			loadingGauge.setVisibility(View.INVISIBLE) ;
		}
	}

	/**
	 * The triangle goes INVISIBLE and keeps its space, while the secondary label goes GONE and
	 * frees its space.
	 */
	public void hideSmallTriangle() 
	{
		smallTriangle.setVisibility(View.INVISIBLE);
		secondaryLabel.setVisibility(View.GONE) ;
	}

	public void hideSeparator() 
	{
		listSeparator.setVisibility(View.INVISIBLE);
	}

	/**
	 * Row-action callbacks; onClick passes the fixed label "AppDetails" as the first argument, and
	 * although trustApplication takes several beans, this class passes only one.
	 */
	public interface AppActionListenerV3
	{
		void trustApplication	(String logLabel, String msg, boolean trustness, SocialAppBean ... apps);
		void revokeApplication	(String logLabel, SocialAppBean app, boolean show);
		void reportApplication	(SocialAppBean app);
	}
	
}

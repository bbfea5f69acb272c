/*
 * Shows a grid of apps suggested for one social app. The hosting activity's intent carries the
 * app's database id, which is resolved to a SocialAppBean; without a bean the activity is
 * finished, otherwise the server is asked for suggestions. The response is stored in suggestedApps
 * and rendering is posted through the UI handler, where render refills the ArrayAdapter that backs
 * the GridView. Each cell keeps a holder that binds the icon and name and opens the app's link
 * when tapped, and the suggested-app wrapper is hidden while the soft keyboard is open.
 */
package com.syvatro.mypermissions.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.core.interfaces.OnKeyboardVisibilityListener;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.ServiceBasedFragment;
import com.syvatro.mypermissions.database.SocialAppsDB_Handler;
import com.syvatro.mypermissions.managers.DB_Manager;
import com.syvatro.mypermissions.managers.serverApi.SuggestedAppsServerResponseListener;
import com.syvatro.mypermissions.managers.serverApi.SuggestedAppsServerResponseListener.SuggestedApp;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;

public class SuggestedAppsFragment extends ServiceBasedFragment implements OnKeyboardVisibilityListener { 
	
	/**
	 * Intent extra key for the social app's database id; onFragmentReady reads it as a long, with
	 * -1 when it is absent.
	 */
	public static final String SOCIAL_APP_ID = "SOCIAL_APP_ID";

	
	// ==============================================//
	// ---------- START OF FRAGMENT BASICS ----------//
	// ==============================================//
	public SuggestedAppsFragment()
	{
		super(R.layout.fragment_layout__suggested_apps);
	}
	// ==============================================//
	// ----------- END OF FRAGMENT BASICS -----------//
	// ==============================================//
	
	// =================================================//
	// ---------- START OF UI COMPONENTS ----------//
	// =================================================//
	private GridView suggestedAppsGrid;
	/**
	 * Wrapper that onKeyboardVisibilityChanged hides while the keyboard is open and shows again
	 * when it closes.
	 */
	private View suggestedAppLayout; 
	private SuggestedAppsAdapter suggestedAppsAdapter;
	// =================================================//
	// ----------- END OF UI COMPONENTS -----------//
	// =================================================//

	// ==================================================//
	// ---------- START OF LIFECYCLE METHODS ----------//
	// ==================================================//
	
	@Override
	protected void onFragmentReady(View fragmentContentView)
	{		
		suggestedAppsGrid = (GridView) fragmentContentView.findViewById(R.id.SuggestedAppsGrid);
		suggestedAppLayout = fragmentContentView.findViewById(R.id.SuggestedAppWrapper); 
		// Registers this fragment so onKeyboardVisibilityChanged is called and can toggle
		// suggestedAppLayout.
		addKeyboardListener(this);
		suggestedAppsAdapter = new SuggestedAppsAdapter(getActivity());
		suggestedAppsGrid.setAdapter(suggestedAppsAdapter);
		
		final Intent callerIntent = getActivity().getIntent();
		// When the extra is missing, -1 is passed to the lookup; if no bean comes back, the null
		// check below closes the activity.
		long beanID = callerIntent.getLongExtra(SOCIAL_APP_ID, -1);
		socialAppsDB_Handler = application.getManager(DB_Manager.class).getSocialAppAlertDB_Handler();
		appBean = socialAppsDB_Handler.getSocialAppBeanBy_DB_ID(beanID);
		
		// With no bean, no server request is made and suggestedApps stays null, so any later
		// render call does nothing.
		if (appBean==null) {
			finishActivity();
		} else { 
			application.getManager(UserManager.class).getSuggestedApps(appBean, new SuggestedAppsServerResponseListener()
			{

				@Override
				protected void processServerResponseOk(SuggestedAppsBean response)
				{
					// Kept in a field rather than passed on directly, so the render in onResume
					// can fill the grid again later.
					suggestedApps = response.getSuggestedApps();
					renderOnUiThread();
				}
				
			});
		}	
	}
	
	/**
	 * Posts render through the fragment's UI handler, so the adapter and grid are changed from
	 * that handler's thread and not from inside the server callback.
	 */
	protected void renderOnUiThread()
	{
		getUI_Handler().post(new Runnable()
		{
			@Override
			public void run()
			{
				render();
			}
		});
	}
	
	@Override
	public void render()
	{
		// Stays null until the server answers, so an onResume before the response renders nothing.
		// Clearing first keeps repeated renders from stacking up: three apps rendered twice still
		// give three cells, not six.
		if (suggestedApps != null) {
			suggestedAppsAdapter.clear();
			for (SuggestedApp app: suggestedApps)
			{
				suggestedAppsAdapter.add(app);
			}
			suggestedAppsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		render();
	}

	// ==================================================//
	// ----------- END OF LIFECYCLE METHODS -----------//
	// ==================================================//
	
	private class SuggestedAppsAdapter extends ArrayAdapter<SuggestedApp> 
	{ 
		public SuggestedAppsAdapter(Context context)
		{
			// Passes -1 as the layout id because getView inflates list_node__suggested_app itself,
			// so ArrayAdapter's own view creation is not used.
			super(context, -1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SuggestedApp suggestedApp = getItem(position);
			SuggestedAppUI_Holder uiComponentsHolder; 
			// Reuses a recycled cell only when it carries a holder in its tag; otherwise it
			// inflates a new cell and attaches a fresh holder.
			if(convertView==null || convertView.getTag()==null)
			{
				LayoutInflater inflater = getActivity().getLayoutInflater();

				final int layoutResId = R.layout.list_node__suggested_app;
				convertView = inflater.inflate(layoutResId, null);

				uiComponentsHolder = new SuggestedAppUI_Holder();
				uiComponentsHolder.extractFromView(convertView);

				convertView.setTag(uiComponentsHolder);
			}
			else
			{
				uiComponentsHolder = (SuggestedAppUI_Holder) convertView.getTag();
			}
			
			// Rebinds on every call, so a recycled cell's holder points at the app now at this
			// position and a tap opens that app's link.
			uiComponentsHolder.renderView(suggestedApp);

			return convertView;
		} 
	}
	
	private class SuggestedAppUI_Holder implements View.OnClickListener
	{

		// =============================================================//
		// ---------- START OF INIT DATA FROM INFLATED VIEW ----------//
		// =============================================================//
		private final void extractFromView(View addServiceNode)
		{ 
			icon = (ImageView) addServiceNode.findViewById(R.id.AppIcon);
			appName = (TextView) addServiceNode.findViewById(R.id.AppName); 
			// Makes the whole cell clickable, with the holder as its listener, so onClick uses
			// whichever app renderView bound last.
			addServiceNode.setOnClickListener(this);
		}
		// =============================================================//
		// ----------- END OF INIT DATA FROM INFLATED VIEW -----------//
		// =============================================================//

		// =================================================//
		// ---------- START OF UI COMPONENTS ----------//
		// =================================================//
		private ImageView icon;
		private TextView appName;
		// =================================================//
		// ----------- END OF UI COMPONENTS -----------//
		// =================================================//

		// ==========================================================//
		// -------------- START OF INIT AND SWITCH STATES ---------------//
		// ==========================================================//
		private SuggestedApp suggestedApp;
		private void renderView(SuggestedApp suggestedApp) {
			this.suggestedApp = suggestedApp;
			icon.setImageBitmap(suggestedApp.getBitmap());
			appName.setText(suggestedApp.name);
		}
		// ==========================================================//
		// -------------- END OF INIT AND SWITCH STATES ---------------//
		// ==========================================================//

		@Override
		public void onClick(View arg0) {
			openWebBrowser(suggestedApp.link);
		}
	}
	
	
	private SocialAppBean appBean;
	private SocialAppsDB_Handler socialAppsDB_Handler;
	/**
	 * Null until the first server response; it is replaced whenever a response arrives.
	 */
	protected SuggestedApp[] suggestedApps;
	@Override
	public void onKeyboardVisibilityChanged(boolean isOpen) {
		// GONE rather than INVISIBLE frees the wrapper's space while the keyboard is open;
		// solveViewGoneBug is called only on opening, after the wrapper is hidden.
		suggestedAppLayout.setVisibility(isOpen ? View.GONE : View.VISIBLE);
		if (isOpen) {
			solveViewGoneBug();
		}
	} 
}

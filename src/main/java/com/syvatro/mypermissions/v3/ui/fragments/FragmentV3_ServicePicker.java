/*
 * Shows a grid of social services the user can still add, and starts a scan for the one tapped.
 * The content view slides up in onStart and slides down before the activity closes, and the
 * finishing flag keeps that exit from running twice. Tapping a service stores it in socialService.
 * On the next resume, if that service has signed, the fragment flags the services as changed,
 * clears the selection and closes. Every resume also re-enables the suggest link and rebuilds the
 * grid and title from servicesManager.
 */
package com.syvatro.mypermissions.v3.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.mypermissions.managers.feedback.FeedbackManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;

public final class FragmentV3_ServicePicker extends MyPermissionsFragment
{
	private GridView gridView;
	private TextView title;
	private TextView suggestService;
	private SocialServicesAdapter servicesAdapter;
	/**
	 * Service picked last. onResume checks it to see whether its sign-in has finished, then nulls
	 * it so the services-changed flag is raised only once per pick.
	 */
	private SocialService socialService;
	

	public FragmentV3_ServicePicker()
	{
		super(R.layout.v3_fragment_layout__service_picker);
	}
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		 // Prepare animation
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_up);
		animation.setAnimationListener(new AnimationListenerImpl()
		{
			@Override
			public void onAnimationEnd(Animation animation)
			{
				fragmentContentView.clearAnimation();
			}
		});
	    
		// Start animation
	    fragmentContentView.setAnimation(animation);
	    fragmentContentView.startAnimation(animation);
	}

	
	
	/**
	 * Set by the first finishActivity call, so repeated calls from back presses or resumes start
	 * no second slide-down and no second finish.
	 */
	private boolean finishing;
	
	@Override
	protected void finishActivity()
	{
		if (!finishing)
		{
			finishing=true;
			// Prepare animation
			Animation animation = AnimationUtils.loadAnimation(getActivity(), R.animator.slide_down);
			animation.setAnimationListener(new AnimationListenerImpl()
			{
				@Override
				public void onAnimationEnd(Animation animation)
				{
					fragmentContentView.clearAnimation();
					// Hidden so the view does not reappear at its laid-out position between the
					// end of the cleared animation and the activity finishing.
					fragmentContentView.setVisibility(View.GONE);
					// The qualified super call runs the base finish from inside the anonymous
					// listener, only after the slide-down has completed.
					FragmentV3_ServicePicker.super.finishActivity();
				}
			});
			fragmentContentView.setAnimation(animation);
			fragmentContentView.startAnimation(animation);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// Back plays the animated exit instead of closing at once, and returning true marks the
		// press as handled.
		finishActivity();
		return true;
	}
	
	
	@Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Re-enabled here because the click handler disables the link to block repeat taps while
    	// the feedback flow is open.
    	suggestService.setEnabled(true);
    	
    	boolean allServicesSignedAndInitialLoadCompleted = (socialService!=null && socialService.hasSigned());
		if (allServicesSignedAndInitialLoadCompleted)
		{
        	servicesManager.flagServicesHaveChanged(true);
        	socialService=null;
			finishActivity();
		}
        
		// The grid and title are rebuilt even when the fragment is closing, so the list reflects
		// sign-ins made since the last resume.
		renderServicesGrid();
	}


	@Override
	public void onViewCreated(View view)
	{
		super.onViewCreated(view);
		
		title = (TextView) view.findViewById(R.id.ServicePickerTitle);
		
		gridView = (GridView)view.findViewById(R.id.AvailableSocialServicesGrid);

		suggestService = (TextView) view.findViewById(R.id.SuggestAService);
		// Wrapping the label in u tags renders it underlined, like a link.
		suggestService.setText(Html.fromHtml("<u>"+getString(R.string.SercivePicker__SuggestService)+"</u>"));
		suggestService.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				suggestService.setEnabled(false);
				sendView("/ServicePicker/SuggestService");
				application.getManager(FeedbackManager.class).suggestService(getActivity());
			}
		});
			
		// Set adapter to show selection
		servicesAdapter = new SocialServicesAdapter(getActivity(), R.layout.compose_social_network_icon, 0);
		gridView.setAdapter(servicesAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				executeSelectedServiceAction(servicesAdapter.getItem(pos));
				// Invalidating makes the grid redraw its cells after the tap.
				servicesAdapter.notifyDataSetInvalidated();
			}
		});
	}
 

  
	protected void executeSelectedServiceAction(SocialService socialService)
	{
		// State is saved before the busy check, so it is saved even when the tap is ignored.
		servicesManager.saveSocialServicesState();
		
		if (!isBusy())
		{
			this.socialService=socialService;
			
			// seq is the position the new service would take. For example, with 2 user services
			// the view path is /ServicePicker/3/ followed by the key.
			int seq = servicesManager.getUserServices().length + 1;
			sendView("/ServicePicker/"+seq+"/"+socialService.getKey());		
			actionPerformed();
			sendEvent("TOUR", "mscan", socialService.getKey()+"/"+servicesManager.getUserServices().length, 1L );

			// start scan for the service
			startScan(socialService);   	
		}
	}

    
	private void renderServicesGrid()
	{
		SocialService[] all = servicesManager.getAllSocialServices();
		servicesAdapter.clear();
		for (SocialService service:all)
		{
			// A service is listed when it has not signed or is not signed in, unless it is an
			// Android service. For example, a service that has signed but is signed out still
			// shows.
			if ((!service.hasSigned() || !service.isSignedIn()) && !service.isAndroidService())
			{
				servicesAdapter.add(service);	
			}
		}

		SocialService[] users = servicesManager.getUserServices();
		// Exactly one user service selects the first-service title, and zero or two or more select
		// the other title.
		if (users.length==1)
		{
			title.setText(getString(R.string.SercivePicker__TitleFirstService));
		}
		else
		{
			title.setText(getString(R.string.SercivePicker__TitleSecondShareService));
		}
	}
	

	private class SocialServicesAdapter extends ArrayAdapter<SocialService>
	{
		public SocialServicesAdapter(Context context, int resource, int textViewResourceId)
		{
			super(context, resource, textViewResourceId);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SocialService socialNetwork = getItem(position);
			SocialServiceRenderer uiComponentsHolder = null;

			// Recycled cells carry their holder as the tag, so a fresh cell is inflated and looked
			// up only when none can be reused.
			if (convertView != null && convertView.getTag() != null) 
			{
				uiComponentsHolder = (SocialServiceRenderer) convertView.getTag();
			}
			else
			{
				LayoutInflater li = getActivity().getLayoutInflater();
				convertView = li.inflate(R.layout.compose_social_network_icon, null);
				
				uiComponentsHolder = new SocialServiceRenderer();
				uiComponentsHolder.extractFromView(convertView);
				
				convertView.setTag(uiComponentsHolder);
			}

			uiComponentsHolder.renderView(socialNetwork);
			
			return convertView;
		}
	}
	
	
	private class SocialServiceRenderer
	{
		private ImageView icon;

		private final void extractFromView(View convertView)
		{
			icon = (ImageView) convertView.findViewById(R.id.ServiceIcon);
		}
		

		private void renderView(SocialService socialService)
		{
			// Each cell shows the service's add-service icon.
			icon.setImageBitmap(socialService.getAddServiceSelectedIcon());
		}

	}
}

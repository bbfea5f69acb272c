/*
 * Resolves the services named in the hosting intent's SERVICE_KEY array, with the first one
 * becoming service. An empty array finishes the activity. An unresolvable first key restarts
 * through the splash screen, passing along the original intent. Otherwise subclasses continue in
 * onFragmentReady.
 */
package com.syvatro.mypermissions.core;

import android.content.Intent;
import android.view.View;

import com.syvatro.mypermissions.managers.socialService.SocialService;

public abstract class ServiceBasedFragment extends MyPermissionsFragment{
	public static final String SOCIAL_APP_ID = "SOCIAL_APP_ID";

	protected SocialService service;
	protected SocialService[] services;

	public ServiceBasedFragment(int layoutId) {
		super(layoutId);
	}

	@Override
	protected void onPostCreated(View view) {
		String[] serviceKey = getActivity().getIntent().getStringArrayExtra(ServiceBasedActivity.SERVICE_KEY);

		if(serviceKey.length != 0) {
			services = new SocialService[serviceKey.length];

			for (int i = 0; i < serviceKey.length; i++) {
				// Only the first entry is checked for null below; later entries are kept as
				// resolved.
				services[i] =  servicesManager.getService(serviceKey[i]);
			}
			if(services.length > 0) {
				service = services[0];
			}
			if(service == null) {
				Intent splashScreenIntent = MyPermissionsApplication.composeSplashScreenIntent();
				// The splash screen receives the whole original intent so it can relaunch this
				// screen afterwards.
				splashScreenIntent.putExtra("DELEGATION_INTENT", getActivity().getIntent()); // hand the original intent to the splash screen
				getActivity().startActivity(splashScreenIntent);
				finishActivity();
				return;
			}

			onFragmentReady(view);
		} else {
			finishActivity();
		}
	}

	protected abstract void onFragmentReady(View view);

}

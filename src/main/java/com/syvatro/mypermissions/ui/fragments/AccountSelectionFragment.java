/*
 * Lets an anonymously signed-in user pick one of the device's Google account emails to sign up
 * with. Every resume and view creation re-checks the anonymous sign-in flag and finishes the
 * activity once the flag is cleared. The list is filled once in onViewCreated from UtilsManager.
 * Tapping an email opens the sign-up screen with that email, the signup link opens the tour
 * sign-up flow, and skip just finishes.
 */
package com.syvatro.mypermissions.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatro.core.managers.UtilsManager;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;

public final class AccountSelectionFragment extends MyPermissionsFragment {

	private FontableTextView redirectToSignupButton;
	private FontableTextView skipButton;
	private ListView accountsListView;
	private AccountsAdapter accountsAdapter;
	
	public AccountSelectionFragment() {
		super(R.layout.fragment_layout__select_an_account);
	}

	@Override
	public void onResume() {
		// This check runs on every resume, not only at creation, because the sign-in state can
		// change while the sign-up screens opened from here are in front.
		checkForCLoseActivity();
		super.onResume();
	}
	
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		
		checkForCLoseActivity();
		
		redirectToSignupButton = (FontableTextView) view.findViewById(R.id.RedirectToSignUp);
		skipButton = (FontableTextView) view.findViewById(R.id.SkipButton);
		accountsListView = (ListView) view.findViewById(R.id.AccountsList);
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishActivity();
				
			}
		});
		
		redirectToSignupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MyPermissionsApplication.openTourSignUpActivity();
			}
		});
		
		// The text view resource id 0 is never used to find a TextView, because getView below is
		// overridden and inflates its own row.
		accountsAdapter = new AccountsAdapter(getActivity(), R.layout.list_node__account, 0);
		
		// The account type com.google limits the list to Google accounts. An empty array leaves
		// the list empty, so only the skip and signup buttons act.
		String[] emails = getManager(UtilsManager.class).getEmails("com.google", true);
		
		for (String email : emails) {
			accountsAdapter.add(email);
		}
		
		accountsListView.setAdapter(accountsAdapter);
		accountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MyPermissionsApplication.openV3_SignUpScreen(accountsAdapter.getItem(position));

			}
		});
	}
	
	protected void checkForCLoseActivity() {
		
		if (!preferencesManager.isAnonymouseSignIn()) {
			finishActivity();
		}
	}
	
	// ~~~~~~~~~~~~~~~~ Helper classes ~~~~~~~~~~~~~~~~ //
	
	private class AccountRenderer {
		
		private TextView emailField;
		
		/**
		 * Must run before renderView, which writes to the field cached here.
		 */
		private final void extractFromView(View view) {			

			emailField = (TextView) view.findViewById(R.id.AccountEmail);
		}
		
		private void renderView(String email) {
			emailField.setText(email);
		}
	}
	
	private class AccountsAdapter extends ArrayAdapter<String> {

		public AccountsAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			String email = getItem(position);
			
			View rowLayout;
			AccountRenderer uiComponentsHolder;
			// A recycled row is reused only when it carries the holder set below. Otherwise a new
			// row is inflated, and its TextView is looked up once and cached in the tag.
			if (view != null && view.getTag() != null) {
				
				rowLayout = view;					
				uiComponentsHolder = (AccountRenderer) rowLayout.getTag();
				
			}
			else {
				rowLayout = getActivity().getLayoutInflater().inflate(R.layout.list_node__account, null);
				uiComponentsHolder = new AccountRenderer();
				uiComponentsHolder.extractFromView(rowLayout);
				rowLayout.setTag(uiComponentsHolder);
			}
			
			uiComponentsHolder.renderView(email);
	
			return rowLayout;
		}
	}
}

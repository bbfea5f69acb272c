/*
 * Gives the user a personal share link for the current service. It shows the link from
 * preferences, or fetches a share id from the server when none is stored, and lets a tap on the
 * link retry the fetch. The share button marks the service as Shared, opens the share menu and
 * queues a move to the thanks screen. The monetization link opens the monetization screen for the
 * same service.
 */
package com.syvatro.mypermissions.ui.fragments.tour;

import android.view.View;
import android.widget.TextView;

import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.ServiceBasedFragment;
import com.syvatro.mypermissions.managers.feedback.FeedbackManager;
import com.syvatro.mypermissions.managers.HttpManager;
import com.syvatro.mypermissions.managers.httpManager.ServerResponseListener;
import com.syvatro.mypermissions.managers.serverApi.UserManager;
import com.syvatro.mypermissions.managers.socialService.ServiceState;

public final class TourShareFragment extends ServiceBasedFragment
{

	/**
	 * Set while a share-id request is in flight, so repeated taps do not start overlapping
	 * requests; the failure path clears it so the user can retry.
	 */
	private boolean isBusy = false;

	private TextView shareTitle;
	private TextView shareLink;
	private TextView shareButton;

	private View monetizationLink;

	protected String shareUrl;

	public TourShareFragment()
	{
		super(R.layout.fragment_tour__sharing_layout);
	}

	// ------------------------------------------------------------------------
	// Live Cycle Implementation:
	// ------------------------------------------------------------------------
	@Override
	protected void onFragmentReady(final View view)
	{
		// Read Views

		shareTitle = (TextView) view.findViewById(R.id.ShareTitle);

		shareLink = (TextView) view.findViewById(R.id.LinkTextView);
		
		shareButton = (TextView) view.findViewById(R.id.ShareLinkButton);

		

		// Init Views
		
		String text = getString(R.string.TourShare__Title, service.getDisplayName());
		
		shareTitle.setText(text);
		
		// Called once here so the link text is filled as soon as the view is ready.
		getLink();

		monetizationLink = view.findViewById(R.id.SeeOurIntroductoryButton);
		monetizationLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				MyPermissionsApplication.openMonetizationActivity(service);
				finishActivity();
			}
		});

		// Retry fetching the share link when it is still missing
		shareLink.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// A tap retries only when no URL is stored; once a URL exists, taps do nothing.
				if (preferencesManager.getShareUrl() == null)
				{
					getLink();
				}
			}
		});

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			// Per-listener flag that lets the share sequence run once, even if the button is
			// tapped again before the screen closes.
			private boolean shared;

			@Override
			public void onClick(View v)
			{
				if (!shared)
				{
					shared = true;
					servicesManager.setServiceState(service, ServiceState.Shared);

					application.getManager(FeedbackManager.class).openShareMenu();
					// The move to the thanks screen is handed to postActivityAction instead of
					// being run straight away, after the share menu has been opened.
					application.postActivityAction(new ActivityStackAction()
					{
						@Override
						public void execute(final BaseActivity activity)
						{
							MyPermissionsApplication.openTourThanksForSharing(service);
							finishActivity();
						}
					});
				}
			}
		});
	}

	private void getLink()
	{
		if (!isBusy)
		{
			if (preferencesManager.getShareUrl() != null)
			{
				shareLink.setText(preferencesManager.getShareUrl());
			}
			else
			{
				isBusy = true;
				application.getManager(UserManager.class).getShareId(new ServerResponseListener()
				{
					@Override
					public void onOperationFailed(final HttpManager.HttpRequest request, final Exception exception)
					{
						getUI_Handler().post(new Runnable()
						{
							public void run()
							{
								isBusy = false;
								// On failure the link view shows a prompt, and tapping it calls
								// getLink again.
								shareLink.setText(R.string.TourShare__ClickToReply);
							}
						});
					}

					@Override
					protected void processServerResponseOk(final GeneralResponseBean generalResponse)
					{
						getUI_Handler().post(new Runnable()
						{
							public void run()
							{
								// Shows whatever URL preferences now holds; the response bean
								// itself is not read here.
								shareLink.setText(preferencesManager.getShareUrl());
							}
						});
					}
				});
			}
		}
	}

}

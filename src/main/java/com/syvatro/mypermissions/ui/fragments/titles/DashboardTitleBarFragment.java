/*
 * Dashboard title bar. It shows a title taken from the intent, preferring a string resource id
 * over a literal string. Its rescan button runs the scheduled scan task and spins until the task
 * scheduler reports that a RunScansTask has ended or been cancelled. The scheduler listener is
 * registered only between onResume and onPause. The host sets the filter and menu handlers and the
 * filter icon.
 */
package com.syvatro.mypermissions.ui.fragments.titles;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.mypermissions.managers.scheduledTasks.RunScansTask;
import com.syvatro.mypermissions.managers.scheduledTasks.TaskSchedulerManager;
import com.syvatro.mypermissions.managers.socialService.SocialService;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;

public final class DashboardTitleBarFragment extends MyPermissionsFragment implements TaskSchedulerManager.ITaskEventListener {

	/**
	 * These values are the same as TitleBackFragment's keys, so an intent built for either
	 * fragment is read by both.
	 */
	public static final String ExtraKey_TitleId = "TitleBackFragment INT";
	public static final String ExtraKey_TitleString = "TitleBackFragment STRING";

	public DashboardTitleBarFragment()
	{
		super(R.layout.fragment_layout__dashboard_title_bar);
	}

	private View toPreviousScreenLayout;
	private FontableTextView serviceNameLabel;
	private ImageView rescanButton;
	private View filterButton;
	private ImageView filterServiceIcon; 
	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);
		toPreviousScreenLayout = view.findViewById(R.id.ToPreviousScreenButton);
		serviceNameLabel = (FontableTextView) view.findViewById(R.id.ServiceNameTextView);
		rescanButton = (ImageView) view.findViewById(R.id.RescanButton);
		rescanButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {  
				startScan("DashboardBar");
			}
		});
		
		filterButton = view.findViewById(R.id.FilterByServiceMenuButton);
		filterServiceIcon = (ImageView) view.findViewById(R.id.FilteredServiceIcon); 
		
		String serviceName = null;
		
		// -1 means the id extra is absent, and only then is the string extra read; if neither is
		// set, the layout's default label is kept.
		int titleId = getActivity().getIntent().getIntExtra(ExtraKey_TitleId, -1);
		if (titleId != -1) {
			serviceName = getString(titleId);
		} else { 
			serviceName = getActivity().getIntent().getStringExtra(ExtraKey_TitleString);
		}
		
		if (serviceName != null) {
			serviceNameLabel.setText(serviceName);
		}
	}  

	/**
	 * Set false when a scan starts and true by onTaskEnded. It is checked on each animation
	 * repeat, so the spin stops at the end of a full turn rather than mid-rotation.
	 */
	private boolean stopSpinning;
	public void startScan(String source)
	{
		stopSpinning=false;
		// The button passes "DashboardBar", which gives the path "/DashboardBar/Rescan".
		sendView("/"+source+"/Rescan");
		application.getManager(TaskSchedulerManager.class).executeTask(RunScansTask.getScheduledTask());
		
		AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(application, R.animator.rotate_around_center);
		// The listener is attached to the set's first child animation, whose repeat events drive
		// the stop check.
		AnimationListenerImpl listener = new AnimationListenerImpl() {
			@Override
			public void onAnimationRepeat(Animation animation) {
				if (stopSpinning) {
					rescanButton.clearAnimation();
				}
			}
		};
		((Animation) animation.getAnimations().get(0)).setAnimationListener(listener);
		rescanButton.setAnimation(animation);
		rescanButton.startAnimation(animation);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so task events reach this fragment only while it is
		// resumed.
		application.getManager(TaskSchedulerManager.class).addListener(this);
	}

	@Override
	public void onPause() {
		application.getManager(TaskSchedulerManager.class).removeListener(this); 
		super.onPause();
	} 
	
	public final void setFilterClickListener(View.OnClickListener onClickListener) {
		filterButton.setOnClickListener(onClickListener);
	}

	public final void setFilterServiceIcon(SocialService view) {
		// A null service clears the icon.
		filterServiceIcon.setImageBitmap(view == null ? null : view.getAddServiceSelectedIcon());
	} 
	
	
	public final void setMenuClickListener(View.OnTouchListener onTouchListener) {
		toPreviousScreenLayout.setOnTouchListener(onTouchListener);
	}
	
	@Override
	public void onTaskCanceled(TaskSchedulerManager.BaseTask task) {
		// A cancelled scan stops the spinner just as a finished one does.
		onTaskEnded(task);
	}

	@Override
	public void onTaskEnded(TaskSchedulerManager.BaseTask task) {
		// Events from other task types are ignored.
		if (task instanceof RunScansTask) {
			stopSpinning = true;
		}
	} 
}

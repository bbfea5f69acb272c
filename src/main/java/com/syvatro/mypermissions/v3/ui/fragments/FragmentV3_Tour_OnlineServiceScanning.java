/*
 * Shows a timed, randomized progress bar while a service scan runs, then opens the dashboard.
 * onFragmentReady fills in the label and icon and calls startProgressBar, which builds a
 * ProgressRandomLogic and polls it every 20 ms through a shared Handler. When the bar reaches 100
 * and ScriptExecutionManager still reports the scan as running, a new, shorter pass starts;
 * otherwise the dashboard opens and the activity finishes. onDestroyView removes the pending
 * callbacks so the poll loop stops with the view.
 */
package com.syvatro.mypermissions.v3.ui.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvatro.core.BaseManager;
import com.syvatro.core.consts.Environments;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.ServiceBasedFragment;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptExecutionManager;

import java.util.Locale;

public final class FragmentV3_Tour_OnlineServiceScanning extends ServiceBasedFragment
{	
	private static final int	ProgressBarMaxValue	= 100;
	/**
	 * Bounds in ms for the random total length of one pass, before division by the divider.
	 */
	private static final int MinScanDuration = 4000;
	private static final int MaxScanDuration = 7000;

	private ProgressBar scanProgressBar;
	private TextView scanningTextView;
	private ImageView serviceIcon;
	private ProgressRandomLogic progressLogic;
	private Handler handler;


	public FragmentV3_Tour_OnlineServiceScanning()
	{
		super(R.layout.v3_fragment_layout__tour_online_service_scanning);
	}


	@Override
	protected void onFragmentReady(View view)
	{
		// Hide the activity background.
		activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		scanProgressBar	= (ProgressBar) view.findViewById(R.id.ScanningProgressBar);
		scanProgressBar.setMax(ProgressBarMaxValue);
		scanProgressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.scan_progress_bar_color));

		scanningTextView = (TextView) view.findViewById(R.id.ScanningTextView);
		scanningTextView.setText(application.getString(R.string.OnlineScanning__ScanningLabel, service.getDisplayName().toUpperCase(Locale.US)));

		serviceIcon = (ImageView) view.findViewById(R.id.SocialServiceIcon);
		serviceIcon.setImageBitmap(service.getBigIcon());
			
		handler = new Handler(); 

		logInfo("Scan Fragment started");
		startProgressBar(1);
	}


	private void startProgressBar(final float divider)
	{
		// The Custom environment uses the fixed range MinScanDuration to MinScanDuration+1 and
		// ignores divider.
		if (application.getBL_Manager().getEnvironment() == Environments.Custom)
		{
			progressLogic = new ProgressRandomLogic(MinScanDuration, MinScanDuration+1, 8, 12);
		}
		else
		{
			// divider shortens each pass. With divider 1.3 the range becomes 3076 to 5384 ms.
			progressLogic = new ProgressRandomLogic((int)(MinScanDuration/divider), (int)(MaxScanDuration/divider), 8, 12);
		}
			
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				int progress = progressLogic.progress();
				scanProgressBar.setProgress(progress);
				if (progress==ProgressBarMaxValue)
				{
					if (application.getManager(ScriptExecutionManager.class).isScanning(service))
					{
						// Repeats raise the divider as 1, 1.3, 1.69, 2.197 and so on. The seventh
						// step, about 6.27, exceeds 5.0 and resets it to 1. The negated
						// comparisons also send NaN back to 1.
						float newTimeMultiplier = divider*1.3f;
						if (!(newTimeMultiplier > 0f)) newTimeMultiplier = 1.0f;
						if (!(newTimeMultiplier<=5.0f)) newTimeMultiplier = 1.0f;
						
						startProgressBar(newTimeMultiplier);
					}
					else
					{
						MyPermissionsApplication.openV3_DashboardScreen(true);
						finishActivity();
					}
				}
				else
				{
					// Polls again in 20 ms until the bar is full. Progress comes from wall-clock
					// time, so delayed ticks do not slow the bar.
					handler.postDelayed(this, 20);
				}


			}
		}, 20);

	}


	@Override
	public void onDestroyView()
	{
		if (handler != null)
		{
			// A null token removes every pending callback and message, which ends the 20 ms poll
			// loop once the view is gone.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroyView();
	}


	@Override
	public boolean onBackPressed()
	{
		// Back is consumed, and a toast asks the user to wait.
		toastLong(R.string.Toast__WaitForScanToComplete);
		return true;
	}



	/**
	 * Splits a random total duration into a random number of segments of random lengths. Each
	 * segment covers an equal share of the bar, so the bar's speed changes from segment to
	 * segment.
	 */
	private static class ProgressRandomLogic
	{
		private final int[] intervalMillis;
		private final int totalInterval;
		private final int segmentsCount;
		private final float segmentProgress;
		private long startedAt;
		private int currentSegment = 0;


		public ProgressRandomLogic(int minInterval, int maxInterval, int minSegments, int maxSegments)
		{
			// Both the total and the segment count are the minimum offset by a random draw based
			// on the width of the range.
			totalInterval = BaseManager.RandomUtils.nextInt(maxInterval-minInterval) + minInterval;
			segmentsCount = BaseManager.RandomUtils.nextInt(maxSegments-minSegments)+minSegments;

			float[] intervalsFactor = new float[segmentsCount+1];
			// Index 0 stays 0 as the start time. Entries 1 to segmentsCount become cumulative end
			// times.
			intervalMillis = new int[segmentsCount+1];

			float sum=0;
			for (int i=1; i<intervalMillis.length; i++)
			{
				// Raw random weights, which are normalized by their sum below so that together
				// they share totalInterval.
				intervalMillis[i] = BaseManager.RandomUtils.nextInt(200) + 20;
				sum+=intervalMillis[i];
			}

			for (int i=1; i<intervalsFactor.length; i++)
			{
				intervalsFactor[i] = intervalMillis[i]/sum;
			}

			// Each segment covers an equal share of the bar; with 10 segments that is 10 per
			// segment.
			segmentProgress = ProgressBarMaxValue/(float)segmentsCount;

			for (int i=1; i<intervalMillis.length; i++)
			{
				// The prefix sum turns weights into end times. For example, factors 0.25 and 0.75
				// of 4000 give 1000, then 4000.
				intervalMillis[i] = (int)(intervalsFactor[i]*totalInterval)+intervalMillis[i-1];
			}

			// Truncation to int can leave the last end short of totalInterval, so pinning it makes
			// the final segment end exactly there.
			intervalMillis[intervalMillis.length-1] = totalInterval;

			startedAt = System.currentTimeMillis();
		}

		private int progress()
		{
			float elapsedTime = System.currentTimeMillis() - startedAt;

			// Advances at most one segment per call, starting from currentSegment. The first call
			// moves from 0 to 1 because elapsed time is past end 0.
			for (int i=currentSegment; i<intervalMillis.length; i++)
			{
				if (elapsedTime > intervalMillis[i])
				{
					currentSegment = i+1;
					break;
				}
			}

			// Once past the last end time, the bar is full.
			if (currentSegment==intervalMillis.length)
			{
				return ProgressBarMaxValue;
			}

			int segmentInterval = intervalMillis[currentSegment] - intervalMillis[currentSegment-1];
			// Completed segments plus the fraction of the current one. For example, 150 ms into a
			// 300 ms third segment gives 2.5, which is 25 with 10 segments.
			float segmentPercent = (currentSegment - 1 + ((elapsedTime - intervalMillis[currentSegment-1]) / segmentInterval));
			float currentProgress = segmentPercent * segmentProgress;

			return (int) (currentProgress);
		}
	}
}

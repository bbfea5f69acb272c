/*
 * Shows a dialog that revokes a batch of selected apps and tracks the run with a progress bar, a
 * countdown and a grid of app icons. setApps builds a MultiActionQueue. On first resume the queue
 * fills the grid, sets a parallel limit and starts a worker thread whose executeAction posts each
 * revoke to the UI handler. Results come back through onRevokeCompleted, which updates counters
 * under the queue's lock, re-estimates the time left, marks the app's grid cell as revoked or
 * failed and wakes the waiting worker. When every app has reported, or the user cancels,
 * onProcessCompleted sends analytics and either keeps a summary on screen or dismisses the dialog.
 */
package com.syvatro.mypermissions.v3.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.syvatro.mypermissions.core.BaseDialogFragment;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.core.MyPermissionsBaseActivity;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.mypermissions.interfaces.OnUserCanceledListener;
import com.syvatro.mypermissions.interfaces.RandomSupport;
import com.syvatro.mypermissions.managers.MyPreferencesManager;
import com.syvatro.mypermissions.managers.analytics.AnalyticsManager;
import com.syvatro.mypermissions.managers.feedback.FeedbackManager;
import com.syvatro.mypermissions.managers.notifications.MultiRevokeFlowCompletedNotification;
import com.syvatro.mypermissions.managers.notifications.MyNotificationManager;
import com.syvatro.mypermissions.managers.socialService.SocialAppBean;
import com.syvatro.mypermissions.managers.socialService.SocialNetworksManager;
import com.syvatro.mypermissions.v4.customViews.FontableTextView;
import com.syvatro.core.utils.Queue;
import com.syvatro.mypermissions.utils.Tools;
import com.syvatro.mypermissions.v3.managers.AndroidAppsManager;
import com.syvatro.mypermissions.v3.managers.SocialAppsCache;
import com.syvatro.mypermissions.v3.ui.fragments.appsManager.FragmentV3_AppsList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

public class DialogFragmentV3_MultiItemProgress extends BaseDialogFragment implements View.OnClickListener, SocialNetworksManager.SocialAppIconListener, RandomSupport {
    /**
     * onAppRevokeCompleted picks from these in turn using executed modulo the array length; with
     * the dialog's executed at 7, index 7 % 5 = 2 selects fade_in_4.
     */
    private static final int[] FadeOutAnimationIds = new int[] { R.animator.fade_in_2, R.animator.fade_in_3, R.animator.fade_in_4, R.animator.fade_in_5, R.animator.fade_in_6, };

    private int titleId;
    private String actionType;
    private FontableTextView bodyMessage;
    /**
     * Keeps renderTimeLeft rescheduling itself; it is set in onViewCreated and cleared in
     * onDismiss, which ends the loop.
     */
    private boolean renderTimestamp;
    private FontableTextView timeLeft;
    private View bodyWrapper;
    private boolean share;
    private ProgressBar progressBar;
    /**
     * Number of selected apps as first set; the share message subtracts failures from it, and a
     * cancel does not shrink it.
     */
    private int totalItems;
    /**
     * Mirror of the queue's completed count, written only by updateProgress.
     */
    private int executed;
    protected FontableTextView titleText;
    protected View title;
    protected FontableTextView stopButton;
    private String serviceKey;
    private GridView appsGrid;
    private SocialAppsAdapter appsAdapter;
    private SocialNetworksManager servicesManager;
    /**
     * Two-way binding between apps and the recycled grid cells currently showing them;
     * updateRenderer keeps both maps in step, so a cell reused for another app stops receiving
     * updates for the old one.
     */
    private HashMap<SocialAppBean, SocialAppNodeRenderer> appToRenderer = new HashMap<SocialAppBean, SocialAppNodeRenderer>();
    private HashMap<SocialAppNodeRenderer, SocialAppBean> rendererToApp = new HashMap<SocialAppNodeRenderer, SocialAppBean>();
    /**
     * Set by onProcessCompleted; the icon animation handlers check it to show the summary once the
     * last result has been drawn.
     */
    private boolean completed;
    /**
     * Installed by populate and cleared by onClick after a user cancel; onProcessCompleted
     * dismisses only while it is null, so a normal finish keeps the summary on screen.
     */
    private OnUserCanceledListener cancelListener;
    private MultiActionQueue multiActionQueue;
    private FragmentV3_AppsList manager;
    /**
     * Native app whose revoke is in progress; while it is set, executeAction holds back further
     * revokes, and onResume checks its result and clears it.
     */
    private SocialAppBean revokingNativeApp;
    ImageView dummyImageView;
    private Vector<SocialAppBean> failedApps = new Vector<SocialAppBean>();
    private boolean inForeground;
    private View backgroundInstructions;
    private boolean hasShownBackroundInstructions;
    /**
     * Absolute time the run is expected to end, set by setTimeLeft; it is zero until the first
     * estimate, so the timer starts in its waiting state.
     */
    private long expectedEndTime;
    /**
     * Redraws the countdown about every 900 ms on the UI handler. Once the estimate has passed, it
     * feeds updateTimeLeftUI a falling counter instead of the remaining time: 0 prints a zero
     * duration, then -1, -2 and -3 print two, three and one dots, and the cycle repeats. The
     * counter is not reset when a new estimate arrives.
     */
    private Runnable renderTimeLeft = new Runnable() {
        int waitingIndex = 0;

        @Override
        public void run() {
            if (renderTimestamp) {
                long timeLeftMs = expectedEndTime - System.currentTimeMillis();
                if (timeLeftMs <= 0) {
                    updateTimeLeftUI(waitingIndex--);
                } else {
                    updateTimeLeftUI(timeLeftMs);
                }
                getUI_Handler().postDelayed(this, 900);
            }
        }
    };
    /**
     * Apps reported revoked, kept without duplicates; read by the summary, the grid cells and
     * analytics.
     */
    private Vector<SocialAppBean> revokedApps = new Vector<SocialAppBean>();

    public void setManager(FragmentV3_AppsList manager) {
        this.manager = manager;
    }

    /**
     * Must be called before the dialog resumes, since onResume, onDismiss, breakOperation and
     * onRevokeCompleted all use the queue it creates.
     */
    public void setApps(String name, SocialAppBean... selectedApps) {
        multiActionQueue = new MultiActionQueue(name, selectedApps);
    }

    public void breakOperation() {
        multiActionQueue.breakOperation();
    }

    /**
     * Entry point for revoke results from outside; the queue does the bookkeeping.
     */
    public void onRevokeCompleted(SocialAppBean app, boolean revoked) {
        multiActionQueue.onRevokeCompleted(app, revoked);
    }

    public DialogFragmentV3_MultiItemProgress() {
        super(null, -1);
    }

    public DialogFragmentV3_MultiItemProgress(MyPermissionsBaseActivity activity, int titleRes) {
        super(activity, R.layout.v3_fragment_dialog__multi_item_process);
        this.titleId = titleRes;
    }

    @Override
    protected void onPostCreate() {
        setStyle(STYLE_NO_FRAME, R.style.AlertDialogStyle);
    }

    @Override
    public void onViewCreated(View view) {
        // Kept uncancelable while revokes run; renderUI_ForOnComplete re-enables it when sharing
        // is offered.
        setCancelable(false);

        servicesManager = application.getManager(SocialNetworksManager.class);
        // Registered here and removed in onDismiss; icons fetched later arrive through
        // onIconReceived.
        servicesManager.addSocialIconListener(this);

        appsAdapter = new SocialAppsAdapter(application);
        // Five blank beans fill one row of the five-column grid before populate appends the
        // selected apps; renderView draws the empty image for any bean whose service key is null.
        appsAdapter.add(new SocialAppBean());
        appsAdapter.add(new SocialAppBean());
        appsAdapter.add(new SocialAppBean());
        appsAdapter.add(new SocialAppBean());
        appsAdapter.add(new SocialAppBean());

        bodyWrapper = view.findViewById(R.id.DialogMessageBodyWrapper);
        bodyMessage = (FontableTextView) view.findViewById(R.id.DialogMessageBody);
        titleText = (FontableTextView) view.findViewById(R.id.Confirmation_TitleText);
        timeLeft = (FontableTextView) view.findViewById(R.id.Timeleft);
        backgroundInstructions = view.findViewById(R.id.BackgroundInstructions);
        title = view.findViewById(R.id.Confirmation_Title);
        stopButton = (FontableTextView) view.findViewById(R.id.Confirmation_StopButton);
        progressBar = (ProgressBar) view.findViewById(R.id.ProgressBar);
        appsGrid = (GridView) view.findViewById(R.id.AppsGrid);
        appsGrid.setHorizontalSpacing(5);
        appsGrid.setVerticalSpacing(5);
        appsGrid.setAdapter(appsAdapter);

        titleText.setText(titleId);
        stopButton.setOnClickListener(this);

        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.revoke_dialog__progress_bar_color));

        // The flag is set right after posting; the runnable reads it only when it runs, and it
        // stops rescheduling once onDismiss clears it.
        getUI_Handler().post(renderTimeLeft);
        renderTimestamp = true;
    }

    /**
     * Records a failure and shows a cracked icon over the app's cell. When the dialog is in the
     * background or the app has no bound cell, nothing is drawn, but if the run is already
     * complete the summary is rendered at once; otherwise the summary waits until the fade-in
     * ends.
     */
    public void onItemFailed(SocialAppBean app) {
        failedApps.add(app);
        if (!inForeground) {
            if (completed) {
                renderUI_ForOnComplete();
            }
            return;
        }
        final ImageView failedAppView = getBrokenImageView(app);
        if (failedAppView == null) {
            if (completed) {
                renderUI_ForOnComplete();
            }
            return;
        }
        failedAppView.setVisibility(View.VISIBLE);
        failedAppView.setImageResource(R.drawable.app_icon_cracked_50x50);
        Animation fadeInAnimation = AnimationUtils.loadAnimation(application, R.animator.fade_in2);
        fadeInAnimation.setAnimationListener(new AnimationListenerImpl() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (completed) {
                    renderUI_ForOnComplete();
                }
            }
        });
        failedAppView.setAnimation(fadeInAnimation);
        failedAppView.startAnimation(fadeInAnimation);
    }

    /**
     * Marks an app as revoked by covering its cell with a translucent white layer, then scrolls
     * the grid to it. The same fallbacks as onItemFailed apply when the dialog is hidden or the
     * app has no bound cell.
     */
    private void onAppRevokeCompleted(final SocialAppBean app) {
        dummyAnimation();

        // The last successful app is already added by the queue before onProcessCompleted, so this
        // check keeps it from being listed twice.
        if (!revokedApps.contains(app)) {
            revokedApps.add(app);
        }
        if (!inForeground) {
            if (completed) {
                renderUI_ForOnComplete();
            }
            return;
        }
        final ImageView failedAppView = getBrokenImageView(app);
        if (failedAppView == null) {
            if (completed) {
                renderUI_ForOnComplete();
            }
            return;
        }
        failedAppView.setImageBitmap(null);
        failedAppView.setBackgroundColor(Color.parseColor("#BBFFFFFF"));
        failedAppView.setVisibility(View.VISIBLE);
        // Uses the dialog's executed before updateProgress raises it: on the third completion
        // executed is still 2, so fade_in_4 runs.
        Animation fadeInAnimation = AnimationUtils.loadAnimation(application, FadeOutAnimationIds[executed % FadeOutAnimationIds.length]);
        fadeInAnimation.setAnimationListener(new AnimationListenerImpl() {

            @Override
            public void onAnimationEnd(Animation animation) {
                appsGrid.smoothScrollToPosition(appsAdapter.getPosition(app));
                if (completed) {
                    renderUI_ForOnComplete();
                }
            }
        });
        failedAppView.setAnimation(fadeInAnimation);
        failedAppView.startAnimation(fadeInAnimation);
    }

    /**
     * Builds serviceKey/appId/appName; String.valueOf turns a null service key into the text null.
     */
    protected String getAppAnalyticsString(SocialAppBean app) {
        return new StringBuilder(String.valueOf(app.getServiceKey())).append("/").append(app.getAppId()).append("/").append(app.getAppName()).toString();
    }

    /**
     * Runs a fade-out once on an ImageView that is never attached to the layout; later calls do
     * nothing because the view is kept.
     */
    private void dummyAnimation() {
        if (dummyImageView == null) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(application, R.animator.fade_out1);
            dummyImageView = new ImageView(application);
            dummyImageView.setAnimation(fadeOutAnimation);
            dummyImageView.startAnimation(fadeOutAnimation);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        multiActionQueue.clear();
        renderTimestamp = false;
        servicesManager.removeSocialIconListener(this);
        appsAdapter.clear();
        appToRenderer.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Confirmation_StopButton:
                if (backgroundInstructions.getVisibility() != View.GONE) {
                    stopButton.setText(R.string.Text__Cancel);
                    // Made invisible now and removed from the layout on a later pass of the UI
                    // handler.
                    backgroundInstructions.setVisibility(View.INVISIBLE);
                    getUI_Handler().post(new Runnable() {

                        @Override
                        public void run() {
                            backgroundInstructions.setVisibility(View.GONE);

                        }
                    });
                    break;
                }
                if (share) {
                    // Counts every selected app that did not fail, so 8 apps with 2 failures share
                    // a count of 6 with the plural label.
                    int revokeCount = totalItems - failedApps.size();
                    String title = getString(R.string.Share__Title);
                    String url = application.getManager(MyPreferencesManager.class).getShareUrl();
                    String appsLabel = application.getString(revokeCount > 1 ? R.string.apps_plural : R.string.apps_single).toLowerCase();
                    String body = getString(R.string.Share__RevokeMessage, revokeCount, appsLabel, url);
                    application.getManager(FeedbackManager.class).openShareMenu(title, body);
                }
                if (completed) {
                    dismiss();
                } else {
                    if (cancelListener != null) {
                        // Order matters: when nothing is in flight, the listener posts
                        // onProcessCompleted, which runs after the field below is cleared and
                        // therefore dismisses the dialog.
                        renderUI_ForOnCancel();
                        cancelListener.onUserCanceled();
                        cancelListener = null;
                    }
                }
                break;
        }

    }

    @Override
    public void onIconReceived(final SocialAppBean bean) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ImageView imageView = getAppImageView(bean);
                if (imageView != null) {
                    imageView.setImageBitmap(bean.getAppIcon());
                }
            }
        });
    }

    /**
     * Shrinks only the progress bar's maximum after a cancel; totalItems keeps the original count
     * for the share message.
     */
    public void updateTotalAppsCountOnCancel(int total) {
        progressBar.setMax(total);
    }

    public void setTotalAppsCount(int total) {
        totalItems = total;
        progressBar.setMax(total);
        // Five columns, matching the five placeholder beans added in onViewCreated.
        int columnNum = 5;
        appsGrid.setNumColumns(columnNum);
    }

    public void updateProgress(int currentProgress) {
        // Also feeds the animation choice in onAppRevokeCompleted.
        executed = currentProgress;
        progressBar.setProgress(currentProgress);
    }

    public void setApplication(MyPermissionsApplication application) {
        this.application = application;
    }

    @Override
    public void onPause() {
        super.onPause();
        inForeground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
        if (revokingNativeApp != null) {
            multiActionQueue.checkNativeAppRevokeState(revokingNativeApp);
            revokingNativeApp = null;
        }
        if (!multiActionQueue.isActive()) {
            multiActionQueue.populate();
        }
    }

    /**
     * Runs once the last result arrives, or when a cancel finds nothing in flight. Analytics are
     * sent only when at least one app was revoked, tagged with actionType and the serviceKey
     * category. While the cancel listener is still set, the dialog stays open to show the summary;
     * after a user cancel it is dismissed allowing state loss.
     */
    public final void onProcessCompleted() {
        completed = true;
        application.getManager(SocialAppsCache.class).refreshAppsCache();
        SocialAppBean[] array = revokedApps.toArray(new SocialAppBean[revokedApps.size()]);
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("category", serviceKey);
        
        if (array.length > 0) {
            application.getManager(AnalyticsManager.class).sendAppAnalytics_EventWithMore(actionType, values, array);
        }

        if (cancelListener == null) {
            dismissAllowingStateLoss();
        }
    }

    public void setOnUserCancelListener(OnUserCanceledListener onUserCanceledListener) {
        this.cancelListener = onUserCanceledListener;
    }

    public void invalidateGrid() {
        appsGrid.invalidate();
    }

    /**
     * Worker queue that runs revokes on its own thread with a bounded number in flight. The worker
     * and the completion path share counters and coordinate with wait and notify on this queue's
     * monitor.
     */
    private class MultiActionQueue extends Queue<SocialAppBean> {
        /**
         * Non-native apps still to finish; after a cancel it becomes executed plus running.
         */
        private int totalAppCount;
        private boolean active;
        /**
         * Completed revokes counted by the queue, separate from the dialog's field of the same
         * name.
         */
        private int executed;
        /**
         * Parallel limit; zero means cancelled, which makes executeAction park every remaining
         * app.
         */
        protected int maxRunning;
        private long started;
        private volatile int running = 0;
        /**
         * Native apps to finish; a cancel sets it to zero, so only the revokes already in flight
         * are awaited.
         */
        private int nativeAppCount;
        /**
         * Consecutive native failures; a native success resets it, and five in a row cancel the
         * run.
         */
        private int notRevokedNativeAppsCount;
        private final SocialAppBean[] apps;
        private final String tabName;

        private MultiActionQueue(String name, SocialAppBean... selectedApps) {
            this.tabName = name;
            this.apps = selectedApps;
        }

        @Override
        protected void onExecutionError(SocialAppBean item, Exception e) {
            DialogFragmentV3_MultiItemProgress.this.logError("Error executing script", e);
        }

        /**
         * Cancels at most once, guarded by maxRunning. Completion later requires executed ==
         * totalAppCount + nativeAppCount, and each result moves one app from running to executed,
         * so the sum stays at the new total and the run ends when the last in-flight revoke
         * reports. For example, 5 done and 2 running give a new total of 7.
         */
        protected void breakOperation() {
            synchronized (this) {
                if (maxRunning != 0) {
                    maxRunning = 0;
                    nativeAppCount = 0;
                    totalAppCount = executed + running;
                    updateTotalAppsCountOnCancel(totalAppCount);
                }
            }

        }

        /**
         * Starts the run: installs the cancel listener, sizes the grid and progress bar, counts
         * native and other apps, queues each app and launches the worker thread.
         */
        public void populate() {
            active = true;
            executed = 0;
            setOnUserCancelListener(new OnUserCanceledListener() {

                @Override
                public void onUserCanceled() {
                    breakOperation();
                    synchronized (MultiActionQueue.this) {
                        // With nothing in flight no completion will arrive, so the run ends here.
                        if (running == 0) {
                            kill();
                            // Wakes a worker parked in executeAction's wait.
                            MultiActionQueue.this.notify();
                            getUI_Handler().post(new Runnable() {

                                @Override
                                public void run() {
                                    onProcessCompleted();
                                }
                            });
                        }
                    }
                }
            });
            setTotalAppsCount(apps.length);

            // number of revokes allowed to run in parallel
            maxRunning = (int) Math.sqrt((apps.length * 2));

            // Square root of twice the app count: 8 apps allow 4 at once, 50 allow 10 and 1 app
            // allows 1; an empty selection gives 0, which is raised to 1 here.
            if (maxRunning < 1) {
                maxRunning = 1;
            }

            ArrayList<SocialAppBean> toRandomize = new ArrayList<SocialAppBean>();
            toRandomize.addAll(Arrays.asList(apps));
            // Filled under the queue's lock, which the cancel path also takes.
            synchronized (MultiActionQueue.this) {
                for (int i = 0; i < apps.length; i++) {
                    if (!apps[i].isNative()) {
                        totalAppCount++;
                    } else {
                        nativeAppCount++;
                    }
                    appsAdapter.add(apps[i]);
                    addItem(apps[i]);
                }
                invalidateGrid();
            }
            // The queue itself is the thread's Runnable.
            new Thread(this, "Multi Revoke Thread").start();
        }

        @Override
        protected void executeAction(final SocialAppBean app) throws Exception {
            synchronized (this) {
                if (running >= maxRunning || revokingNativeApp != null) {
                    addFirst(app);
                    wait();
                    Thread.sleep(200);
                    return;
                }
                // The clock for time estimates starts with the first revoke actually launched.
                if (executed == 0 && running == 0) {
                    started = System.currentTimeMillis();
                }
                running++;
                if (app.isNative()) {
                    revokingNativeApp = app;
                }
            }
            getUI_Handler().post(new Runnable() {

                @Override
                public void run() {
                    // The revoke is started through the list fragment, and the app is deselected
                    // there.
                    manager.revokeApplication("MultiSelect", app, false);
                    manager.selectApp(app, false);
                }
            });
        }

        /**
         * Bookkeeping for one result, done under the queue's lock so the counters stay consistent
         * with executeAction. It re-estimates the time left, tracks native failures, finishes the
         * run when all apps have reported, updates the app's cell, logs a view and wakes the
         * worker.
         */
        private void onRevokeCompleted(SocialAppBean app, boolean revoked) {
            synchronized (this) {
                running--;
                executed++;

                // Skips some early estimates. With maxRunning 4 the test is executed > 2 or
                // (executed % 4) / 2 == 0, so executed 1 estimates, 2 does not, and from 3 on
                // every result does.
                if (executed > (maxRunning / 2) || ((executed % maxRunning) / 2) == 0) {
                    calculateTimeLeft(running, executed, started);
                }
                if (app.isNative()) {
                    if (!revoked) {
                        notRevokedNativeAppsCount++;
                    } else {
                        notRevokedNativeAppsCount = 0;
                    }
                }
                // Five native failures in a row cancel the rest of the run.
                if (notRevokedNativeAppsCount == 5) {
                    breakOperation();
                }

                if (executed == totalAppCount + nativeAppCount) {
                    if (revoked) {
                        // The final successful app is added here so that the analytics sent by
                        // onProcessCompleted include it.
                        revokedApps.add(app);
                    }
                    // Called before onItemFailed or onAppRevokeCompleted below, so those see
                    // completed set and render the summary.
                    onProcessCompleted();
                    kill();
                }

                if (!revoked) {
                    onItemFailed(app);
                } else {
                    onAppRevokeCompleted(app);
                }

                sendView(new StringBuilder("/MultiSelect/Revoke/").append(revoked ? "Success" : "Failed").append("/").append(getAppAnalyticsString(app)).toString());

                updateProgress(executed);
                // Wakes the worker waiting in executeAction so it can try the next app.
                notify();
            }
        }

        /**
         * Estimates the remaining time from the elapsed time per completed revoke, counting each
         * running one as a third done; leftovers use totalAppCount, which excludes native apps.
         * Example: 30 s elapsed, 6 executed, 3 running and totalAppCount 20 give 30000 / 6.99 ≈
         * 4292 ms per revoke, 11 × 4292 ≈ 47210 ms for the rest, plus 3 × 4292 / 1.5 ≈ 8584 ms, so
         * about 55.8 s.
         */
        private void calculateTimeLeft(int running, int executed, long started) {
            long now = System.currentTimeMillis();
            float runningDuration = (int) (now - started);
            float singleRevokeDuration = runningDuration / (executed + running * 0.33f);

            int leftovers = (totalAppCount - executed - running);
            int timeLeft = (int) ((leftovers * singleRevokeDuration) + (running * singleRevokeDuration) / 1.5);

            setTimeLeft(timeLeft);

        }

        public void checkNativeAppRevokeState(final SocialAppBean app) {
            // Asks AndroidAppsManager whether the app is gone and reports that as an ordinary
            // completion.
            onRevokeCompleted(app, application.getManager(AndroidAppsManager.class).checkAppRevoked(app));
        }

        public boolean isActive() {
            return active;
        }
    }

    /**
     * Summary used when failures are at least as many as revokes.
     */
    protected void renderUI_ForOnFailed() {
        titleText.setText(R.string.RevokeDialog__ErrorTitle);
        bodyMessage.setText(R.string.RevokeDialog__ProcessFailedCompletelyBody);
        stopButton.setText(R.string.Text__Close);
    }

    /**
     * Shown right after a cancel tap; the button reads Canceling until completion dismisses the
     * dialog.
     */
    protected void renderUI_ForOnCancel() {
        backgroundInstructions.setVisibility(View.GONE);
        appsGrid.setVisibility(View.INVISIBLE);
        bodyWrapper.setVisibility(View.VISIBLE);
        bodyMessage.setText(R.string.RevokeDialog__ProcessCanceledBody);
        stopButton.setText(R.string.Text__Canceling);
    }

    /**
     * Builds the final summary. It can run more than once, since each late result handler calls it
     * once completed is set.
     */
    protected void renderUI_ForOnComplete() {
        backgroundInstructions.setVisibility(View.GONE);
        timeLeft.setVisibility(View.INVISIBLE);
        appsGrid.setVisibility(View.INVISIBLE);
        bodyWrapper.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        int revokeCount = revokedApps.size();
        int failedCount = failedApps.size();
        // Failures at least equal to successes, including zero of each, count as a failed run: 3
        // revoked and 3 failed show the error title.
        if (failedCount >= revokeCount) {
            renderUI_ForOnFailed();
            return;
        }
        titleText.setText(R.string.RevokeDialog__Title__FeelSafer);

        if (revokeCount >= 1) {
            stopButton.setText(R.string.Text__Share);
            stopButton.setBackgroundColor(getResources().getColor(R.color.V3_LightGreen));
            // Only now can the dialog be cancelled by back or an outside tap, and the next button
            // tap opens the share menu before closing.
            setCancelable(true);
            share = true;
        } else {
            stopButton.setText(R.string.Text__Close);
        }

        String appsLabel = application.getString(revokeCount > 1 ? R.string.apps_plural : R.string.apps_single).toLowerCase();
        String text;
        if (failedCount > 0) {
            text = application.getString(R.string.RevokeDialog__ProcessCompletedBodyWithFailures, revokeCount, appsLabel, failedCount);
        } else {
            text = application.getString(R.string.RevokeDialog__ProcessCompletedBody, revokeCount, appsLabel);
        }

        // A notification is posted only when the dialog is in the background and the user has not
        // cancelled the run.
        if (cancelListener != null && !inForeground) {
            application.getManager(MyNotificationManager.class).getNotificationProcessor(MultiRevokeFlowCompletedNotification.class).postNotification(new MultiRevokeResults(text, revokedApps.size(), failedApps.size(), cancelListener != null ? false : true));
        }
        // Newlines become <br> because Html.fromHtml treats plain line breaks as spaces.
        bodyMessage.setText(Html.fromHtml(text.replace("\n", "<br>")));
    }

    /**
     * Holder for one grid cell: the app icon plus an overlay ImageView that shows the revoked tint
     * or the cracked icon. It is stored as the cell's tag and rebound to a new app on each
     * getView.
     */
    private class SocialAppNodeRenderer {
        private static final String RevokedBackgroundColor = "#AAC6C6C6";
        private ImageView socialAppIcon;
        private ImageView revokeFailedImage;

        /**
         * Looks up both views and fades the icon in, clearing the animation when it ends.
         */
        private final void extractFromView(View view) {
            revokeFailedImage = (ImageView) view.findViewById(R.id.AppRevokeFailed);
            socialAppIcon = (ImageView) view.findViewById(R.id.ServiceIcon);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(application, R.animator.fade_in);
            socialAppIcon.setAnimation(fadeInAnimation);
            socialAppIcon.startAnimation(fadeInAnimation);
            fadeInAnimation.setAnimationListener(new AnimationListenerImpl() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    socialAppIcon.clearAnimation();
                }
            });
        }

        /**
         * Binds this cell to the app first, so that result and icon callbacks can find it, then
         * draws the overlay from the revoked and failed lists; revoked wins when an app is in
         * both.
         */
        private void renderView(SocialAppBean socialAppBean) {
            updateRenderer(socialAppBean, this);
            if (socialAppBean.getServiceKey() == null) {
                socialAppIcon.setImageResource(R.drawable.empty_image_50x50);
            } else {
                boolean failed = failedApps.contains(socialAppBean);
                boolean revoked = revokedApps.contains(socialAppBean);
                revokeFailedImage.setImageBitmap(null);
                if (revoked) {
                    revokeFailedImage.setBackgroundColor(Color.parseColor(RevokedBackgroundColor));
                } else {
                    if (failed) {
                        revokeFailedImage.setImageResource(R.drawable.app_icon_cracked_50x50);
                    } else {
                        revokeFailedImage.setBackgroundColor(Color.parseColor("#00000000"));
                    }
                }
                revokeFailedImage.setVisibility(failed || revoked ? View.VISIBLE : View.GONE);
                socialAppIcon.setImageBitmap(getSocialAppIcon(socialAppBean));
                // The icon is shown only once the grid has been laid out with a width.
                int gridWidth = appsGrid.getWidth();
                if (gridWidth != 0) {
                    socialAppIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Returns the bean's bitmap, loading native icons through AndroidAppsManager. If there is
         * still none, a fetch is started unless one is already running, and the service's selected
         * icon stands in until onIconReceived replaces it.
         */
        protected Bitmap getSocialAppIcon(SocialAppBean app) {
            Bitmap appIcon = app.getAppIcon();
            if (appIcon == null && app.getAppIconUrl().startsWith("native://")) {
                servicesManager.getManager(AndroidAppsManager.class).getIcon(app);
                appIcon = app.getAppIcon();
            }
            if (appIcon == null) {
                if (!app.isLoadingIcon()) {
                    servicesManager.fetchSocialAppIcon(app);
                }
                appIcon = servicesManager.getService(app.getServiceKey()).getAddServiceSelectedIcon();
            }
            return appIcon;
        }
    }

    /**
     * Unbinds the cell's previous app before binding the new one; it is synchronized with the
     * lookups below.
     */
    private synchronized void updateRenderer(SocialAppBean socialAppBean, SocialAppNodeRenderer node) {
        SocialAppBean previousApp = rendererToApp.remove(node);
        if (previousApp != null) {
            appToRenderer.remove(previousApp);
        }
        rendererToApp.put(node, socialAppBean);
        appToRenderer.put(socialAppBean, node);
    }

    /**
     * Negative inputs are the waiting counter from renderTimeLeft and pick a dot pattern from
     * their magnitude modulo 3. Other values are formatted as a duration, with hours only above
     * one hour. The first estimate above one minute also shows the background instructions and
     * turns the button into Got it; hasShownBackroundInstructions limits that to once.
     */
    protected void updateTimeLeftUI(long timeLeftMs) {
        String timeleftString;
        if (timeLeftMs < 0) {
            if (((-timeLeftMs) % 3) == 2) {
                timeleftString = "...";
            } else {
                if (((-timeLeftMs) % 3) == 1) {
                    timeleftString = "..";
                } else {
                    timeleftString = ".";
                }
            }
        } else {
            String format;
            if (timeLeftMs > DateUtils.HOUR_IN_MILLIS) {
                format = "hh:mm:ss";
            } else {
                format = "mm:ss";
            }
            if (timeLeftMs > DateUtils.MINUTE_IN_MILLIS && !hasShownBackroundInstructions) {
                hasShownBackroundInstructions = true;
                backgroundInstructions.setVisibility(View.VISIBLE);
                stopButton.setText(R.string.Text__GotIt);
            }
            timeleftString = Tools.getDurationAsString(format, timeLeftMs);
        }
        timeLeft.setText(timeleftString);
    }

    /**
     * Converts a remaining duration into an absolute end time, so renderTimeLeft can count down
     * between estimates.
     */
    public void setTimeLeft(int timeLeft) {
        this.expectedEndTime = System.currentTimeMillis() + timeLeft;
    }

    /**
     * Null when the app is not bound to any cell; callers then skip drawing.
     */
    private synchronized ImageView getAppImageView(SocialAppBean bean) {
        SocialAppNodeRenderer node = appToRenderer.get(bean);
        return node == null ? null : node.socialAppIcon;
    }

    private synchronized ImageView getBrokenImageView(SocialAppBean app) {
        SocialAppNodeRenderer node = appToRenderer.get(app);
        return node == null ? null : node.revokeFailedImage;
    }

    private class SocialAppsAdapter extends ArrayAdapter<SocialAppBean> {

        public SocialAppsAdapter(Context context) {
            // Passes -1 as the layout, since getView inflates list_node__social_app_icon itself.
            super(context, -1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SocialAppBean socialNetwork = getItem(position);
            SocialAppNodeRenderer uiComponentsHolder;
            // Recycled views without a holder tag are inflated fresh.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_node__social_app_icon, parent, false);
                uiComponentsHolder = new SocialAppNodeRenderer();
                uiComponentsHolder.extractFromView(convertView);
                convertView.setTag(uiComponentsHolder);
            } else {
                uiComponentsHolder = (SocialAppNodeRenderer) convertView.getTag();
            }
            uiComponentsHolder.renderView(socialNetwork);
            return convertView;
        }
    }

    /**
     * Event name for the analytics sent at completion.
     */
    public void setType(String type) {
        this.actionType = type;

    }

    /**
     * Sent as the category value of that analytics event.
     */
    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

}

/*
 * Runs the first device scan from a shield-progress screen: a tap starts an Android services scan
 * through ScriptManager, but only once DataLoader reports that data is loaded for the session. The
 * isScanning flag blocks repeat taps, sends Back to the home screen while a scan runs, and stops
 * the retry path from starting two scans. On completion the runtime filter is set to Android, the
 * protection level is updated, an online scan is scheduled and OnDeviceScannedListener is
 * dispatched, with at least 10 seconds counted from the scan start. On error the looping animation
 * stops, the pre-scan layout comes back and a network error dialog is shown whose unhandled
 * buttons retry the scan. Every layout change is a chain of view animations whose end or start
 * callbacks set visibility.
 */
package com.syvatro.mypermissions.v4.ui.scanDevice;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Log;
import com.syvatro.mypermissions.consts.ApplicationType;
import com.syvatro.mypermissions.consts.NetworkError;
import com.syvatro.mypermissions.managers.DataLoader;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;
import com.syvatro.mypermissions.managers.dialogManager.V4_DialogsManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.managers.services.ServiceType;
import com.syvatro.mypermissions.utils.ProgressAnimator;
import com.syvatro.mypermissions.v4.customViews.imageProgress.V4_ShieldProgressOld;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_Account;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

public class FragmentV4_ScanDevice extends BaseFragment implements View.OnClickListener, DataLoader.OnDataLoadedListener {

    /**
     * The no-argument factory shows the terms label.
     */
    static public FragmentV4_ScanDevice newInstance() {
        return newInstance(true);
    }

    static public FragmentV4_ScanDevice newInstance(boolean showTermsLabel) {
        FragmentV4_ScanDevice retVal = new FragmentV4_ScanDevice();
        Bundle args = new Bundle();
        // When showTermsLabel is false the key is never stored, so getInt in onViewCreated falls
        // back to Bundle's default of 0 for the terms action resource.
        if (showTermsLabel)
            args.putInt("Key_TermsActionResId", R.string.V4_ScanYourDevice_SCAN_NOW);
        retVal.setArguments(args);
        return retVal;
    }

    public FragmentV4_ScanDevice() {
        super(R.layout.v4_fragment__scan_device_with_trial, "/v4/PM/ScanNow");
    }
    /**
     * Set to true by a tap or a retry and cleared in onError; onClick, onBackPressed,
     * onScanCompleted and the retry runnable all read it.
     */
    private boolean isScanning;
    private V4_ShieldProgressOld shieldProgress;
    private FragmentV4_TermsAndPrivacy termsAndPrivacyFragment;
    private ProgressAnimator animator;
    private View freeTrialLayout;
    private TextView loadingLabel;
    private View startScan;
    private TextView topLabel;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The animator is created and registered here, but it has nothing to drive until
        // onViewCreated binds it to the shield view with setProgressable.
        animator = new ProgressAnimator();
        addListener(animator);
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        logDebug("onViewCreated");


        shieldProgress = (V4_ShieldProgressOld) rootView.findViewById(R.id.ShieldProgress);
        startScan = this.rootView.findViewById(R.id.Label_StartScan);
        // The scan button and the free-trial block start hidden; the button is shown either
        // directly below, when data is already loaded, or by the fade in
        // hideLoadingLabelShowScanNow after onDataLoaded.
        startScan.setVisibility(View.INVISIBLE);
        topLabel = (TextView) rootView.findViewById(R.id.ScanDeviceLabel2);
        freeTrialLayout = rootView.findViewById(R.id.FreeTrial_Layout);
        freeTrialLayout.setVisibility(View.INVISIBLE);
        loadingLabel = (TextView) rootView.findViewById(R.id.Label_Loading);

        int numberOfFreeDays = getManager(V4_RuntimeManager.class).getNumberOfFreeDays();
        TextView enjoyTrialLabel = (TextView) rootView.findViewById(R.id.EnjoyTrialLabel);
        enjoyTrialLabel.setText(getStringAsHtml(R.string.V4_FirstScan_EnjoyTrial, numberOfFreeDays));


        shieldProgress.setOnClickListener(this);
        animator.setProgressable(shieldProgress);

        // If the session's data loaded before this view was built, skip the loading fade and show
        // the button at once, unless a scan is already running.
        if (getManager(DataLoader.class).hasLoadDataInSession()) {
            loadingLabel.setVisibility(View.INVISIBLE);
            startScan.setVisibility(isScanning ? View.INVISIBLE : View.VISIBLE);
        }
        Bundle arguments = getArguments();
        // The terms fragment is only built here; onActivityCreated attaches it, and
        // changeStateToScanning and changeStateToPreScanning animate its root view.
        termsAndPrivacyFragment = FragmentV4_TermsAndPrivacy.newInstance(arguments.getInt("Key_TermsActionResId"), true, R.id.RootFrame);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getChildFragmentController().replaceFragment(termsAndPrivacyFragment, R.id.Fragment_TermsAndPrivacy, false, null);
        // The drawer is locked here and again in every onResume, so returning to this screen keeps
        // it locked.
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI event) {
                event.lockDrawer();
            }
        });
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "clicked scan");
        // Taps on the shield do nothing until DataLoader has loaded data for the session.
        if (!getManager(DataLoader.class).hasLoadDataInSession()) {
            //not yet ready
            return;
        }

        if (isScanning)
            return;
        isScanning = true;
        animator.animate(300, 300, 0, 3000, 1);
        // repeat(true) keeps the shield animation looping until onError turns it off.
        animator.repeat(true);
        changeStateToScanning();
        // Called in case the loading label is still visible; the method returns early when it is
        // already hidden.
        hideLoadingLabelShowScanNow();
        scanAndroidService();
    }

    @Override
    public void onResume() {
        super.onResume();
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI event) {
                event.lockDrawer();
            }
        });
    }

    @Override
    protected boolean onBackPressed() {
        // While scanning, Back opens the home screen and returns true to consume the event;
        // otherwise false is returned so the default Back handling proceeds.
        if (isScanning) {
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
        return isScanning;
    }

    /**
     * Start time of the latest scan, used in onScanCompleted to keep the scanning screen up for a
     * minimum time.
     */
    private long startedScan;

    private void scanAndroidService() {
        Log.d(TAG, "scanAndroidService() called with: " + "");
        startedScan = System.currentTimeMillis();
        getManager(ScriptManager.class).scanServices(new BridgeListenerImpl() {

            @Override
            public void onAccountScanned(DB_Account account) {
                super.onAccountScanned(account);
                logInfo("Android first scan completed");
            }

            @Override
            public void onScanCompleted() {
                // A completion that arrives after onError has cleared isScanning is ignored.
                if (!isScanning)
                    return;
                getManager(V4_RuntimeManager.class).setFilterBy(ServiceType.Android);
                getManager(V4_RuntimeManager.class).updateProtectionLevel();
                getManager(ScriptManager.class).scheduleOnlineScan();


                // The result is delayed until 10 seconds after the scan started: a scan that took
                // 3,500 ms waits 6,500 ms, and one that took 12,000 ms gives -2,000, which is
                // clamped to 1 ms.
                long delay = 10000l - (System.currentTimeMillis() - startedScan);
                if (delay <= 0)
                    delay = 1;
                postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(OnDeviceScannedListener.class, new Processor<OnDeviceScannedListener>() {
                            @Override
                            public void process(OnDeviceScannedListener event) {
                                event.onDeviceScanCompleted();
                            }
                        });
                    }
                }, delay);

            }

            @Override
            public void onError(final Throwable e) {
                super.onError(e);

                logError("Android first scan error", e);
                // Turns off looping before the final animate call so the shield does not keep
                // cycling after the error.
                animator.repeat(false);
                animator.animate(300, 300, 300, 3000, 1);
                // UI restoration and the dialog wait 300 ms, but isScanning is cleared
                // synchronously at the end of this method, so a tap during that gap is accepted.
                postOnUI(new Runnable() {
                    @Override
                    public void run() {
                        changeStateToPreScanning();
                        final V4_DialogsManager dialogsManager = getManager(V4_DialogsManager.class);
                        dialogsManager.showNetworkErrorDialog(NetworkError.getErrorFromException(e), new BaseDialogFragment.OnDialogButtonClickListener() {
                            @Override
                            public void onDialogButtonClicked(int dialogId, int buttonId) {
                                // The Dev button opens the environments dialog, Cancel and the
                                // positive button only close, and any other button schedules a
                                // retry after 1 second.
                                if (buttonId == R.id.ButtonDialog_Dev) {
                                    dialogsManager.openEnvironmentsDialog();
                                } else if (buttonId == R.id.ButtonDialog_Cancel) {

                                } else if (buttonId == DialogInterface.BUTTON_POSITIVE) {

                                } else {
                                    postOnUI(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The retry is skipped if a tap has already started a
                                            // new scan during the one-second wait; otherwise it
                                            // sets the flag itself and calls scanAndroidService
                                            // again, which resets startedScan.
                                            if (isScanning)
                                                return;
                                            isScanning = true;
                                            scanAndroidService();
                                        }
                                    }, 1000);
                                }
                            }
                        });
                    }
                }, 300);
                isScanning = false;
            }
        }, new ScriptManager.DB_AccountUniqueId(ServiceType.Android, ""));
    }

    @Override
    public void onDataLoaded() {
        logDebug("OnDataLoaded");
        hideLoadingLabelShowScanNow();

    }

    private void hideLoadingLabelShowScanNow() {
        // Acts only while the loading label is visible, so calls from both onDataLoaded and
        // onClick run the fade at most once.
        if (loadingLabel.getVisibility() != View.VISIBLE)
            return;
        // The label fades out over 200 ms, then the scan button fades in over 200 ms and is made
        // visible when that animation ends.
        setAnimationToView(loadingLabel, R.anim.v4_fade_out, 200, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                loadingLabel.setVisibility(View.INVISIBLE);
                setAnimationToView(startScan, R.anim.v4_fade_in, 200, new AnimationListenerImpl() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        super.onAnimationEnd(animation);
                        startScan.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

    }

    private void changeStateToScanning() {
        // Three animations start together: the button fades out over 500 ms, the top label scales
        // out and back in with the two-line scanning text, and the terms view scales out.
        setAnimationToView(startScan, R.anim.v4_fade_out, 500, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startScan.setVisibility(View.INVISIBLE);
            }
        });
        setAnimationToView(topLabel, R.anim.v4_scale_out_center_xy__vertically, 250, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                topLabel.setVisibility(View.INVISIBLE);
                topLabel.setText(getString(R.string.V4_ScanningYourDevice_Label1) + "\n" + getString(R.string.V4_ScanningYourDevice_Label2));
                setAnimationToView(topLabel, R.anim.v4_scale_in_center_xy__vertically, 250, new AnimationListenerImpl() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        topLabel.setVisibility(View.VISIBLE);
                    }
                });
            }
        });


        setAnimationToView(termsAndPrivacyFragment.getRootView(), R.anim.v4_scale_out_center_xy__vertically, 250, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                termsAndPrivacyFragment.getRootView().setVisibility(View.INVISIBLE);
                // The free-trial block appears only when the application type enables it, and only
                // after the terms view has finished scaling out.
                if (ApplicationType.getType().showFreeTrial)
                    setAnimationToView(freeTrialLayout, R.anim.v4_fade_in, 250, new AnimationListenerImpl() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            freeTrialLayout.setVisibility(View.VISIBLE);
                        }
                    });
            }
        });
    }

    /**
     * Reverses changeStateToScanning: the button fades back in, and the top label is swapped to
     * the pre-scan text with the same scale-out and scale-in pair.
     */
    private void changeStateToPreScanning() {
        setAnimationToView(startScan, R.anim.v4_fade_in, 500, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                startScan.setVisibility(View.VISIBLE);
            }
        });


        setAnimationToView(topLabel, R.anim.v4_scale_out_center_xy__vertically, 250, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                topLabel.setVisibility(View.INVISIBLE);
                topLabel.setText(R.string.V4_PreScanYourDevice_Label2);
                setAnimationToView(topLabel, R.anim.v4_scale_in_center_xy__vertically, 250, new AnimationListenerImpl() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        topLabel.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        // The free-trial block fades out whether or not it was shown, and the terms view scales
        // back in only after that fade ends.
        setAnimationToView(freeTrialLayout, R.anim.v4_fade_out, 250, new AnimationListenerImpl() {
            @Override
            public void onAnimationEnd(Animation animation) {
                freeTrialLayout.setVisibility(View.INVISIBLE);
                setAnimationToView(termsAndPrivacyFragment.getRootView(), R.anim.v4_scale_in_center_xy__vertically, 250, new AnimationListenerImpl() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        termsAndPrivacyFragment.getRootView().setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Listener reached through dispatchEvent when the device scan completes;
     * FragmentV4_ScanDeviceAnim dispatches it too.
     */
    public interface OnDeviceScannedListener {
        void onDeviceScanCompleted();
    }

}

/*
 * Shows the protection score as a counting number, coloured by threshold, without the node bar.
 * When a count finishes at a new non-zero value, a swoosh animation plays over the bar.
 * RunningNumbers drives the display from the shared protectionlevel to the target set by
 * renderBar. Its onCompleted posts swooshExecutable, which replays itself on the UI handler every
 * 15 seconds. This goes on until the static swoosh counter passes 2. A tap opens the service
 * picker once per resume.
 */
package com.syvatro.mypermissions.v3.ui.fragments.protectionBars;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.core.interfaces.AnimationListenerImpl;
import com.syvatro.mypermissions.v4.customViews.RunningNumbers;
import com.syvatro.mypermissions.v3.managers.ProtectionManager;

public class FragmentV3_ProtectionBar3 extends FragmentV3_ProtectionBar {

    private TextView scoreView;
    private TextView view1;
    private TextView view2;
    private int positiveColor;
    private int negativeColor;

    private RunningNumbers runningNumbers;
    private boolean busy;

    /**
     * Static count of swoosh plays, shared by all instances of this bar; swooshExecutable raises
     * it and stops rescheduling once it exceeds 2.
     */
    protected static int counter;
    private View swooshAnimView;

    public FragmentV3_ProtectionBar3() {
        super(R.layout.v3_fragment_layout__protection_bar_2);
    }

    @Override
    protected void onPostCreated(View view) {
        this.scoreView = (TextView) fragmentContentView
                .findViewById(R.id.ProtectionScore);
        this.view1 = (TextView) fragmentContentView.findViewById(R.id.View1);
        this.view2 = (TextView) fragmentContentView.findViewById(R.id.View2);
        this.swooshAnimView = fragmentContentView
                .findViewById(R.id.SwooshAnimView);

        this.positiveColor = getResources().getColor(R.color.V3_DarkGreen);
        this.negativeColor = getResources().getColor(R.color.V3_LightRed);

        fragmentContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // busy is cleared in onResume, so only the first tap per resume opens the picker.
                if (busy == false) {
                    busy = true;
                    MyPermissionsApplication.openV3_ServicePickerScreen();
                }
            }
        });

        runningNumbers = new RunningNumbers(getUI_Handler()) {
            @Override
            protected void render(int counter) {
                scoreView.setText("" + counter);

                final int color = getColorForLevel(counter);
                scoreView.setTextColor(color);
                view1.setTextColor(color);
                view2.setTextColor(color);
            }

            @Override
            protected void onCompleted() {
                // The swoosh plays only when the finished score is non-zero and differs from the
                // stored level. So a resume that counts back to the same value does not replay it.
                if (counter > 0) {
                    if (protectionlevel != counter)
                        getUI_Handler().post(swooshExecutable);
                }
                protectionlevel = counter;
                super.onCompleted();
            }
        };

        setInitialCount();
        setTargetCount();
        super.onPostCreated(view);
    }

    /**
     * Does nothing if the fragment is no longer alive. Otherwise it plays the swoosh and
     * reschedules itself.
     */
    private final Runnable swooshExecutable = new Runnable() {

        @Override
        public void run() {
            if (isAlive()) {
                final AnimationSet animSet = (AnimationSet) AnimationUtils
                        .loadAnimation(application,
                                R.animator.protection_bar__swoosh_anim);
                swooshAnimView.setAnimation(animSet);
                swooshAnimView.startAnimation(animSet);
                swooshAnimView.setVisibility(View.VISIBLE);
                ((Animation) animSet.getAnimations().get(0))
                        .setAnimationListener(new AnimationListenerImpl() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                swooshAnimView.clearAnimation();
                                swooshAnimView.setVisibility(View.GONE);
                            }
                        });

                counter++;
                // Drops any pending copy first so overlapping posts from onCompleted do not stack
                // up. Starting from 0, runs leave the count at 1, 2 and 3, so three plays happen
                // 15 seconds apart.
                getUI_Handler().removeCallbacks(swooshExecutable);
                if (counter <= 2)
                    getUI_Handler().postDelayed(swooshExecutable,
                            COUNTER_CONSTANT);
            }
        }
    };

    /**
     * Delay in milliseconds between swoosh replays: 15 seconds.
     */
    private static final long COUNTER_CONSTANT = 15 * 1000;

    private void setInitialCount() {
        logInfo("Initial Count: " + protectionlevel);

        runningNumbers.setInitialCount(protectionlevel);
    }

    @Override
    public void onPause() {
        super.onPause();

        runningNumbers.stop();
    }

    @Override
    public void onResume() {
        setInitialCount();
        // A stored level of 0 means no count has completed yet; the target is left as it was.
        if (protectionlevel != 0)
            setTargetCount();

        super.onResume();
        runningNumbers.run();

        busy = false;

    }

    private void setTargetCount() {
        setTargetCount(protectionlevel);
    }

    private void setTargetCount(int targetCount) {
        logInfo("Target Count: " + targetCount);

        runningNumbers.setTargetCount(targetCount);
    }

    @Override
    protected void renderBar(ProtectionManager.ProtectionLevel protectionLevel) {
        // The fractional part of the protection value is truncated before counting toward it.
        setTargetCount((int) protectionLevel.getProtection());

        runningNumbers.run();
    }

    private int getColorForLevel(final int level) {

        // Below 80 uses the negative colour; 80 or more uses the positive one.
        return level < 80 ? negativeColor : positiveColor;
    }

}

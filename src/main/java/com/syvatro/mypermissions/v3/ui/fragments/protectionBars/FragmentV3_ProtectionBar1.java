/*
 * Shows the protection score as a counting number plus a row of 35 coloured bar nodes that fill up
 * with it. A RunningNumbers helper steps the number from protectionlevel to a target and calls
 * render for each value. That render redraws the text, the node colours and the node visibility.
 * When the animation completes, the reached value is stored back into the shared protectionlevel.
 * renderBar sets a new target from the ProtectionManager and starts it. A tap opens the service
 * picker once per resume.
 */
package com.syvatro.mypermissions.v3.ui.fragments.protectionBars;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.core.MyPermissionsApplication;
import com.syvatro.mypermissions.v4.customViews.RunningNumbers;
import com.syvatro.mypermissions.v3.managers.ProtectionManager;

public class FragmentV3_ProtectionBar1 extends FragmentV3_ProtectionBar {

    private TextView scoreView;
    private TextView view1;
    private TextView view2;
    private int positiveColor;
    private int negativeColor;
    private boolean busy;

    private static final int BarNodesCount = 35;
    private static final int BarNodesMargin = 2;
    private View[] nodes = new View[BarNodesCount];
    private RunningNumbers runningNumbers;
    /**
     * Score that fills all nodes; with 35 nodes each node stands for about 2.7 points.
     */
    private static final int MaxScore = 96;
    private static final float MinOpacity = 0.2f;
    private static final float MaxOpacity = .5f;

    public FragmentV3_ProtectionBar1() {
        super(R.layout.v3_fragment_layout__protection_bar_1);
    }

    @Override
    protected void onPostCreated(View view) {
        scoreView = (TextView) fragmentContentView
                .findViewById(R.id.ProtectionScore);
        view1 = (TextView) fragmentContentView.findViewById(R.id.View1);
        view2 = (TextView) fragmentContentView.findViewById(R.id.View2);
        positiveColor = getResources().getColor(R.color.V3_DarkGreen);
        negativeColor = getResources().getColor(R.color.V3_LightRed);

        final LinearLayout barWrapper = (LinearLayout) fragmentContentView
                .findViewById(R.id.BarNodesWrapper);

        fragmentContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // busy blocks repeated taps from opening the picker twice; onResume clears it.
                if (busy == false) {
                    busy = true;
                    sendView("/V3/ProtectionBar1/Clicked");
                    MyPermissionsApplication.openV3_ServicePickerScreen();
                }
            }
        });
        int barNodesMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, BarNodesMargin, getResources()
                        .getDisplayMetrics()) / 2;
        // The nodes end up with a fixed margin in pixels
        barNodesMargin = BarNodesMargin;

        // Width 0 with weight 1 makes all 35 nodes share the wrapper width equally.
        for (int i = 0; i < BarNodesCount; i++) {
            final LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            l.rightMargin = barNodesMargin;
            l.leftMargin = barNodesMargin;
            final View node = new View(activity);
            barWrapper.addView(node, l);
            nodes[i] = node;

        }
        runningNumbers = new RunningNumbers(getUI_Handler()) {
            @Override
            protected void render(int counter) {
                scoreView.setText("" + counter);

                // Alpha step per node: (0.5 - 0.2) / 36 ≈ 0.00833, so opacity rises from left to
                // right.
                final float r = (MaxOpacity - MinOpacity) / (nodes.length + 1);
                final int color = getColorForLevel(counter);

                // The division is integer division before the float conversion. For counter 80 it
                // gives 2800 / 96 = 29, so nodes 0 to 28 show and the rest are hidden.
                final float hideNodesIndex = (nodes.length * counter) / MaxScore;

                for (int i = 0; i < nodes.length; i++) {

                    if (i >= hideNodesIndex) {
                        nodes[i].setVisibility(View.INVISIBLE);
                    } else {
                        nodes[i].setVisibility(View.VISIBLE);
                        nodes[i].setBackgroundColor(color);
                        // Node 0 gets alpha 255 * 0.2 = 51. Node 28 gets 255 * (0.2 + 0.00833 *
                        // 28) ≈ 110.
                        nodes[i].getBackground().setAlpha(
                                (int) (255 * (MinOpacity + r * i)));
                    }

                }

                scoreView.setTextColor(color);
                view1.setTextColor(color);
                view2.setTextColor(color);

            }

            @Override
            protected void onCompleted() {
                // Keeps the finished value so a later onResume or a new bar instance starts
                // counting from it.
                protectionlevel = counter;
                super.onCompleted();
            }
        };

        // Initial and target are both the stored level, so the bar first appears at the last known
        // score without counting. super.onPostCreated then fetches the ProtectionManager.
        setInitialCount();
        setTargetCount();
        super.onPostCreated(view);
    }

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
        // Restarts from the stored level. Its target is reset only when a level has been stored;
        // otherwise the target keeps its earlier value.
        setInitialCount();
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

        // The cast drops any fractional part of the protection value. run() then animates from the
        // current count to this target.
        setTargetCount((int) protectionLevel.getProtection());

        runningNumbers.run();
    }

    private int getColorForLevel(final int level) {

        // Scores below 80 are shown in the negative colour, and 80 and above in the positive one.
        return level < 80 ? negativeColor : positiveColor;
    }

}

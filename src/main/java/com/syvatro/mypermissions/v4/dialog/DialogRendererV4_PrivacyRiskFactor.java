/*
 * Shows a dialog that explains one risk level. createDialog stores the level's ordinal in a
 * bundle. extractViews wires the OK button and makes the explanation label scrollable. renderImpl
 * reads the ordinal back, sets the risk view and fills the label with two explanation strings
 * parsed as HTML. onClick lets the base class handle the click first, then raises a
 * submit-for-review event if the clicked view's tag is the Unknown level.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.exceptions.MustNeverHappenException;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseDialogRenderer;
import com.syvatro.mypermissions.consts.RiskLevel;
import com.syvatro.mypermissions.v4.customViews.RiskLevelView;
import com.syvatro.mypermissions.v4.ui.appDetails.SubmitApkForReviewListener;

public class DialogRendererV4_PrivacyRiskFactor extends BaseDialogRenderer implements IntentKeys {

    private RiskLevelView riskLevelView;
    private TextView riskLevelExplanation;

    protected DialogRendererV4_PrivacyRiskFactor() {
        super(R.layout.v4_dialog__privacy_risk_factor, V4_DialogsIds.PrivacyRiskFactor.ordinal(), "/v4/PM/RiskScoreExplained");
    }

    public static BaseDialogFragment createDialog(RiskLevel riskLevel) {
        Bundle extra = new Bundle();
        // The level travels as its ordinal and is turned back with RiskLevel.values() in
        // renderImpl, so this key name must match the one read there.
        extra.putInt("Key_RiskLevel", riskLevel.ordinal());

        return new BaseDialogFragment(DialogRendererV4_PrivacyRiskFactor.class, extra);
    }

    @Override
    protected void extractViews(View root) {
        setCancellable(true);

        root.findViewById(R.id.ButtonDialog_OK).setOnClickListener(this);
        riskLevelView = (RiskLevelView) root.findViewById(R.id.RiskLevel);

        riskLevelExplanation = (TextView) root.findViewById(R.id.Label_Explanation);
        riskLevelExplanation.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    protected void renderImpl(Bundle extra) {
        // A default of -1 marks a missing key, because no real ordinal is negative.
        int riskLevelValue = extra.getInt("Key_RiskLevel", -1);
        if (riskLevelValue == -1) {
            throw new MustNeverHappenException("missing risk level setting in the bundle");
        }

        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        RiskLevel riskLevel = RiskLevel.values()[riskLevelValue];
        riskLevelView.setRiskLevel(riskLevel);

        // Html.fromHtml treats the newline as ordinary whitespace, so a visible line break between
        // the two labels must come from markup inside the strings.
        String explanationText = getString(riskLevel.riskLevelExplainLabel1) + "\n" + getString(riskLevel.riskLevelExplainLabel2);
        riskLevelExplanation.setText(Html.fromHtml(explanationText));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The cast needs each clicked view's tag to be a RiskLevel or null; any other tag type
        // throws ClassCastException, and an untagged view does nothing more here.
        RiskLevel riskLevel = (RiskLevel) v.getTag();
        if (riskLevel != null) {
            if (riskLevel == RiskLevel.Unknown) {
                dispatchEvent(SubmitApkForReviewListener.class, new Processor<SubmitApkForReviewListener>() {
                    @Override
                    public void process(SubmitApkForReviewListener listener) {
                        listener.onSubmitApkForReviewClicked();
                    }
                });
            }
        }
    }
}

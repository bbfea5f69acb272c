/*
 * Dialog that shows a report string passed in through createDialog. renderImpl reads the string
 * from the bundle, checks it with Tools.MUST_NEVER_HAPPEN and puts it in a scrollable label.
 * Tapping the show-details label hides that label and makes the report visible. The send button
 * has a click listener but does nothing.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseDialogRenderer;
import com.syvatro.core.utils.Tools;

public class DialogRendererV4_ScriptRegexBug extends BaseDialogRenderer implements IntentKeys, View.OnClickListener {

    /**
     * The same key is used to write the bundle in createDialog and to read it in renderImpl.
     */
    final static String KEY_Report = "KEY_Report";

    private TextView reportData;
    private String reportAsString;

    protected DialogRendererV4_ScriptRegexBug() {
        super(R.layout.v4_dialog__script_regex_bug, V4_DialogsIds.ScriptRegexBug.ordinal(), "/v4/PM/ScriptRegexBug");
    }

    public static BaseDialogFragment createDialog(String report) {
        Bundle extras = new Bundle();
        extras.putString(KEY_Report, report);
        return new BaseDialogFragment(DialogRendererV4_ScriptRegexBug.class, extras);
    }

    @Override
    protected void extractViews(View root) {
        root.findViewById(R.id.Button_SendReport).setOnClickListener(this);
        reportData = (TextView) root.findViewById(R.id.Label_ReportData);
        root.findViewById(R.id.Label_ShowReportDetails).setOnClickListener(this);
        reportData.setMovementMethod(new ScrollingMovementMethod());

        setCancellable(true);
    }

    @Override
    protected void renderImpl(Bundle extra) {
        // With a null default, a missing key yields null, which is what the following check is
        // given.
        reportAsString = extra.getString(KEY_Report, null);
        Tools.MUST_NEVER_HAPPEN(null, reportAsString, "No Report found");

        reportData.setText(reportAsString);
    }

    /**
     * Unlike the other renderers in this package, super.onClick is not called, so base-class click
     * handling does not run for these views.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.Button_SendReport) {
            // the send report button has no action here

        } else if (v.getId() == R.id.Label_ShowReportDetails) {
            v.setVisibility(View.GONE);
            reportData.setVisibility(View.VISIBLE);
        }
    }
}

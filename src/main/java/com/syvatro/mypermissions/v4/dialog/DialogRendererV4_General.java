/*
 * Fills the general dialog layout from a Bundle built by DialogBuilder. extractViews finds the
 * title, subtitle and three buttons, routes their clicks to this renderer and applies theme
 * colors. renderImpl reads the texts, colors and sizes. A missing string id falls back to the
 * empty string resource, which hides the matching button.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.ui.BaseDialogRenderer;

public class DialogRendererV4_General extends BaseDialogRenderer implements IntentKeys {

    protected TextView title;
    protected TextView subtitle;
    protected TextView rightButton;
    protected TextView leftButton;
    protected TextView devButton;
    /**
     * Stays None unless changed, and None skips the theme recoloring in extractViews.
     */
    protected V4_Dialogs.V4_DialogTheme theme = V4_Dialogs.V4_DialogTheme.None;


    protected DialogRendererV4_General() {
        super(R.layout.v4_dialog__general,null);
    }

    @Override
    protected void extractViews(View rootView) {

        title           = (TextView) rootView.findViewById(R.id.Label_Title);
        subtitle        = (TextView) rootView.findViewById(R.id.Label_SubTitle);
        rightButton     = (TextView) rootView.findViewById(R.id.ButtonDialog_OK);
        leftButton      = (TextView) rootView.findViewById(R.id.ButtonDialog_Cancel);
        devButton       = (TextView) rootView.findViewById(R.id.ButtonDialog_Dev);


        // Show dev button
        if(isDebug()) devButton.setVisibility(View.VISIBLE);

        // set on click listeners
        rootView.findViewById(R.id.ButtonDialog_OK)        .setOnClickListener(this);
        rootView.findViewById(R.id.ButtonDialog_Dev)       .setOnClickListener(this);
        rootView.findViewById(R.id.ButtonDialog_Cancel)    .setOnClickListener(this);

        // With no theme, the colors from the layout stay as they are.
        if(theme == V4_Dialogs.V4_DialogTheme.None) return;

        title.setTextColor(getColor(theme.titleColor));
        rightButton.setTextColor(getColor(theme.rightButtonColorSelector));
        leftButton.setTextColor(getColor(theme.leftButtonColorSelector));
    }

    @Override
    protected void renderImpl(Bundle arguments) {
        Spanned str;
        title.setText(getStringAsHtml(arguments.getInt("Key_GeneralDialog_Title", R.string.V4_Text__EmptyString)));

        String body = arguments.getString("Key_GeneralDialog_Body");

        if(body != null) {
            // A plain body string wins over bodyId and is always parsed as HTML.
            str = Html.fromHtml(body);
        } else {
            str = getStringAsHtml(arguments.getInt("Key_GeneralDialog_BodyId", R.string.V4_Text__EmptyString));
        }

        subtitle.setText(str);
        str = getStringAsHtml(arguments.getInt("Key_GeneralDialog_OkButtonLabel", R.string.V4_Text__EmptyString));
        rightButton.setText(str);

        // An omitted OK label resolves to the empty string, so the button is removed rather than
        // shown blank.
        if(str.length() == 0) {
            rightButton.setVisibility(View.GONE);
        }

        str = getStringAsHtml(arguments.getInt("Key_GeneralDialog_CancelButtonLabel", R.string.V4_Text__EmptyString));
        leftButton.setText(str);

        if(str.length() == 0) {
            leftButton.setVisibility(View.GONE);
        }

        // No default is given, so an absent key reads as 0, meaning no override; any other value
        // is used as a color resource id.
        int intVal = arguments.getInt("Key_GeneralDialog_OkButtonColor");
        if(intVal != 0 ) rightButton.setTextColor(getResources().getColor(intVal));

        intVal = arguments.getInt("Key_GeneralDialog_ButtonsSize");
        if(intVal != 0 ) {
            // The size is applied in raw pixels, not sp.
            leftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,intVal);
            rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,intVal);
        }

        intVal = arguments.getInt("Key_GeneralDialog_DevButtonLabel", R.string.V4_Text__EmptyString);

        devButton.setText(intVal);
        // Compared by resource id rather than by text, so only an omitted dev label hides the
        // button.
        if(intVal == R.string.V4_Text__EmptyString) devButton.setVisibility(View.GONE);

    }
}

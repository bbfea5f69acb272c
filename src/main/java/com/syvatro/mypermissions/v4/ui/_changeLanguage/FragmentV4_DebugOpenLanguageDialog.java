/*
 * Debug screen with one button that opens the language selection dialog. The fragment registers
 * itself as the button's click listener once the base class has handled the view. Each click
 * replaces whatever occupies the dialog frame with a new BaseDialogFragment built around
 * DialogRendererV4_LanguageSelection.
 */
package com.syvatro.mypermissions.v4.ui._changeLanguage;

import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_LanguageSelection;

public class FragmentV4_DebugOpenLanguageDialog extends BaseFragment implements View.OnClickListener {

    public FragmentV4_DebugOpenLanguageDialog() {
        super(R.layout.v0_fragment__debug_language_overlay);
    }


    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);

        view.findViewById(R.id.LanguageChangeButton).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {

        getActivityFragmentController().replaceFragment(new BaseDialogFragment(DialogRendererV4_LanguageSelection.class),R.id.DialogFrame,true,null);

    }
}

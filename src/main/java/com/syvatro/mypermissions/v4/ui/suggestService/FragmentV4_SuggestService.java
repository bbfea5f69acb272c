/*
 * Runs an inline "suggest a service" editor over a tappable layout. A tap opens a support action
 * mode with a send menu, locks the drawer and asks for the keyboard. Once the keyboard reports it
 * is visible, the editor and a dead zone appear. Hiding the keyboard, tapping the dead zone,
 * pressing back or ending the action mode all lead to dismissSuggestService, which clears and
 * hides the editor and unlocks the drawer. Send checks the text length, reports the text through
 * sendView and then finishes the action mode.
 */
package com.syvatro.mypermissions.v4.ui.suggestService;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.interfaces.OnKeyboardVisibilityListener;
import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.v4.ui.drawerRoot.DrawerAPI;

public class FragmentV4_SuggestService extends BaseFragment implements View.OnClickListener, OnKeyboardVisibilityListener, IntentKeys {

    //region Final

    public static final int SuggestAService_MinimumChars = 2;
    public static final int SuggestAService_MaximumChars = 30;

    //endregion

    //region Views

    private View suggestLayout;
    private EditText suggestServiceEditor;
    private View deadZone;
    private ActionMode actionMode;

    //endregion

    //region Fields

    private boolean keyboardVisible = false;

    //endregion

    //region Constructor

    public FragmentV4_SuggestService(int backgroundColor) {
        super(R.layout.v4_fragment__suggest_service, null);

        // The color is a resource id, not an ARGB value; onViewCreated resolves it with getColor.
        // Keeping it in the arguments lets a recreated fragment find it again.
        Bundle arguments = new Bundle();
        arguments.putInt("Key_BackgroundColor", backgroundColor);
        setArguments(arguments);
    }

    /**
     * Falls back to the green color resource when no color is given.
     */
    public FragmentV4_SuggestService() {
        this(R.color.V4_Green);
    }

    //endregion

    //region Listeners

    @Override
    protected void onViewCreated(View parent) {
        super.onViewCreated(parent);

        this.suggestLayout = parent.findViewById(R.id.suggest_layout);
        this.suggestLayout.setOnClickListener(this);
        suggestLayout.setBackgroundColor(getColor(getArguments().getInt("Key_BackgroundColor")));

        this.suggestServiceEditor = (EditText) parent.findViewById(R.id.suggestion_edit_text);
        this.deadZone = parent.findViewById(R.id.Layout_DeadZone);
        this.deadZone.setOnClickListener(this);

        // Both views start hidden and appear only when onKeyboardVisibilityChanged reports a
        // visible keyboard.
        this.suggestServiceEditor.setVisibility(View.GONE);
        this.deadZone.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.suggest_layout) {
            // A tap while an action mode is open is ignored, so a second action mode is never
            // stacked on the first.
            if (actionMode != null) return;

            showSuggestService();
        } else if (v.getId() == R.id.Layout_DeadZone) {
            // The dead zone behaves like back: it dismisses the editor while the keyboard is
            // shown.
            onBackPressed();
        }
    }

    public void showSuggestService() {
        // The action mode reuses the current action bar title, so the header text stays the same.
        actionMode = baseActivity.startSupportActionMode(suggestServiceActionModeCallback);
        actionMode.setTitle(baseActivity.getSupportActionBar().getTitle());

        // The listener is registered before the keyboard is requested, so the visibility change
        // reaches this fragment.
        addKeyboardListener(this);
        // Posting to the editor's queue delays showKeyboard until after the click handler has
        // returned.
        suggestServiceEditor.post(new Runnable() {
            @Override
            public void run() {
                showKeyboard(true);
            }
        });

        // The drawer stays locked while the editor is open; dismissSuggestService unlocks it.
        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI api) {
                api.lockDrawer();
            }
        });

        sendView("/v4/PM/OpenSuggestService");
    }

    /**
     * Shared teardown, reached from back, the dead zone, a hidden keyboard, any non-send menu item
     * and action mode destruction.
     */
    private void dismissSuggestService() {
        hideKeyboard();
        suggestServiceEditor.setText(R.string.V4_Text__EmptyString);
        suggestServiceEditor.setVisibility(View.GONE);
        deadZone.setVisibility(View.GONE);
        removeKeyboardListener(this);
        // The flag is reset by hand because the listener was just removed and will not report the
        // hide.
        keyboardVisible = false;

        // Finishing triggers onDestroyActionMode, which calls this method again and then clears
        // actionMode.
        if (actionMode != null)
            actionMode.finish();


        dispatchEvent(DrawerAPI.class, new Processor<DrawerAPI>() {
            @Override
            public void process(DrawerAPI api) {
                api.unlockDrawer();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the keyboard is up; otherwise the base class decides.
        if (keyboardVisible) {
            dismissSuggestService();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        this.keyboardVisible = visible;

        if (visible) {
            deadZone.setVisibility(View.VISIBLE);
            suggestServiceEditor.setVisibility(View.VISIBLE);
            suggestServiceEditor.requestFocus();
        } else {
            // Closing the keyboard by any means tears down the whole suggestion UI.
            dismissSuggestService();
        }
    }

    //endregion

    //region ActionMode

    ActionMode.Callback suggestServiceActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.v4_menu__send, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu is left unchanged on prepare.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Any item other than send, such as the close button, dismisses without sending.
            if (item.getItemId() != R.id.MenuItem_Send) {
                dismissSuggestService();
                return true;
            }

            String service = suggestServiceEditor.getText().toString();

            if (service.length() < SuggestAService_MinimumChars) {
                toast(Toast.LENGTH_LONG, R.string.V4_Toast__MinimumChars, SuggestAService_MinimumChars);
                // Returning without finishing leaves the action mode open, so the user can edit
                // the text and try again.
                return false;
            }

            if (service.length() > SuggestAService_MaximumChars) {
                toast(Toast.LENGTH_LONG, R.string.V4_Toast__MaximumChars, SuggestAService_MaximumChars);
                return false;
            }

            // The text becomes part of a view path: "Foo" is sent as "/v4/PM/SuggestService/Foo".
            sendView(String.format("/v4/PM/SuggestService/%s", service));
            toast(Toast.LENGTH_SHORT, R.string.V4_Text__SendingMessage);

            // Finishing leads to onDestroyActionMode, which dismisses the editor.
            if (actionMode != null) {
                actionMode.finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            dismissSuggestService();
            // Clearing the field lets the next tap in onClick open a new action mode.
            actionMode = null;
        }
    };

    //endregion

}

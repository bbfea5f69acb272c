/*
 * Lets the user write a short text report about one stored app and submit it. The id constructor
 * stores the app id in the arguments, onCreate reads it back and loads the app, and onViewCreated
 * fills the icon, title and text box, embedding an alternative-apps list when the app has any. A
 * text watcher colours the box and counter by whether the length is in range, and the send item
 * checks the same bounds before passing the text to the script manager and leaving the screen.
 * While resumed, keyboard visibility removes or restores the embedded list.
 */
package com.syvatro.mypermissions.v4.ui.appDetails;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvatro.core.R;
import com.syvatro.core.interfaces.OnKeyboardVisibilityListener;
import com.syvatro.core.utils.ViewTools;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.core.MPBaseFragment;
import com.syvatro.mypermissions.managers.PicassoManager;
import com.syvatro.mypermissions.managers.scriptExecuter.BridgeListenerImpl;
import com.syvatro.mypermissions.managers.scriptExecuter.ScriptManager;
import com.syvatro.mypermissions.v4.managers.dbstorage.DB_App;
import com.syvatro.mypermissions.v4.managers.dbstorage.V4_StorageManager;
import com.syvatro.mypermissions.v4.ui.alternativeApps.FragmentV4_AlternativeAppsBase;
import com.syvatro.mypermissions.v4.ui.alternativeApps.FragmentV4_AlternativeAppsVertical;

public class FragmentV4_ReportApp extends MPBaseFragment implements OnKeyboardVisibilityListener {

    //region Models

    private static class ReportAppDefaults {
        /**
         * Both bounds are inclusive: lengths 5 through 60 are accepted by the send check and
         * coloured green by the watcher.
         */
        int minSendTextLength = 5;
        int maxSendTextLength = 60;
    }

    //endregion

    //region Fields

    private ReportAppDefaults reportAppDefaults = new ReportAppDefaults();
    /**
     * Set only when the app has alternatives; while it stays null, keyboard changes do nothing.
     */
    private FragmentV4_AlternativeAppsBase alternativeAppsFragment;
    private DB_App app;
    private ImageView appIcon;
    private EditText editText;
    private TextView textCounterLabel;

    //endregion

    //region Constructors

    public FragmentV4_ReportApp() {
        super(
                R.layout.v4_fragment__report_app,
                AppTheme.Permissions,
                MenuType.Back,
                R.string.V4_Text__FlagApp,
                "/v4/PM/Report");
    }

    /**
     * The key written here must match the one onCreate reads; the no-argument constructor alone
     * puts no app id in the arguments.
     */
    public FragmentV4_ReportApp(long appDbId) {
        this();
        Bundle args = new Bundle();
        args.putLong("Key_AppDBId", appDbId);
        setArguments(args);
    }

    //endregion

    //region Creating the fragment

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The loaded app is used later by onViewCreated and the send action, so both rely on
        // onCreate running first.
        app = getManager(V4_StorageManager.class).getAppBy(getArguments().getLong("Key_AppDBId"));
    }

    //endregion

    //region Menu

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.v4_menu__send, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.MenuItem_Send) {
            return super.onOptionsItemSelected(item);
        }
        // The length is counted in chars of the String, so with 4 chars the minimum toast is shown
        // and the screen stays open.
        int textLength = editText.getText().toString().length();
        if (textLength < reportAppDefaults.minSendTextLength) {
            toast(Toast.LENGTH_LONG, R.string.V4_Toast__MinimumChars, reportAppDefaults.minSendTextLength);
            return true;
        }
        if (textLength > reportAppDefaults.maxSendTextLength) {
            toast(Toast.LENGTH_LONG, R.string.V4_Toast__MaximumChars, reportAppDefaults.maxSendTextLength);
            return true;
        }
        // The callback only records a success or error view path, and the toast and back
        // navigation below run no matter how the report ends.
        getManager(ScriptManager.class).sendReportToServer(new BridgeListenerImpl() {
            @Override
            public void onReportCompleted(String exception) {
                if (exception == null) {
                    sendView("/v4/PM/Report/Success");
                } else {
                    // A non-null exception text becomes the last path segment, as in
                    // "/v4/PM/Report/Error/" followed by that text.
                    sendView(String.format("/v4/PM/Report/Error/%s", exception));
                }
            }
        }, new ScriptManager.ReportApp(app, editText.getEditableText().toString()));
        toast(Toast.LENGTH_LONG, R.string.V4_Toast__Submitted);
        baseActivity.onBackPressed();
        return true;
    }

    //endregion

    //region View creating

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        appIcon = view.findViewById(R.id.Icon_App);
        getManager(PicassoManager.class).loadImage(app.getIcon(), appIcon);
        TextView appName = view.findViewById(R.id.AppName);
        appName.setText(getStringAsHtml(R.string.V4_ReportApp_ReportAppNameTitle, app.getName()));
        textCounterLabel = view.findViewById(R.id.Label_TextCounter);
        editText = view.findViewById(R.id.EditText_Submit);
        editText.addTextChangedListener(reportTextWatcher);
        // The watcher is attached first, so clearing the text runs it once and the counter starts
        // as "0/60" in red.
        editText.setText("");
        if (app.getAlternativeApps().length > 0) {
            alternativeAppsFragment = new FragmentV4_AlternativeAppsVertical("ReportApp", app.getDbId());
            showAlternativeApps(true);
        }
    }

    private void showAlternativeApps(boolean isShown) {
        if (isShown) {
            // The embedded list goes into the AlternativeAppsFragment container, replacing
            // whatever is there.
            getActivityFragmentController().replaceFragment(alternativeAppsFragment, R.id.AlternativeAppsFragment, false, null);
        } else {
            getActivityFragmentController().removeFragment(alternativeAppsFragment, null);
        }
    }

    //endregion

    //region EditText watcher

    private TextWatcher reportTextWatcher = new TextWatcher() {
        @Override
        @SuppressLint("SetTextI18n")
        public void afterTextChanged(Editable editable) {
            int length = editable.toString().length();

            int textColor;
            // For example, 61 chars gives red and a counter of "61/60", and 60 chars gives green
            // and "60/60".
            if (length < reportAppDefaults.minSendTextLength || length > reportAppDefaults.maxSendTextLength) {
                textColor = R.color.red;
            } else {
                textColor = R.color.V4_Green;
            }
            // The colour resource id is passed as is here, while the counter label below needs it
            // resolved through getColor.
            ViewTools.setBackgroundTintColor(editText, textColor);

            textCounterLabel.setText(length + "/" + reportAppDefaults.maxSendTextLength);
            textCounterLabel.setTextColor(getColor(textColor));
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }
    };

    //endregion

    //region Keyboard

    @Override
    public void onResume() {
        super.onResume();
        addKeyboardListener(this);
        // Pan mode is set only while this screen is resumed, and onPause puts back resize mode.
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        // Undoes onResume: the keyboard is hidden, the listener is removed and the window goes
        // back to resize mode.
        hideKeyboard();
        removeKeyboardListener(this);
        baseActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onPause();
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean visible) {
        if (alternativeAppsFragment != null) {
            // A shown keyboard removes the list, and a hidden one puts it back.
            showAlternativeApps(!visible);
        }
    }

    //endregion

}

/*
 * Base dialog fragment that shows a title and body, each taken either from a string resource id or
 * a plain string. It saves both forms to the state bundle and restores them in onCreate. onCreate
 * also stores the application object and sets a frameless style. The UI handler, manager lookup
 * and event, view and exception sending are all reached through that application object, so they
 * need onCreate to have run first. A set of logging helpers tags each message with the runtime
 * class's simple name.
 */
package com.syvatro.core.old;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvatro.core.BL_Manager;
import com.syvatro.core.BaseApplication;
import com.syvatro.core.BaseManager;
import com.syvatro.core.R;
import com.syvatro.mypermissions.interfaces.BL_ManagerDelegator;
import com.syvatro.core.utils.Log;

public class OldDialogFragment extends DialogFragment implements BL_ManagerDelegator {

    /**
     * Stays null until onCreate assigns it, so getUiHandler, getBL_Manager, getManager and the
     * send methods throw NullPointerException if called earlier.
     */
    protected BaseApplication application;

    /**
     * Each piece of text comes from either an id or a string. A non-zero id takes precedence in
     * onCreateView, and zero means no id was given.
     */
    private int titleId;
    private int bodyId;
    private String body;
    private String title;

    /** Logging Tag */
    protected final String TAG = getClass().getSimpleName();

    public OldDialogFragment(final int titleId, final int bodyId) {
        this.titleId = titleId;
        this.bodyId = bodyId;
    }

    public OldDialogFragment(final String title, final String body) {
        this.title = title;
        this.body = body;
    }

    public OldDialogFragment() {
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    protected final Handler getUiHandler() {
        return this.application.getUiHandler();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.alert_dialog_body, container);
        final TextView title = (TextView) v.findViewById(R.id.Title);
        final TextView body = (TextView) v.findViewById(R.id.AlertBody);

        final Button button = (Button) v.findViewById(R.id.ContinueButton);
        // The single Continue button only closes the dialog and reports nothing to the caller.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                getDialog().dismiss();
            }
        });

        // For example, a fragment built with (R.string.x, 0) shows x as its title and leaves the
        // body TextView as the layout defines it.
        if (this.titleId != 0) {
            title.setText(this.titleId);
        } else if (title != null) {
            title.setText(this.title);
        }
        // The body string is applied only when bodyId is 0 and a string was passed to the String
        // constructor.
        if (this.bodyId != 0) {
            body.setText(this.bodyId);
        } else if (this.body != null) {
            body.setText(this.body);
        }

        return v;
    }

    protected final BL_Manager getBL_Manager() {
        return this.application.getBL_Manager();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState. On first creation the
            // bundle is null and the constructor values are kept.
            this.titleId = savedInstanceState.getInt("titleId");
            this.bodyId = savedInstanceState.getInt("bodyId");
            this.title = savedInstanceState.getString("title");
            this.body = savedInstanceState.getString("body");
        }
        // Casting the application context needs the app's Application class to be a
        // BaseApplication; otherwise a ClassCastException is raised here.
        this.application = (BaseApplication) getActivity().getApplicationContext();

        // DialogFragment applies the style when it builds its dialog, which happens after
        // onCreate, so setting it here takes effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AlertDialogStyle);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("titleId", this.titleId);
        outState.putInt("bodyId", this.bodyId);
        outState.putString("title", this.title);
        outState.putString("body", this.body);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public final <Type extends BaseManager> Type getManager(final Class<Type> managerType) {
        // Looks the manager up through the BL_Manager held by the application, giving dialogs the
        // same lookup the rest of the app uses.
        return getBL_Manager().getManager(managerType);
    }

    /** Log as a debug message */
    public final void logDebug(final String message) {
        Log.d(this.TAG, message);
    }

    /** Log as an info message */
    public final void logInfo(final String message) {
        Log.i(this.TAG, message);
    }

    /** Log as a warning message */
    public final void logWarning(final String message) {
        Log.w(this.TAG, message);
    }

    /** Log as an warning message, with stacktrace */
    public final void logWarning(final String message, final Throwable e) {
        Log.w(this.TAG, message, e);
    }

    /** Log as an error message */
    public final void logError(final String message) {
        Log.e(this.TAG, message);
    }

    /** Log as an error message */
    public final void logError(final Throwable t) {
        Log.e(this.TAG, t);
    }

    /** Log as an error message with stacktrace */
    public final void logError(final String message, final Throwable t) {
        Log.e(this.TAG, message, t);
    }

    public final void logVerbose(final String message) {
        // Unlike the varargs overload, this one does not pass the message through String.format,
        // so a literal "%" is logged unchanged.
        Log.v(this.TAG, message);
    }

    public final void logVerbose(final String message, final Object... objects) {
        // A call with only a message resolves to the non-varargs overload, so formatting happens
        // only when arguments are supplied; "%d of %d" with (2, 5) logs "2 of 5".
        Log.v(this.TAG, String.format(message, objects));
    }

    /** Log as a debug message */
    public final void logDebug(final String message, final Object... objects) {
        Log.d(this.TAG, String.format(message, objects));
    }

    /** Log as an info message */
    public final void logInfo(final String message, final Object... objects) {
        // A mismatched format string or arguments makes String.format throw IllegalFormatException
        // instead of logging.
        Log.i(this.TAG, String.format(message, objects));
    }

    /** Log as a warning message */
    public final void logWarning(final String message, final Object... objects) {
        Log.w(this.TAG, String.format(message, objects));
    }

    /** Log as an error message */
    public final void logError(final String message, final Object... objects) {
        Log.e(this.TAG, String.format(message, objects));
    }

    /**
     * Send an event
     */
    @Override
    public void sendEvent(final String category, final String action, final String label, final long value) {
        // Forwards unchanged to BL_Manager, so category, action, label and value are interpreted
        // there.
        getBL_Manager().sendEvent(category, action, label, value);

    }

    /**
     * Send a change of view
     */
    @Override
    public void sendView(final String viewName) {
        getBL_Manager().sendView(viewName);
    }

    @Override
    public void sendException(final String descroption, final Throwable t, final boolean crash) {
        // The crash flag is passed through as given.
        getBL_Manager().sendException(descroption, t, crash);
    }

}

/*
 * Inflates a fixed layout for a support dialog fragment and routes the lifecycle into hooks that
 * subclasses override: onPostCreate right after creation, and a one-argument onViewCreated once
 * the view exists. When the dialog is dismissed the optional listener is told. The helper methods
 * reach the application taken from the activity at construction.
 */
package com.syvatro.mypermissions.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvatro.core.utils.Log;

/**
 * Dialog base of the older screens: a support DialogFragment that shows the given layout and tells
 * its listener when it is dismissed. (The newer overlay dialogs use com.syvatro.core.ui.BaseDialogFragment.)
 */
public class BaseDialogFragment extends DialogFragment {

	/**
	 * Taken from the runtime class, so each subclass logs under its own name.
	 */
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Null when the constructor got no activity; getUI_Handler and sendView need it set first.
	 */
	protected MyPermissionsApplication application;
	private final int layoutId;
	private DialogListener listener;

	/**
	 * @param activity the activity that shows the dialog; null when the application is set later.
	 */
	public BaseDialogFragment(MyPermissionsBaseActivity activity, int layoutId) {
		this.layoutId = layoutId;
		if (activity != null)
			application = activity.getMyApplication();
	}

	public final void setListener(DialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onPostCreate();
	}

	/**
	 * Called once the dialog is created, before its view; the place to set its style.
	 */
	protected void onPostCreate() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(layoutId, container, false);
	}

	@Override
	public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewCreated(view);
	}

	protected void onViewCreated(View view) {
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (listener != null)
			listener.onDimissed();
	}

	protected final Handler getUI_Handler() {
		return application.getUiHandler();
	}

	protected final void sendView(String name) {
		application.sendView(name);
	}

	public final void logError(String message, Throwable throwable) {
		Log.e(TAG, message, throwable);
	}

	public interface DialogListener {
		void onDimissed();
	}

	/**
	 * No-op listener, to extend or to pass when nothing must happen on dismissal.
	 */
	public static class DialogListenerImpl implements DialogListener {
		@Override
		public void onDimissed() {
		}
	}
}

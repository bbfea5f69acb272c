/*
 * An EditText whose font comes from its XML attributes through the app's FontsManager. It can
 * report a Back key press made while the soft keyboard is up to a listener.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.syvatro.core.managers.FontsManager;
import com.syvatro.core.ui.BaseApplicationHelper;

public final class FontableEditText extends EditText {

    OnBackPressedListener backPressedListener;

    public FontableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFonts(context, attrs);
    }

    public FontableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFonts(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back is reported, so one press produces one callback.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backPressedListener != null) {
                backPressedListener.onBackPressed();
                // Returning false after notifying means the event is not consumed, so the normal
                // Back handling, such as closing the keyboard, still happens.
                return false;
            }
        }
        // With no listener set, or for any other key, the event is passed to dispatchKeyEvent.
        return super.dispatchKeyEvent(event);
    }

    public void setOnBackPressedListener(OnBackPressedListener listener) {
        backPressedListener = listener;
    }

    private void setFonts(Context context, AttributeSet attrs) {
        BaseApplicationHelper.getInstance().getManager(FontsManager.class).setFontFromAttributeSet(context, attrs, this);
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }
}

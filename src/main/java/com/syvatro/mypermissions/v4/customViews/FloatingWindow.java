/*
 * Wraps one inflated layout as a window added directly through WindowManager at a fixed position
 * and size, anchored top-left. Subclasses fill in the view by overriding onViewInflated, which the
 * constructor calls once after inflation. An optional listener is told when a touch lands outside
 * the window. show adds the view to the window manager and hide removes it.
 */
package com.syvatro.mypermissions.v4.customViews;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class FloatingWindow {

    public interface OnTouchOutsideListener {
        void onTouchOutside(FloatingWindow floatingWindow);
    }

    private WindowManager.LayoutParams windowParams;
    private WindowManager wm;

    private View view;

    private OnTouchOutsideListener onTouchOutsideListener;

    public FloatingWindow(Context context, int x, int y, int width, int height, int resid) {
        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);


        windowParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        windowParams.alpha = 1.0f;

        // Not focusable and not touch-modal, so keys and touches outside the window still reach
        // the app underneath. FLAG_WATCH_OUTSIDE_TOUCH makes the system deliver those outside
        // touches to this view as ACTION_OUTSIDE.
        windowParams.flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        0;

        windowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        windowParams.width = width;
        windowParams.height = height;
        windowParams.format = PixelFormat.OPAQUE;
        windowParams.token = null;
        windowParams.gravity = Gravity.TOP | Gravity.LEFT;
        windowParams.x = x;
        windowParams.y = y;

        windowParams.format = PixelFormat.TRANSLUCENT;


        view = LayoutInflater.from(context).inflate(resid, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i("testii", v.hashCode() + " - " + event.getAction() + ", " + event.getX() + ", " + event.getY());

                if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
                    if (onTouchOutsideListener != null) {
                        onTouchOutsideListener.onTouchOutside(FloatingWindow.this);
                    }
                }
                // Returning false leaves the event unconsumed, so ordinary touches inside the
                // window still reach the inflated views.
                return false;
            }
        });

        // Runs from the superclass constructor, so an override sees only the captured parameters,
        // not the subclass's own field initialisers.
        onViewInflated(view);
    }

    public int getX() {
        return windowParams.x;
    }

    public int getY() {
        return windowParams.y;
    }

    public int getWidth() {
        return windowParams.width;
    }

    public int getHeight() {
        return windowParams.height;
    }

    public void show() {
        // Adding a view that is already attached fails in WindowManager, so each show needs a hide
        // before the window is shown again.
        wm.addView(view, windowParams);
    }

    public void hide() {
        if (view != null) {
            try {
                // Removal errors are ignored, so hide on a window that was never shown or is
                // already hidden has no effect.
                wm.removeView(view);
            } catch (Exception e) {
            }
        }
    }

    public void setOnTouchOutsideListener(OnTouchOutsideListener listener) {
        onTouchOutsideListener = listener;
    }

    protected void onViewInflated(View view) {

    }
}

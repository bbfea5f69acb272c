/*
 * Base class for the protection-score bar fragments. On render() it asks the ProtectionManager for
 * the current protection level, logs it, and passes it to the subclass's renderBar. The static
 * protectionlevel field is shared by every instance and subclass, so the last score one bar
 * reached is where the next bar starts.
 */
package com.syvatro.mypermissions.v3.ui.fragments.protectionBars;

import android.view.View;

import com.syvatro.mypermissions.core.MyPermissionsFragment;
import com.syvatro.mypermissions.v3.managers.ProtectionManager;

public abstract class FragmentV3_ProtectionBar extends MyPermissionsFragment {
    /**
     * Static, so all bar fragments read and write the same last-shown score; it is 0 until a bar's
     * animation first completes.
     */
    protected static int protectionlevel;
    protected boolean closeOnAction;

    protected boolean autoUpdate = true;

    private ProtectionManager protectionManager;

    protected FragmentV3_ProtectionBar(int layoutId) {
        super(layoutId);
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    @Override
    protected void onPostCreated(View view) {
        super.onPostCreated(view);

        protectionManager = application.getManager(ProtectionManager.class);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public final void render() {
        // protectionManager is assigned only in onPostCreated, so render must not run before that.
        final ProtectionManager.ProtectionLevel protectionLevel = protectionManager.calculateProtectionLevel();
        logInfo("RenderingProtection: " + protectionLevel.getProtection());
        renderBar(protectionLevel);
    }

    public void closeOnPicker(boolean close) {
        closeOnAction = close;
    }

    protected abstract void renderBar(ProtectionManager.ProtectionLevel protectionLevel);
}

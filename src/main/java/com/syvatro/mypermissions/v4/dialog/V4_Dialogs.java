/*
 * Lists debug dialogs, each with a label string resource and a colour theme. The nested theme enum
 * holds a title colour and right and left button selectors. get maps a stored ordinal back to a
 * constant.
 */
package com.syvatro.mypermissions.v4.dialog;

import com.syvatro.core.R;

public enum V4_Dialogs {
    Dialog_GeneralError(R.string.V4_DebugDialogName_GeneralError, V4_DialogTheme.Warning),
    Dialog_PrivacyRiskFactor(R.string.V4_DebugDialogName_PrivacyRiskFactor, V4_DialogTheme.Info),
    Dialog_ToolbarExplained(R.string.V4_DebugDialogName_TrustUninstallFlagInfo, V4_DialogTheme.Info),
    Dialog_Share(R.string.V4_DebugDialogName_Share, V4_DialogTheme.None),
    Dialog_Realtime(R.string.V4_DebugDialogName_YahooJapan, V4_DialogTheme.Info),
    Dialog_Rate(R.string.V4_DebugDialogName_Rate, V4_DialogTheme.Info),

    Dialog_UninstallSingleApp(R.string.V4_DebugDialogName_RevokeOneApp, V4_DialogTheme.Info),
    Dialog_UninstallSingleNotAndroidApp(R.string.V4_DebugDialogName_RevokeOneAppNotAndroid, V4_DialogTheme.Info),
    Dialog_UninstallMultipleApp(R.string.V4_DebugDialogName_RevokeMultipleApps, V4_DialogTheme.Info),
    Dialog_AppListExplained(R.string.V4_DebugDialogName_AppListExplained, V4_DialogTheme.None),

    Dialog_NaranyaCancelSubscription(R.string.V4_DebugDialogName_NaranyaCancelSubscription, V4_DialogTheme.Warning),
    Dialog_NoBrowableActivities(R.string.V4_DebugDialogName_NoBrowsableActivities, V4_DialogTheme.Warning);

    public final int labelId;
    /**
     * The None initializer is always overwritten, because the only constructor assigns theme.
     */
    public V4_DialogTheme theme = V4_DialogTheme.None;

    V4_Dialogs(int labelId, V4_DialogTheme theme) {
        this.labelId = labelId;
        this.theme = theme;
    }

    /**
     * Relies on declaration order: reordering constants changes what stored ordinals map to, and
     * an out-of-range value throws ArrayIndexOutOfBoundsException.
     */
    public static V4_Dialogs get(int ordinal) {
        return values()[ordinal];
    }

    /**
     * None uses 0 for every resource; the others pair a red or green title with red, green or
     * black button selectors.
     */
    public enum V4_DialogTheme {
        None(0, 0, 0),
        Error(R.color.red, R.drawable.v4_selector_red_btn, R.drawable.v4_selector_red_btn),
        Warning(R.color.red, R.drawable.v4_selector_red_btn, R.drawable.v4_selector_black_btn),
        Info(R.color.V4_Green, R.drawable.v4_selector_green_btn, R.drawable.v4_selector_green_btn),
        Normal(R.color.V4_Green, R.drawable.v4_selector_green_btn, R.drawable.v4_selector_black_btn);

        int leftButtonColorSelector;
        int rightButtonColorSelector;
        int titleColor;

        /**
         * Arguments go title, right, then left, so Warning gives a red title, a red right button
         * and a black left button.
         */
        V4_DialogTheme(int titleColor, int rightButtonColorSelector, int leftButtonColorSelector) {
            this.titleColor = titleColor;
            this.rightButtonColorSelector = rightButtonColorSelector;
            this.leftButtonColorSelector = leftButtonColorSelector;
        }
    }
}

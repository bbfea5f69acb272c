/*
 * Callback with no arguments, fired by a submit-APK-for-review click.
 */
package com.syvatro.mypermissions.v4.ui.appDetails;

public interface SubmitApkForReviewListener {

    void onSubmitApkForReviewClicked();

}

/*
 * Collects optional dialog settings through setters and packs them into a Bundle that
 * DialogRendererV4_General reads. The result is wrapped in a BaseDialogFragment together with that
 * renderer class and the screen name. Setters may be called in any order, but setDialogType must
 * be called before buildDialog or show.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.os.Bundle;

import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.FragmentController;

public class DialogBuilder implements IntentKeys {

    V4_DialogsIds dialogType;
    Integer buttonDevId;
    private String body;
    /**
     * Both body forms may be set; the renderer uses the body string when present and ignores
     * bodyId.
     */
    Integer bodyId;
    Integer buttonOkId;
    Integer buttonOkColor;
    Integer buttonsSize;
    boolean cancellable;
    boolean isBodyHtml;

    Integer buttonCancelId;
    Integer titleId;
    private final String dialogName;

    public DialogBuilder(String dialogName) {
        this.dialogName = dialogName;
    }

    public void setDialogType(V4_DialogsIds dialogType) {
        this.dialogType         = dialogType;
    }

    public void setButtonDevId      (Integer buttonDevId)       { this.buttonDevId = buttonDevId;       }
    public void setTitleId          (Integer titleId)           { this.titleId      = titleId;          }
    public void setBodyAsString     (String str)        { this.body         = str;              }
    public void setBodyId           (Integer bodyId)            { this.bodyId       = bodyId;           }
    public void setButtonOkId       (Integer buttonOkId)        { this.buttonOkId   = buttonOkId;       }
    public void setButtonCancelId   (Integer buttonCancelId)    { this.buttonCancelId = buttonCancelId; }
    public void setButtonOkColor    (Integer buttonOkColor)     { this.buttonOkColor = buttonOkColor;   }
    public void setButtonsSize      (Integer buttonsSize)       { this.buttonsSize  = buttonsSize;      }
    public void setCancellable      (boolean cancellable)       { this.cancellable  = cancellable;      }

    /**
     * Builds a new fragment on every call and hands it to the controller.
     */
    public final void show(FragmentController fragmentController, int transitionType) {
        fragmentController.replaceFragment(buildDialog(), transitionType, true, null);
    }

    public final BaseDialogFragment buildDialog() {

        Bundle bundle = new Bundle();
        // Null fields are left out of the Bundle so the renderer's defaults apply, such as the
        // empty string that hides a button.
        if (titleId != null) bundle.putInt("Key_GeneralDialog_Title", titleId);
        if (bodyId != null) bundle.putInt("Key_GeneralDialog_BodyId", bodyId);
        if (body != null) bundle.putString("Key_GeneralDialog_Body", body);

        if (buttonOkId != null) bundle.putInt("Key_GeneralDialog_OkButtonLabel", buttonOkId);
        if (buttonCancelId != null) bundle.putInt("Key_GeneralDialog_CancelButtonLabel", buttonCancelId);

        if (buttonOkColor != null) bundle.putInt("Key_GeneralDialog_OkButtonColor", buttonOkColor);

        if (buttonDevId != null) bundle.putInt("Key_GeneralDialog_DevButtonLabel", buttonDevId);
        // Written only when true; setBodyIsHtml offers no way to clear it.
        if (isBodyHtml) bundle.putBoolean("Key_GeneralDialog_BodyIsHtml", isBodyHtml);

        if (buttonsSize != null) bundle.putInt("Key_GeneralDialog_ButtonsSize", buttonsSize);

        // Always written, so it is false unless setCancellable(true) was called.
        bundle.putBoolean("Key_GeneralDialog_Cancellable", cancellable);

        // Throws a NullPointerException if no dialog type was set; the type travels as its
        // ordinal.
        bundle.putInt("Key_GeneralDialog_Type", dialogType.ordinal());
        BaseDialogFragment dialog = new BaseDialogFragment(DialogRendererV4_General.class, bundle);
        dialog.setScreenName(dialogName);

        return dialog;
    }

    public void setBodyIsHtml() {
        isBodyHtml = true;
    }

}

/*
 * Login screen settings for each login case: a button color, string resources for the intro,
 * subtitle and field hints, and whether to show a subscribe button and terms. All four share the
 * same color and strings. Organic cases show both the subscribe button and the terms, and partner
 * cases hide both. The first-time and returning cases are identical within each pair.
 */
package com.syvatro.mypermissions.managers.partner.models;

import com.syvatro.core.R;

public enum LoginAccountModel {
    OrganicLoginFirstTime(-13918834,
            R.string.V4_Hikari_LoginIntro,
            R.string.V4_Hikari_LoginIntroSubtitle,
            R.string.V4_Hikari_Organic_EmailAddress,
            R.string.v4_Text__Password,
            true,
            true),
    OrganicLoginReturning(-13918834,
            R.string.V4_Hikari_LoginIntro,
            R.string.V4_Hikari_LoginIntroSubtitle,
            R.string.V4_Hikari_Organic_EmailAddress,
            R.string.v4_Text__Password,
            true,
            true),
    PartnerLoginFirstTime(-13918834,
            R.string.V4_Hikari_LoginIntro,
            R.string.V4_Hikari_LoginIntroSubtitle,
            R.string.V4_Hikari_Organic_EmailAddress,
            R.string.v4_Text__Password,
            false,
            false),
    PartnerLoginReturning(-13918834,
            R.string.V4_Hikari_LoginIntro,
            R.string.V4_Hikari_LoginIntroSubtitle,
            R.string.V4_Hikari_Organic_EmailAddress,
            R.string.v4_Text__Password,
            false,
            false);

    /**
     * The arguments follow the field order: color, four string resource ids, then the subscribe
     * and terms display flags.
     */
    LoginAccountModel(int buttonColor, int loginIntro, int loginIntroSubtitle, int emailHint, int passwordHint, boolean displaySubscribeButton, boolean displayTermsAndConditions) {
        this.buttonColor = buttonColor;
        this.loginIntro = loginIntro;
        this.loginIntroSubtitle = loginIntroSubtitle;
        this.emailHint = emailHint;
        this.passwordHint = passwordHint;
        this.displaySubscribeButton = displaySubscribeButton;
        this.displayTermsAndConditions = displayTermsAndConditions;
    }

    public final int buttonColor;
    public final int loginIntro;
    public final int loginIntroSubtitle;
    public final int emailHint;
    public final int passwordHint;
    public final boolean displaySubscribeButton;
    public final boolean displayTermsAndConditions;
}

/*
 * Vertical-layout renderer that supplies only its layout and takes binding, animation and click
 * handling from RendererV4_AlternativeAppBase.
 */
package com.syvatro.mypermissions.v4.ui.alternativeApps;

import android.view.View;

import com.syvatro.core.R;

public class RendererV4_AlternativeAppVertical extends RendererV4_AlternativeAppBase implements View.OnClickListener
{

    private RendererV4_AlternativeAppVertical()
    {
        super(R.layout.v4_renderer__alternative_app_vertical);
    }
}

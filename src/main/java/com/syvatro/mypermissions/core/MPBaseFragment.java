/*
 * Carries a theme, a menu type and an optional title, and redraws the shared toolbar from them
 * once its view exists. Every constructor funnels into the five-argument one. That constructor
 * passes the layout and title string to BaseFragment and keeps the rest in final fields.
 * onViewCreated calls renderToolbar, which sends these values as an event to whatever ToolbarAPI
 * instance dispatchEvent reaches.
 */
package com.syvatro.mypermissions.core;

import android.view.View;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.mypermissions.consts.AppTheme;
import com.syvatro.mypermissions.consts.MenuType;
import com.syvatro.mypermissions.interfaces.ToolbarAPI;

public abstract class MPBaseFragment extends BaseFragment {

    /* Client MUST supply the menu type upon creation of the fragment */
    final MenuType menuType;

    /* String resource id of the toolbar title, or -1 for no title */
    final int titleId;
    /* client MUST supply app theme */
    final AppTheme appTheme;


    protected MPBaseFragment(int layoutId, AppTheme theme, MenuType menuType) {
        this(layoutId, theme, menuType, -1, null);
    }

    protected MPBaseFragment(int layoutId, AppTheme theme, MenuType menuType, String title) {
        this(layoutId, theme, menuType, -1, title);
    }

    protected MPBaseFragment(int layoutId, AppTheme theme, MenuType menuType, int titleId) {
        this(layoutId, theme, menuType, titleId, null);
    }

    protected MPBaseFragment(int layoutId, AppTheme appTheme, MenuType menuType, int titleId, String title) {
        super(layoutId, title);
        this.menuType = menuType;
        this.titleId = titleId;
        this.appTheme = appTheme;
    }

    @Override
    protected void onViewCreated(View v) {
        super.onViewCreated(v);
        renderToolbar();

    }

    /**
     * The title resource is resolved at dispatch time, and a titleId of -1 gives a null title. A
     * title passed as a string goes only to BaseFragment and does not enter this call.
     */
    public void renderToolbar() {
        dispatchEvent(ToolbarAPI.class, new Processor<ToolbarAPI>() {
            @Override
            public void process(ToolbarAPI instance) {
                String titleStr = null;
                if(titleId != -1) {
                    titleStr = getString(titleId);
                }
                instance.renderToolbar(appTheme, menuType, titleStr);
            }
        });
    }


    @Override
    public boolean onBackPressed() {
        // Returns false whatever the base handling did.
        super.onBackPressed();
        return false;
    }


}

/*
 * Floating debug handle that the user can drag around the screen, with its position kept inside
 * the screen bounds. A short tap opens an AlertDialog menu built from DebugUtils items plus an
 * appended change-language item. A MenuGroup entry opens a second dialog listing its items and
 * passes the chosen one to the group's listener. The language item opens a language-selection
 * dialog fragment in the activity's DialogFrame container.
 */
package com.syvatro.mypermissions.ui.v0;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.syvatro.core.R;
import com.syvatro.core.menu.BaseMenuNode;
import com.syvatro.core.menu.MenuGroup;
import com.syvatro.core.menu.MenuNode;
import com.syvatro.core.menu.MenuSection;
import com.syvatro.core.menu.MenuSeparator;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseActivity;
import com.syvatro.core.ui.BaseDialogFragment;
import com.syvatro.core.ui.BaseFragment;
import com.syvatro.core.utils.Tools;
import com.syvatro.mypermissions.v4.dialog.DialogRendererV4_LanguageSelection;
import com.syvatro.mypermissions.v4.ui.sideMenu.RendererV4_MenuGroup;
import com.syvatro.mypermissions.v4.ui.sideMenu.RendererV4_MenuNode;
import com.syvatro.mypermissions.v4.ui.sideMenu.RendererV4_MenuSection;
import com.syvatro.mypermissions.v4.ui.sideMenu.RendererV4_MenuSeparator;

public class FragmentV0_DebugFloatingBug extends BaseFragment {

    /**
     * The click handler matches this id, so any MenuNode from getDebugMenuGroup carrying the same
     * id would also open the language dialog.
     */
    private static final int MENU_ITEM_LANG_CHANGE = 100;

    public FragmentV0_DebugFloatingBug() {
        super(R.layout.v0_fragment__debug_floating_bug);
    }

    @Override protected void onViewCreated(View rootView) {

        // The listener's fields carry one gesture's start time and raw position from DOWN to UP.
        // Returning true consumes the gesture, so MOVE and UP keep arriving here.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            PointF downPos = new PointF();
            long downTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates are used because the view itself moves, so
                        // coordinates relative to the view would shift under the finger.
                        downTime = System.currentTimeMillis();
                        downPos.x = event.getRawX();
                        downPos.y = event.getRawY();
                        updateViewPos(v, event);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        updateViewPos(v, event);
                        break;
                    case MotionEvent.ACTION_UP:
                        updateViewPos(v, event);

                        // A short tap without movement opens the debug menu
                        if (System.currentTimeMillis() - downTime < 500 &&
                            Math.abs(downPos.x - event.getRawX()) < 10 &&
                            Math.abs(downPos.y - event.getRawY()) < 10) {
                            showDebugFragment();
                        }
                        break;
                }

                // Every action is consumed, including ones not handled in the switch such as
                // cancel.
                return true;
            }

            // Centres the view under the finger, then clamps it so the whole view stays on screen.
            private void updateViewPos(View v, MotionEvent event) {

                Point screenSize = Tools.getScreenSize(getApplicationContext());

                // Keep View in screen
                float x = event.getRawX() - (v.getWidth() / 2);
                // Example with screen width 1080 and view width 200: rawX 50 gives -50, clamped to
                // 0. rawX 1050 gives 950, and 950 + 200 > 1080, so x becomes 880. The half-width
                // uses integer division.
                if (x < 0) {
                    x = 0;
                } else if (x + v.getWidth() > screenSize.x) {
                    x = screenSize.x - v.getWidth();
                }

                float y = event.getRawY() - (v.getHeight() / 2);
                // The top bound is 30 dp rather than 0, the same value as the starting Y below. On
                // a density-2 screen it is 60 px.
                float minY = Tools.dpToPx(getResources(), 30);
                if (y < minY) {
                    y = minY;
                } else if (y + v.getHeight() > screenSize.y) {
                    y = screenSize.y - v.getHeight();
                }

 				v.setX(x);
                v.setY(y);
            }

        });

        // The starting spot is not run through the clamp, so it relies on the screen being wider
        // than 100 dp plus the view width.
        rootView.setX(Tools.dpToPx(getResources(), 100));
        rootView.setY(Tools.dpToPx(getResources(), 30));
    }

    private void showDebugFragment() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("Debug Menu");

        // The activity must be a BaseActivity, or this cast throws.
        final BaseMenuNode[] menuItems = DebugUtils.getDebugMenuGroup((BaseActivity) getActivity());

        // The debug items are copied into an array one longer, with the language item last. The
        // dialog's which index maps straight into this array because the adapter holds the same
        // order.
        final BaseMenuNode[] menuItemsWithLanguage = new BaseMenuNode[menuItems.length + 1];
        for (int i = 0; i < menuItems.length; i++) {
            menuItemsWithLanguage[i] = menuItems[i];
        }
        menuItemsWithLanguage[menuItems.length] = new MenuNode(MENU_ITEM_LANG_CHANGE, R.drawable.v4_ic_menu__notification_policy, R.color.V4_Gray, getString(R.string.V4_MenuItem_ChangeLanguage));

        ArrayAdapter menuAdapter = new MenuItemsAdapter(getActivity(), menuItemsWithLanguage);
        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                BaseMenuNode item = menuItemsWithLanguage[which];

                // Groups open a submenu, and plain nodes only act when they carry the language id.
                // Items that pass neither instanceof check do nothing.
                if (item instanceof MenuGroup) {
                    showSubMenu((MenuGroup) item);
                } else if (item instanceof MenuNode) {
                    if (item.getId() == MENU_ITEM_LANG_CHANGE) {
                        /*
                         * Select language
                         */
                        BaseDialogFragment baseDialogFragment = new BaseDialogFragment(DialogRendererV4_LanguageSelection.class);
                        getActivityFragmentController().replaceFragment(baseDialogFragment, R.id.DialogFrame, true, null);
                    }
                }
            }
        });

        builder.show();
    }

    /**
     * Lists the group's items in a dialog, each drawn by a RendererV4_MenuNode. A click hands the
     * item at the same index in getItems() to the group's listener.
     */
    private void showSubMenu(final MenuGroup menuGroup) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(menuGroup.getTitle().resolveString());

        ArrayAdapter<BaseMenuNode> adapter = new ArrayAdapter<BaseMenuNode>(
                getActivity(), android.R.layout.select_dialog_singlechoice) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                RendererV4_MenuNode renderer = null;
                // A recycled row's tag is expected to hold its renderer. When either is missing, a
                // fresh renderer and view are built.
                if (convertView != null) {
                    renderer = (RendererV4_MenuNode) convertView.getTag();
                }

                if (convertView == null || renderer == null) {
                    renderer = new RendererV4_MenuNode();

                    renderer._createView(parent, LayoutInflater.from(getActivity()));
                }
                renderer.setPosition(position);
                // Every item in the group must be a MenuNode, or this cast throws.
                renderer.setItem((MenuNode) getItem(position));
                renderer.render();


                return renderer.getRootView();
            }
        };
        adapter.addAll(menuGroup.getItems());

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This reads getItems() again, so it relies on the array having the same order and
                // contents as when it was added to the adapter.
                menuGroup.getListener().onMenuNodeSelected(menuGroup.getItems()[which]);
            }
        });

        builder.show();
    }

    /**
     * Adapter for the top-level debug menu. It picks one of four renderers per row from the item's
     * exact class.
     */
    private static class MenuItemsAdapter extends ArrayAdapter<BaseMenuNode> {
        private LayoutInflater inflater;

        public MenuItemsAdapter(Context context, BaseMenuNode[] menuItems) {
            super(context, android.R.layout.select_dialog_singlechoice);
            inflater = LayoutInflater.from(context);

            addAll(menuItems);
        }

        @Override
        public int getItemViewType(int position) {

            BaseMenuNode menuNode = getItem(position);

            // Exact class comparison is used, so a subclass of any of these types matches none of
            // them.
            if (menuNode.getClass() == MenuNode.class) {
                return 0;
            }
            if (menuNode.getClass() == MenuSection.class) {
                return 1;
            }
            if (menuNode.getClass() == MenuGroup.class) {
                return 2;
            }
            if (menuNode.getClass() == MenuSeparator.class) {
                return 3;
            }


            // -1 is Adapter.ITEM_VIEW_TYPE_IGNORE, and getRenderer has no case for it.
            return -1;
        }

        @Override
        public int getViewTypeCount() {
            // This must equal the number of type values 0 to 3. Adding a type also needs a case in
            // getRenderer.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GenericRecylerAdapter.ItemRenderer renderer;

            BaseMenuNode item = getItem(position);

            // Because view types keep separate recycling pools, a reused convertView was built for
            // the same kind of item, so its tagged renderer fits this item.
            if (convertView == null) {
                renderer = getRenderer(position);

                renderer._createView(parent, inflater);

                convertView = renderer.getRootView();
            } else {
                renderer = (GenericRecylerAdapter.ItemRenderer) convertView.getTag();
            }
            // If the tag holds no renderer, the recycled view is returned without being
            // re-rendered.
            if (renderer != null) {
                renderer.setItem(item);
                renderer.setPosition(position);
                renderer.render();
            }

            return convertView;
        }

        /**
         * Maps the view type to a new renderer instance, one per created row view.
         */
        private GenericRecylerAdapter.ItemRenderer<? extends BaseMenuNode> getRenderer(int position) {
            int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case 0:
                    return new RendererV4_MenuNode();
                case 1:
                    return new RendererV4_MenuSection();
                case 2:
                    return new RendererV4_MenuGroup();
                case 3:
                    return new RendererV4_MenuSeparator();
            }
            return null;
        }
    }

}

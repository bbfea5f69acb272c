/*
 * Wraps one FragmentManager to add, replace, remove, show and hide fragments and to pop its back
 * stack. Every add, replace, remove, show and hide overload funnels into
 * executeFragmentTransaction. That method applies an optional animation, performs one operation,
 * optionally pushes a back-stack entry named by the tag, and commits allowing state loss. The
 * enable flag, set through enable(), blocks those transactions and two of the pop methods. A
 * dialog-shown flag is kept for IDialogStateHandler. Query helpers scan the manager's fragment
 * list for visible fragments.
 */
package com.syvatro.core.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.syvatro.core.R;
import com.syvatro.core.consts.AnimationType;
import com.syvatro.core.consts.FragmentTransactionType;
import com.syvatro.core.interfaces.IDialogStateHandler;
import com.syvatro.core.utils.AndroidLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentController extends AndroidLogger implements IDialogStateHandler {

    /**
     * Set once at construction; no method here replaces it.
     */
    private FragmentManager fragmentManager;
    private boolean mIsDialogShown;
    /**
     * Starts true; while false, executeFragmentTransaction, removeAllFragments and
     * dismissUpToFragmentByTag(String) return without touching the manager.
     */
    private boolean enable = true;

    public FragmentController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void replaceFragment(BaseFragment fragment, int containerId, String tag, boolean addToBackStack, AnimationType animationType) {
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.REPLACE, containerId, tag, addToBackStack, animationType);
    }

    public void replaceFragment(BaseFragment fragment, int containerId, boolean addToBackStack, AnimationType animationType) {
        // The fragment's TAG serves as both the fragment tag and the back-stack entry name.
        replaceFragment(fragment, containerId, fragment.TAG, addToBackStack, animationType);
    }

    public void addFragment(BaseFragment fragment, boolean addToBackStack) {
        // Container id 0 makes executeFragmentTransaction add the fragment with no view container,
        // and no animation is applied.
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.ADD, 0, fragment.TAG, addToBackStack, null);
    }

    public void addFragment(BaseFragment fragment, int containerId, boolean addToBackStack, AnimationType animationType) {
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.ADD, containerId, fragment.TAG, addToBackStack, animationType);
    }

    public void addFragment(BaseFragment fragment, int containerId, String tag, boolean addToBackStack, AnimationType animationType) {
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.ADD, containerId, tag, addToBackStack, animationType);
    }

    public void removeFragment(BaseFragment fragment) {
        removeFragment(fragment, null);
    }

    public void removeFragment(BaseFragment fragment, AnimationType animationType) {
        if (fragment == null) {
            return;
        }
        // The container id -1 is ignored for REMOVE, and removals are never pushed onto the back
        // stack, so Back cannot undo them.
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.REMOVE, -1, fragment.TAG, false, animationType);
    }

    public void removeFragment(BaseFragment fragment, String tag, AnimationType animationType) {
        if (fragment == null) {
            return;
        }
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.REMOVE, -1, tag, false, animationType);
    }

    public void removeAllFragments() {
        if (!enable) {
            return;
        }
        try {
            // Pops one entry per call until popBackStackImmediate returns false on an empty stack;
            // any exception is printed and ends the loop.
            while (getFragmentManager().popBackStackImmediate()) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAllFragmentsInStackUntil(Class<? extends BaseFragment> fragmentClass) {
        List<Fragment> fragments = getFragmentManager().getFragments();
        if (fragments == null) {
            return;
        }
        Collections.reverse(fragments);
        // Walks in reverse of the manager's order and removes every non-null fragment whose class
        // is not exactly fragmentClass, subclasses included, each in its own commit; afterwards
        // one back-stack entry is popped.
        for (Fragment fragment : fragments) {
            if (fragment != null && !fragment.getClass().equals(fragmentClass)) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        getFragmentManager().popBackStackImmediate();
    }

    public void hideFragment(BaseFragment fragment, boolean addToBackStack, AnimationType animationType) {
        // With a null tag, any back-stack entry pushed for a hide has no name, so the tag-based
        // dismiss methods cannot target it.
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.HIDE, -1, null, addToBackStack, animationType);
    }

    public void showFragment(BaseFragment fragment, boolean addToBackStack, AnimationType animationType) {
        executeFragmentTransaction(fragment, fragmentManager, FragmentTransactionType.SHOW, -1, null, addToBackStack, animationType);
    }

    public boolean dismissUpToFragmentByTag(String tag) {
        if (!enable) {
            return false;
        }
        // Flag 1 is POP_BACK_STACK_INCLUSIVE, so entries are popped down to and including the
        // newest one named tag; with no such entry nothing is popped and false is returned.
        return fragmentManager.popBackStackImmediate(tag, 1);
    }

    public boolean dismissUpToFragmentByTagExclusive(String tag) {
        // Flag 0 stops at the named entry and leaves it on top; unlike the inclusive form, this
        // ignores the enable flag.
        return fragmentManager.popBackStackImmediate(tag, 0);
    }

    public void dismissUpToFragmentByTag(Class<? extends BaseFragment> fragmentClass) {
        // Matches only entries named with the class's simple name, e.g. HomeFragment.class matches
        // "HomeFragment"; the pop result is dropped.
        dismissUpToFragmentByTag(fragmentClass.getSimpleName());
    }

    public void hideFragment(BaseFragment fragment) {
        hideFragment(fragment, false, null);
    }

    public void hideFragment(BaseFragment fragment, boolean addToBackStack) {
        hideFragment(fragment, addToBackStack, null);
    }

    public void showFragment(BaseFragment fragment) {
        showFragment(fragment, false);
    }

    public void showFragment(BaseFragment fragment, boolean addToBackStack) {
        showFragment(fragment, addToBackStack, null);
    }

    public boolean clearBackStackEntries() {
        boolean fragmentPopped = false;
        int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            // Entry 0 is the oldest, so popping inclusively by its id removes it and everything
            // above it, emptying the stack; with 0 entries false is returned.
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(0);
            fragmentPopped = fragmentManager.popBackStackImmediate(backStackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        return fragmentPopped;
    }

    public int getBackStackEntryCount() {
        return fragmentManager.getBackStackEntryCount();
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public List<Fragment> getListOfVisibleFragments() {
        List<Fragment> fragmentList = fragmentManager.getFragments();
        List<Fragment> result = new ArrayList<>();
        if (fragmentList == null) {
            return result;
        }
        for (Fragment fragment : fragmentList) {
            // isVisible needs the fragment added, not hidden and its view shown, so fragments
            // hidden through hideFragment are left out.
            if (fragment != null && fragment.isVisible()) {
                result.add(fragment);
            }
        }
        return result;
    }

    public String getListOfVisibleFragmentsAsString() {
        List<Fragment> list = getListOfVisibleFragments();
        return (list != null ? list.toString() : "");
    }

    public BaseFragment getCurrentVisibleFragment() {
        // Scans a copy of the manager's list rather than the list itself.
        List<Fragment> fragmentList = new ArrayList<>(fragmentManager.getFragments());

        if (fragmentList.size() == 0) {
            return null;
        }
        Fragment visibleFragment = null;
        // When several fragments are visible, the last BaseFragment in the manager's order wins;
        // other fragment types are skipped.
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof BaseFragment && fragment.isVisible()) {
                visibleFragment = fragment;
            }
        }
        // Null when no BaseFragment is visible.
        return (BaseFragment) visibleFragment;
    }

    private void executeFragmentTransaction(BaseFragment fragment, FragmentManager fragmentManager,
                                            FragmentTransactionType fragmentTransactionType, int containerId, String tag,
                                            boolean addToBackStack, AnimationType animationType) {
        if (!enable) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // With no animation type, the transaction gets neither a transition nor custom animations.
        if (animationType != null) {
            switch (animationType) {
                // OPEN and CLOSE use the framework's standard transitions; the other cases set
                // enter and exit animations from this module's resources.
                case OPEN:
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    break;
                case CLOSE:
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                    break;
                case FADE:
                    ft.setCustomAnimations(R.anim.fade_in_fragment, R.anim.fade_out_fragment);
                    break;
                case FLIP:
                    ft.setCustomAnimations(R.anim.rotate_center, R.anim.rotate_center);
                    break;
                case SLIDE_TOP_DOWN:
                    ft.setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_top);
                    break;
                case LEFT_TRANSITION:
                    ft.setCustomAnimations(R.anim.fly_in_from_right, R.anim.fly_out_to_left);
                    break;
            }
        }
        switch (fragmentTransactionType) {
            case REPLACE:
                ft.replace(containerId, fragment, tag);
                break;
            case ADD:
                if (containerId != 0) {
                    ft.add(containerId, fragment, tag);
                } else {
                    ft.add(fragment, tag);
                }
                break;
            case REMOVE:
                ft.remove(fragment);
                break;
            case SHOW:
                ft.show(fragment);
                break;
            case HIDE:
                ft.hide(fragment);
                break;
            case ATTACH:
                ft.attach(fragment);
                break;
            case DETACH:
                ft.detach(fragment);
                break;
        }
        // The entry is named with the same tag that dismissUpToFragmentByTag looks up.
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }

        // The commit may happen after the activity has saved its state, so the change can be lost
        // on restore; it runs asynchronously unless executePendingTransactions is called.
        ft.commitAllowingStateLoss();
    }

    public void removeLastFragment() {
        // Pops synchronously regardless of the enable flag; an empty stack is simply left as it
        // is.
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void setIsDialogShown(boolean isShown) {
        // Only stored and returned here; nothing in this class branches on it.
        mIsDialogShown = isShown;
    }

    @Override
    public boolean isDialogShown() {
        return mIsDialogShown;
    }

    public void enable(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnabled() {
        return enable;
    }

    public Fragment findFragmentByTag(String tag) {
        return getFragmentManager().findFragmentByTag(tag);
    }

    public void executePendingTransactions() {
        getFragmentManager().executePendingTransactions();
    }

    public void refreshTopFragment() {
        BaseFragment fragment = getCurrentVisibleFragment();
        // With no visible fragment there is nothing to refresh.
        if (fragment == null) {
            return;
        }
        // The container id is read from the parent of the fragment's root view before the pop
        // detaches it.
        int id = ((View) fragment.getRootView().getParent()).getId();
        // Pops the top entry, then puts the same fragment instance back into that container,
        // pushing a new entry named by its TAG.
        fragmentManager.popBackStackImmediate();
        replaceFragment(fragment, id, true, null);
    }
}

/*
 * Builds an activity entirely from Intent extras. The composeIntent overloads write a screen name,
 * fragment classes, a layout id, a parent view id and a back-stack flag. onCreate then calls
 * createView, which reads those extras back, applies an optional theme and layout, and on first
 * creation instantiates the listed fragment classes into the parent view. addFragment and
 * removeFragment keep fragList in step, and key events and back presses are passed to those
 * fragments in attach order before the activity's default handling.
 */
package com.syvatro.core.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Window;

import com.syvatro.core.consts.IntentKeys;
import com.syvatro.mypermissions.utils.Tools;

import java.util.Vector;

public class SmartActivity extends BaseActivity implements IntentKeys {

    /**
     * Comes from the named constructor or, failing that, from the ACTIVITY_NAME extra in
     * createView. If both are missing, createView throws.
     */
    protected String screenName;
    /**
     * The BaseFragments attached to this activity, in the order they were attached.
     */
    protected final Vector<BaseFragment> fragList = new Vector<BaseFragment>();

    private static Intent composeIntent(final Context context, final String name) {
        // Fixes the target to SmartActivity itself, so the addToStack overloads that use this
        // helper never launch a subclass.
        return composeIntent(context, name, SmartActivity.class);
    }

    private static Intent composeIntent(final Context context, final String name,
            final Class<? extends SmartActivity> activityType) {
        final Intent intent = new Intent(context, activityType);
        intent.putExtra("ACTIVITY_NAME", name);
        return intent;
    }

    /**
     * Create a new intent for the SmartActivity
     *
     * @param name a name for the activity
     */
    @SuppressWarnings("unchecked")
    public static Intent composeIntent(final Context context, final String name,
            final Class<? extends SmartActivity> activityType, final Class<? extends BaseFragment>... fragmentsTypes) {
        final Intent intent = composeIntent(context, name, activityType);
        // The Class array is stored as a Serializable extra; createView reads it back as Object[]
        // and casts each element.
        intent.putExtra("FRAGMENTS_TYPES", fragmentsTypes);
        return intent;
    }

    /**
     * Create a new intent for the SmartActivity
     *
     * @param name a name for the activity
     */
    public static Intent composeIntent(final Context context, final String name, final int layoutId,
            final int parenrViewId, final Class<? extends BaseFragment>... fragmentsTypes) {
        return composeIntent(context, name, layoutId, parenrViewId, SmartActivity.class, fragmentsTypes);
    }

    /**
     * Create a new intent for the SmartActivity
     *
     * @param name a name for the activity
     */
    public static Intent composeIntent(final Context context, final String name, final int layoutId,
            final int parenrViewId, final Class<? extends SmartActivity> activityType,
            final Class<? extends BaseFragment>... fragmentsTypes) {
        final Intent intent = composeIntent(context, name, activityType);
        intent.putExtra("FRAGMENTS_TYPES", fragmentsTypes);
        // PARENT_VIEW_ID names the view inside the layout that receives the fragments. Without it,
        // createView adds them to android.R.id.content.
        intent.putExtra("PARENT_VIEW_ID", parenrViewId);
        intent.putExtra("LAYOUT_ID", layoutId);
        return intent;
    }

    /**
     * Create a new intent for the SmartActivity
     */
    public static Intent composeIntent(final Context context, final String name, final boolean addToStack,
            final Class<? extends BaseFragment>... fragmentsTypes) {
        final Intent intent = composeIntent(context, name);
        intent.putExtra("FRAGMENTS_TYPES", fragmentsTypes);
        intent.putExtra("ADD_TO_STACK", addToStack);
        return intent;
    }

    /**
     * Create a new intent for the SmartActivity
     */
    public static Intent composeIntent(final Context context, final String name, final int layoutId,
            final boolean addToStack, final Class<? extends BaseFragment>... fragmentsTypes) {
        final Intent intent = composeIntent(context, name);
        intent.putExtra("FRAGMENTS_TYPES", fragmentsTypes);
        // No parent id is stored, so the fragments go into android.R.id.content rather than into a
        // view of this layout.
        intent.putExtra("LAYOUT_ID", layoutId);
        intent.putExtra("ADD_TO_STACK", addToStack);
        return intent;
    }

    /**
     * A subclass can pass a fixed name here, so its intents do not need ACTIVITY_NAME.
     */
    public SmartActivity(final String activityName) {
        this.screenName = activityName;
    }

    public SmartActivity() {
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before content is set: super.onCreate sets the
        // stack container, and createView, which runs after it, the intent's layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        createView(savedInstanceState);
    }

    @Override
    public void addFragment(BaseFragment fragment) {
        super.addFragment(fragment);
        // Appending after the base call keeps fragList in attach order, which is the order key and
        // back events are offered in.
        fragList.add(fragment);
    }

    @Override
    public void removeFragment(BaseFragment fragment) {
        super.removeFragment(fragment);
        // Vector.remove drops the first equal entry and does nothing for a fragment that was never
        // added.
        fragList.remove(fragment);
    }

    public final BaseFragment[] getFragments() {
        // Returns a copy, so handlers that add or remove fragments while events are dispatched do
        // not disturb the loop over it.
        return fragList.toArray(new BaseFragment[fragList.size()]);
    }

    /**
     * The first attached fragment of the given type, or null.
     */
    public final <Type> Type getFragmentByType(Class<Type> fragmentType) {
        for (BaseFragment fragment : getFragments()) {
            // isInstance also matches subclasses and interfaces; passing an interface returns the
            // first attached fragment that implements it.
            if (fragmentType.isInstance(fragment))
                return fragmentType.cast(fragment);
        }
        return null;
    }

    /**
     * Starts the intent that was handed over in the DELEGATION_INTENT extra, if there is one.
     */
    protected boolean checkDelegations(final Intent intent) {
        // The return value tells the caller whether another activity was started instead.
        final Intent delegationIntent = intent.getParcelableExtra("DELEGATION_INTENT");
        if (delegationIntent == null)
            return false;
        startActivity(delegationIntent);
        return true;
    }

    protected void createView(final Bundle savedInstanceState) {
        if (this.screenName == null) {
            this.screenName = getIntent().getStringExtra("ACTIVITY_NAME");
        }
        if (this.screenName == null) {
            throw new IllegalArgumentException("Nameless Activity");
        }

        final int theme = getIntent().getIntExtra("OVERRIDE_THEME", -1);
        // -1 is the "not set" value. The theme is applied before setContentView, so the layout
        // inflates with it.
        if (theme != -1) {
            setTheme(theme);
        }

        int layoutId = getIntent().getIntExtra("LAYOUT_ID", -1);

        if (layoutId != -1) {
            setContentView(layoutId);
        }

        int parenrViewId = getIntent().getIntExtra("PARENT_VIEW_ID", -1);
        // Falls back to the activity's root content view when no PARENT_VIEW_ID was given.
        if (parenrViewId == -1) {
            parenrViewId = android.R.id.content;
        }

        final Object[] fragmentsTypesAsObjects = (Object[]) getIntent().getSerializableExtra("FRAGMENTS_TYPES");

        // At least one of LAYOUT_ID and FRAGMENTS_TYPES is required; an intent carrying only a
        // name fails here.
        if (layoutId == -1 && fragmentsTypesAsObjects == null) {
            throw new IllegalArgumentException("NO layout id or fragments types specified");
        }

        // The bundle is non-null only on recreation, when the FragmentManager restores the
        // fragments itself; adding them again would duplicate them.
        if ((savedInstanceState == null) && (fragmentsTypesAsObjects != null)) {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Removes already tracked fragments, newest first, then runs the transaction at once
            // so the adds below start from an emptied container.
            final BaseFragment[] frags = this.fragList.toArray(new BaseFragment[this.fragList.size()]);
            for (int i = frags.length - 1; i >= 0; --i) {
                final BaseFragment fragment = frags[i];
                ft.detach(fragment);
                ft.remove(fragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();

            ft = getSupportFragmentManager().beginTransaction();
            // The listed classes are instantiated and added to the parent view in array order.
            for (final Object object : fragmentsTypesAsObjects) {
                @SuppressWarnings("unchecked")
                final Class<? extends BaseFragment> fragmentType = (Class<? extends BaseFragment>) object;
                final Fragment finalFragment = Tools.createNewInstance(fragmentType);
                ft.add(parenrViewId, finalFragment);
            }
            ft.commitAllowingStateLoss();
            // Executing at once makes the new fragments attached by the time onCreate returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean processed = false;
        final BaseFragment[] fragments = getFragments();
        for (final BaseFragment fragment : fragments) {
            // The non-short-circuit |= offers the event to every fragment even after one handles
            // it; fragments returning false then true still give true.
            processed |= fragment.onKeyUp(keyCode, event);
        }
        processed |= super.onKeyUp(keyCode, event);
        return processed;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean processed = false;
        final BaseFragment[] fragments = getFragments();
        for (final BaseFragment fragment : fragments) {
            processed |= fragment.onKeyDown(keyCode, event);
        }
        // The activity's default handling always runs too; its result only adds to the combined
        // flag.
        processed |= super.onKeyDown(keyCode, event);
        return processed;
    }

    @Override
    public void onBackPressed() {
        boolean block = false;
        final BaseFragment[] fragments = getFragments();
        for (final BaseFragment fragment : fragments) {
            // Every fragment is asked. If any returns true, the default back action, such as
            // finishing the activity, is skipped.
            block |= fragment.onBackPressed();
        }
        if (!block) {
            super.onBackPressed();
        }
    }

}

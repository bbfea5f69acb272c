/*
 * Lists every NotificationPolicy value as a checkable row. Tapping a row saves the policy through
 * V4_RuntimeManager, redraws the rows, reports a screen view named after the policy and closes the
 * dialog with a back press. Rows read the current policy from V4_PreferencesManager, so the check
 * mark follows whatever that preference holds.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.consts.IntentKeys;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseDialogRenderer;
import com.syvatro.mypermissions.consts.NotificationPolicy;
import com.syvatro.mypermissions.managers.V4_PreferencesManager;
import com.syvatro.mypermissions.managers.apps.V4_RuntimeManager;

public class DialogRendererV4_NotificationPolicy extends BaseDialogRenderer implements IntentKeys, GenericRecylerAdapter.OnRecyclerItemClickListener {

    private GenericRecylerAdapter<NotificationPolicy> recyclerAdapter;

    public DialogRendererV4_NotificationPolicy() {
        super(R.layout.v4_dialog__notification_policy, V4_DialogsIds.NotificationPolicy.ordinal(), "/v4/PM/NotificationPolicySelection");
    }

    @Override
    protected void extractViews(View rootView) {
        setCancellable(true);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.Recycler_NotificationPolicy);
        recyclerAdapter = new GenericRecylerAdapter<>(dialogFragment, RendererV4_NotificationPolicy.class);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplication(), LinearLayoutManager.VERTICAL, false));

        // The list is built from values(), so a row position maps back to the same constant in
        // onItemClicked.
        ArrayDataModel<NotificationPolicy> dataModel = new ArrayDataModel<>(NotificationPolicy.class, NotificationPolicy.values());
        recyclerAdapter.setDataModel(dataModel);
        recyclerView.setAdapter     (recyclerAdapter);
        recyclerAdapter.setItemClickedListener(this);
        recyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View view, int position) {

        adapter.notifyDataSetChanged();

        NotificationPolicy  policy   = NotificationPolicy.values()[position];
        getManager(V4_RuntimeManager.class).setNotificationPolicy(policy);

        ((RendererV4_NotificationPolicy)view.getTag()).render();
        recyclerAdapter.notifyDataSetChanged();

        // For example, choosing a constant named X reports "/v4/PM/NotificationPolicySelection/X".
        sendView(String.format("/v4/PM/NotificationPolicySelection/%s", policy.name()));
        // Closes the dialog through the activity's back handling rather than dismissDialog.
        dialogFragment.getActivity().onBackPressed();
    }

    @Override
    protected void renderImpl(Bundle arguments) { }


    public final static class RendererV4_NotificationPolicy extends GenericRecylerAdapter.ItemRenderer<NotificationPolicy> {

        private TextView name;
        private CheckBox checkbox;
        private TextView description;

        public RendererV4_NotificationPolicy() {
            super(R.layout.v4_renderer__notification_policy);
        }

        @Override
        protected void extractViews(View rootView) {
            name            = (TextView) rootView.findViewById(R.id.Label_Name);
            checkbox        = (CheckBox) rootView.findViewById(R.id.Checkbox_Policy);
            description     = (TextView) rootView.findViewById(R.id.Label_Description);

            description.setVisibility(View.GONE);
        }

        @Override
        protected void render(NotificationPolicy val) {
            // The current value comes from V4_PreferencesManager, not from the V4_RuntimeManager
            // that onItemClicked writes to.
            NotificationPolicy current = getManager(V4_PreferencesManager.class).notificationsPolicy.get();
            name.setText            (val.labelId);
            // Reset first because recycled rows may still show an earlier check.
            checkbox.setChecked(false);

            if (current == val) {
                name.setTypeface(null, Typeface.BOLD);
                checkbox.setChecked(true);
            }

        }
    }

}

/*
 * Shows LocaleManager's supported languages as a list of checkable rows. Tapping a row switches
 * the application locale and closes the dialog; the cancel button closes it without changing
 * anything. Each row bolds and checks the language that LocaleManager reports as current.
 */
package com.syvatro.mypermissions.v4.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvatro.core.R;
import com.syvatro.core.managers.LocaleManager;
import com.syvatro.core.recycler.ArrayDataModel;
import com.syvatro.core.recycler.GenericRecylerAdapter;
import com.syvatro.core.ui.BaseDialogRenderer;

public class DialogRendererV4_LanguageSelection extends BaseDialogRenderer implements GenericRecylerAdapter.OnRecyclerItemClickListener {

    private GenericRecylerAdapter<LocaleManager.LanguageLocale> adapter;

    protected DialogRendererV4_LanguageSelection() {
        super(R.layout.v4_dialog__language_selection, V4_DialogsIds.LanguageSelection.ordinal(), "/v4/PM/LanguageSelection");
    }

    @Override
    protected void extractViews(View rootView) {
        // Lets the dialog be dismissed without picking a language.
        setCancellable(true);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.Recycler_SupportedLanguages);
        adapter = new GenericRecylerAdapter<>(dialogFragment, RendererV4_LanguageSelection.class);

        // onItemClicked indexes getSupportedLanguages() by the same row position, so that array
        // must keep the same order between the two calls.
        ArrayDataModel<LocaleManager.LanguageLocale> dataModel = new ArrayDataModel<>(LocaleManager.LanguageLocale.class,getManager(LocaleManager.class).getSupportedLanguages());
        adapter.setDataModel(dataModel);

        recyclerView.setLayoutManager(new LinearLayoutManager(dialogFragment.getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter     (adapter);

        adapter.setItemClickedListener(this);

        // Only the cancel button is wired to onClick; list rows report through onItemClicked.
        rootView.findViewById(R.id.ButtonDialog_Cancel).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {

        // Clicks on any other view are ignored.
        if(view.getId() == R.id.ButtonDialog_Cancel) {
            dismissDialog(view.getId());
            return;
        }
    }


    @Override
    protected void renderImpl(Bundle arguments) {

    }

    @Override
    public void onItemClicked(RecyclerView.Adapter<?> adapter, View view, int position) {
        // The locale is changed after the refresh and the dialog is then closed, with the list's
        // id passed as the dismissing id.
        adapter.notifyDataSetChanged();
        getManager(LocaleManager.class).changeApplicationLocale(getManager(LocaleManager.class).getSupportedLanguages()[position]);
        dismissDialog(R.id.Recycler_SupportedLanguages);
    }


    public static class RendererV4_LanguageSelection extends GenericRecylerAdapter.ItemRenderer<LocaleManager.LanguageLocale> {

        private TextView name;
        private CheckBox checkbox;
        private TextView description;

        protected RendererV4_LanguageSelection() {
            // Reuses the notification policy row layout, with its description line hidden.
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
        protected void render(LocaleManager.LanguageLocale languageLocale) {
            name.setText(languageLocale.name);

            LocaleManager.LanguageLocale locale = getManager(LocaleManager.class).getCurrentLanguage();
            // Unchecked first because rows are recycled; the current language is matched by
            // identity, so getCurrentLanguage must return one of the same LanguageLocale objects.
            checkbox.setChecked(false);

            if (locale == languageLocale) {
                name.setTypeface(null, Typeface.BOLD);
                checkbox.setChecked(true);
            }

        }
    }

}

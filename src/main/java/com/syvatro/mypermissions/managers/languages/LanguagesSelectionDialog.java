/*
 * Shows a dialog listing the languages LocaleManager supports, with the one matching the current
 * app locale in bold. Choosing a row switches the application locale through LocaleManager,
 * cancels the dialog and then runs the optional action given to the constructor. The list and its
 * adapter are built in onCreateView, while onCreateDialog keeps the first Dialog it creates and
 * returns that same one on later calls.
 */
package com.syvatro.mypermissions.managers.languages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syvatro.core.old.OldDialogFragment;
import com.syvatro.mypermissions.R;
import com.syvatro.mypermissions.managers.languages.LocaleManager.LanguageLocale;

import java.util.Locale;

public class LanguagesSelectionDialog extends OldDialogFragment {

	private Dialog onCreateDialog;
	private ListView languagesList;
	private LayoutInflater layoutInflater;
	/**
	 * Optional callback run after a language is picked; only the Runnable constructor sets it, so
	 * with the other two it stays null and nothing extra runs.
	 */
	private Runnable uiAction;

	public LanguagesSelectionDialog() {
		super(0, 0);
	}

	public LanguagesSelectionDialog(int titleId, int bodyId) {
		super(titleId, bodyId);
	}

	public LanguagesSelectionDialog(Runnable uiAction) {
		super(0, 0);
		this.uiAction = uiAction;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View convertView = inflater.inflate(R.layout.languages_list_dialog, container);
		this.languagesList = (ListView) convertView.findViewById(R.id.LanguagesList);

		// The row inflater comes from the application context and is kept in a field so the
		// anonymous adapter below can reach it.
		this.layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final ArrayAdapter<LanguageLocale> languagesAdapter = new ArrayAdapter<LanguageLocale>(getActivity(), R.layout.list_node__languages) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list hands one in and inflates a new row only
				// when none is available.
				if (convertView == null) {
					convertView = layoutInflater.inflate(R.layout.list_node__languages, null);
				}
				TextView languageName = (TextView) convertView.findViewById(R.id.LanguageName);
				TextView languageLocale = (TextView) convertView.findViewById(R.id.LanguageLocale);
				languageName.setText(getItem(position).name);
				languageLocale.setText(getItem(position).localeString);

				Locale current = application.getResources().getConfiguration().locale;
				// A row counts as current when the app locale string starts with the row's code,
				// so a bare language code covers every country variant: with current locale en_US
				// the "en" row is bold, and with pt_BR the "pt_BR" row is.
				boolean isCurrentLocale = current.toString().startsWith(getItem(position).localeString);
				// Style is set to bold or normal on every call, since a recycled row may still
				// carry the style of an earlier position.
				languageName.setTypeface(null, isCurrentLocale ? Typeface.BOLD : Typeface.NORMAL);
				languageLocale.setTypeface(null, isCurrentLocale ? Typeface.BOLD : Typeface.NORMAL);

				return convertView;
			}
		};
		this.languagesList.setAdapter(languagesAdapter);

		// Rows are added after the adapter is attached and appear in the order
		// getSupportedLanguages returns them.
		LanguageLocale[] languages = getManager(LocaleManager.class).getSupportedLanguages();
		for (int i = 0; i < languages.length; i++) {
			languagesAdapter.add(languages[i]);
		}

		this.languagesList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LanguageLocale item = (LanguageLocale) languagesAdapter.getItem(position);
				LocaleManager localeManager = getManager(LocaleManager.class);
				localeManager.changeApplicationLocale(item);
				// The locale is changed before the dialog closes and before uiAction runs, so the
				// callback runs with the new locale already applied.
				getDialog().cancel();

				if (uiAction != null) {
					uiAction.run();
				}
			}
		});
		return convertView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds the dialog once; repeated calls return the same instance instead of a new one.
		if (this.onCreateDialog == null) {
			this.onCreateDialog = super.onCreateDialog(savedInstanceState);
		}
		return onCreateDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

}

/*
 * Shows the supported languages in a list dialog. When one is tapped, it switches the application
 * locale through LocaleManager, closes the dialog and then runs an optional callback. onCreateView
 * builds an ArrayAdapter whose rows bold the language matching the current configuration locale,
 * fills it from getSupportedLanguages and wires the click handler. onCreateDialog hands back one
 * cached Dialog per instance.
 */
package com.syvatro.core.managers.locale;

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

import com.syvatro.core.R;
import com.syvatro.core.managers.locale.LocaleManager.LanguageLocale;
import com.syvatro.core.old.OldDialogFragment;

import java.util.Locale;

public class LanguagesSelectionDialog extends OldDialogFragment 
{

	private ListView languagesList;
	private LayoutInflater layoutInflater; 
	/**
	 * Optional callback run after a selection; it stays null when either of the other constructors
	 * is used.
	 */
	private Runnable uiAction;
	
	/**
	 * No-argument form with no callback, so a tap only changes the locale and closes the dialog.
	 */
	public LanguagesSelectionDialog() 
	{
		super(0, 0);
	}
	
	public LanguagesSelectionDialog(int title, int body) 
	{
		super(title, body);
	}

	/**
	 * The dialog has no title or body resources, so both are passed as 0. The uiAction is not kept
	 * when the dialog is recreated, so the click handler runs it only when it is set.
	 */
	public LanguagesSelectionDialog(Runnable uiAction) 
	{
		super(0, 0);
		this.uiAction =uiAction;
	}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.languages_list_dialog, container);
		languagesList = (ListView)view.findViewById(R.id.LanguagesList);
		// Row views are later inflated with this application-context inflater rather than with the
		// inflater passed in.
		layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ArrayAdapter<LocaleManager.LanguageLocale> languagesAdapter = new ArrayAdapter<LocaleManager.LanguageLocale>((Context) getActivity() ,R.layout.list_node__languages)
		{
			@Override
			public View getView(int position, View convertView,ViewGroup parent) 
			{
				
				// first check to see if the view is null. if so, we have to
				// inflate it.
				if (convertView == null) 
				{
					// A recycled convertView is reused as is; only a null one is inflated, with no
					// parent.
					convertView = layoutInflater.inflate(R.layout.list_node__languages, null);
				}
				final  TextView languageName =(TextView)convertView.findViewById(R.id.LanguageName);
				final TextView languageLocale = (TextView)convertView.findViewById(R.id.LanguageLocale);
				languageName.setText(getItem(position).name);
				languageLocale.setText(getItem(position).localeString);
				Locale locale =application.getResources().getConfiguration().locale;
				// A row is bold when the current locale string starts with the row's code. With
				// locale en_US, English ("en") matches; with pt_BR, Portuguese ("pt_BR") matches.
				final boolean isBold = locale.toString().startsWith(getItem(position).localeString);
				languageName.setTypeface(null,isBold?Typeface.BOLD :Typeface.NORMAL);
				languageLocale.setTypeface(null, isBold? Typeface.BOLD : Typeface.NORMAL);
				
				
				return convertView;
			}
		};
		
		languagesList.setAdapter(languagesAdapter);

		// Items are added after setAdapter, and ArrayAdapter.add notifies the list by default, so
		// rows appear without a separate refresh.
		LanguageLocale[] supportedLanguages = getManager(LocaleManager.class).getSupportedLanguages();
		for (int i=0 ; i < supportedLanguages.length ; i++)
			languagesAdapter.add(supportedLanguages[i]);
		
		languagesList.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> listView, View selectedNode, int position,long id) 
			{
				LanguageLocale language =languagesAdapter.getItem(position);
				LocaleManager manager= getManager(LocaleManager.class);
				// The locale is changed before the dialog is cancelled and before uiAction runs,
				// so the callback already sees the new configuration.
				manager.changeApplicationLocale(language);
				getDialog().cancel();
				if (uiAction != null)
					uiAction.run();
			}
		});
		return view;
	}
	
	/**
	 * Caches the first Dialog so that repeated onCreateDialog calls on this instance return the
	 * same object instead of building a new one.
	 */
	private Dialog onCreateDialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		if (onCreateDialog == null)
			onCreateDialog = super.onCreateDialog(savedInstanceState);
		return  onCreateDialog;
	}
	
	@Override 
	public void onDismiss(DialogInterface dialog) 
	{
		super.onDismiss(dialog);
	}
	
}

/*
 * Holds the list of supported languages and changes locale in two ways. changeApplicationLocale
 * rewrites the application's Resources configuration, while changeDeviceLocale reaches hidden
 * system classes by reflection to update the device-wide configuration. init must run before
 * getSupportedLanguages returns anything but null, since init fills the list from every
 * LanguageLocale value. openLanguagesSelectionMenu posts an activity action that shows
 * LanguagesSelectionDialog, which lists those languages and calls changeApplicationLocale on a
 * tap.
 */
package com.syvatro.core.managers.locale;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.BaseManager;
import com.syvatro.core.ui.BaseActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class LocaleManager extends BaseManager
{

	/**
	 * Locale applied at init when the delegator reports a debug simulation.
	 */
	public static final LanguageLocale DefaultLanguage = LanguageLocale.English;
	
	private LanguageLocale[] supportedLanguages;

	/**
	 * Keeps the varargs array itself, so getSupportedLanguages hands out that same array and any
	 * change to it affects later readers.
	 */
	private final void setSupportedLanguages(LanguageLocale ... languages)
	{
		this.supportedLanguages = languages;
	}
	
	public LanguageLocale[] getSupportedLanguages() 
	{
		return supportedLanguages;
	}
	
	@Override
	protected void init() 
	{
		setSupportedLanguages(LanguageLocale.values());
		// The locale is forced to DefaultLanguage only in debug simulation; otherwise init leaves
		// the configuration untouched.
		if (managerDelegator.isDebugSimulation())
		changeApplicationLocale(DefaultLanguage);
	}
	
	
	
	/**
	 * Sets the locale on the Configuration held by the application's Resources and pushes it back
	 * with updateConfiguration. Later resource lookups through those Resources then use the new
	 * language.
	 */
	public final void changeApplicationLocale(LanguageLocale newLocale)
	{
		Resources res = application.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = newLocale.getLocale();
		res.updateConfiguration(conf, dm);
	}
	
	/**
	 * Reads the system configuration via ActivityManagerNative.getDefault and
	 * IActivityManager.getConfiguration, sets the new locale and the userSetLocale flag, then
	 * writes it back with updateConfiguration. Any exception along the way becomes a
	 * ChangeLocaleException naming the enum constant, e.g. "Error changing locale to: Korian".
	 */
	public final void changeDeviceLocale(LanguageLocale newLocale) throws ChangeLocaleException
	{
		try 
		{
			Class<?> classActivityManagerNative = this.getClass().getClassLoader().loadClass("android.app.ActivityManagerNative");
			 
			Method getDefault = classActivityManagerNative.getDeclaredMethod("getDefault");
			 
			Class<?> classIActivityManager=this.getClass().getClassLoader().loadClass("android.app.IActivityManager");
			
			Method getConfiguration=classIActivityManager.getDeclaredMethod("getConfiguration");
			
			Method updateConfiguation=classIActivityManager.getDeclaredMethod("updateConfiguration", Configuration.class);
			
			// All classes, methods and the field are looked up before anything is invoked, so a
			// missing member fails before the configuration is read or changed.
			Field field = Configuration.class.getDeclaredField("userSetLocale");
			
			Object activityManager= getDefault.invoke(null);
			
			Configuration config=(Configuration) getConfiguration.invoke(activityManager);
			
			config.locale=newLocale.getLocale();
			
			field.set(config, true);
			
			updateConfiguation.invoke(activityManager, config);
			
		} 
		catch(Exception e)
		{
			throw new ChangeLocaleException("Error changing locale to: " + newLocale);		
		}
	}
	
	/**
	 * The dialog is created inside the posted action, using the BaseActivity that the action
	 * receives. It is shown on that activity's support fragment manager under the tag "Languages
	 * Selection".
	 */
	public final void openLanguagesSelectionMenu(final Runnable runnable) 
	{
		application.postActivityAction(new ActivityStackAction() 
		{
			@Override
			public void execute(BaseActivity activity) 
			{
				LanguagesSelectionDialog languagesDialog = new LanguagesSelectionDialog(runnable);
				languagesDialog.show(activity.getSupportFragmentManager(), "Languages Selection");
			}
		});
	}

	/**
	 * Checked exception thrown only by changeDeviceLocale here; its four constructors mirror those
	 * of Exception.
	 */
	public static final class ChangeLocaleException extends Exception
	{
		private static final long serialVersionUID = 4667069714720285144L;

		public ChangeLocaleException() 
		{
			super();
		}
		public ChangeLocaleException(String detailMessage, Throwable throwable) 
		{
			super(detailMessage, throwable);
		}
		public ChangeLocaleException(String detailMessage) 
		{
			super(detailMessage);
		}
		public ChangeLocaleException(Throwable throwable) 
		{
			super(throwable);
		}
	}
	/**
	 * Languages offered to the user. name is the text shown in the dialog row, and localeString is
	 * both the row's second line and the prefix used to bold the current language.
	 */
	public enum LanguageLocale
	{
		
		English  ("English", "en"),
		Arabic 	 ("Arabic", "ar"),
		German 	 ("German", "de"),
		Spanish	 ("Spanish", "es"),
		Franch   ("Franch", "fr"),
		Italian  ("Italian", "it"),
		Japanese ("Japanese", "ja"), 
		Portuguese("Portuguese","pt_BR"),
		Korian ("Korean","ko"),
		Russian ("Russian","ru"),
		Chinese_PRC("Chinese_PRC", "zh_CN");
		
		
		String name;
		String localeString;
		
		LanguageLocale(String name, String localeString) 
		{
			this.name = name;
			this.localeString = localeString;
		}
		
		public Locale getLocale()
		{
			// Splits on "_", so "pt_BR" gives language "pt" with country "BR", while "en" gives a
			// language-only Locale.
			String[] localeParams= localeString.split("_");
			return  (localeParams.length == 1? 
					new Locale(localeParams[0]): 
					new Locale(localeParams[0], localeParams[1]));
		}
	}
	
	/**
	 * Every entry's string has the form language_country, which getLocale relies on. An entry
	 * without "_" would make localeParams[1] throw ArrayIndexOutOfBoundsException.
	 */
	public enum AllAvailableLocale
	{
		ar_EG("Arabic, Egypt", "ar_EG"),
		ar_IL("Arabic, Israel", "ar_IL"),
		bg_BG("Bulgarian, Bulgaria", "bg_BG"),
		ca_ES("Catalan, Spain", "ca_ES"),
		cs_CZ("Czech, Czech Republic", "cs_CZ"),
		da_DK("Danish, Denmark", "da_DK"),
		de_AT("German, Austria", "de_AT"),
		de_CH("German, Switzerland", "de_CH"),
		de_DE("German, Germany", "de_DE"),
		de_LI("German, Liechtenstein", "de_LI"),
		el_GR("Greek, Greece", "el_GR"),
		en_AU("English, Australia", "en_AU"),
		en_CA("English, Canada", "en_CA"),
		en_GB("English, Britain", "en_GB"),
		en_IE("English, Ireland", "en_IE"),
		en_IN("English, India", "en_IN"),
		en_NZ("English, New Zealand", "en_NZ"),
		en_SG("English, Singapore", "en_SG"),
		en_US("English, US", "en_US"),
		en_ZA("English, South Africa", "en_ZA"),
		es_ES("Spanish", "es_ES"),
		es_US("Spanish, US", "es_US"),
		fi_FI("Finnish, Finland", "fi_FI"),
		fr_BE("French, Belgium", "fr_BE"),
		fr_CA("French, Canada", "fr_CA"),
		fr_CH("French, Switzerland", "fr_CH"),
		fr_FR("French, France", "fr_FR"),
		he_IL("Hebrew, Israel", "he_IL"),
		hi_IN("Hindi, India", "hi_IN"),
		hr_HR("Croatian, Croatia", "hr_HR"),
		hu_HU("Hungarian, Hungary", "hu_HU"),
		id_ID("Indonesian, Indonesia", "id_ID"),
		it_CH("Italian, Switzerland", "it_CH"),
		it_IT("Italian, Italy", "it_IT"),
		ja_JP("Japanese", "ja_JP"),
		ko_KR("Korean", "ko_KR"),
		lt_LT("Lithuanian, Lithuania", "lt_LT"),
		lv_LV("Latvian, Latvia", "lv_LV"),
		nb_NO("Norwegian-Bokmol, Norway", "nb_NO"),
		nl_BE("Dutch, Belgium", "nl_BE"),
		nl_NL("Dutch, Netherlands", "nl_NL"),
		pl_PL("Polish", "pl_PL"),
		pt_BR("Portuguese, Brazil", "pt_BR"),
		pt_PT("Portuguese, Portugal", "pt_PT"),
		ro_RO("Romanian, Romania", "ro_RO"),
		ru_RU("Russian", "ru_RU"),
		sk_SK("Slovak, Slovakia", "sk_SK"),
		sl_SI("Slovenian, Slovenia", "sl_SI"),
		sr_RS("Serbian", "sr_RS"),
		sv_SE("Swedish, Sweden", "sv_SE"),
		th_TH("Thai, Thailand", "th_TH"),
		tl_PH("Tagalog, Philippines", "tl_PH"),
		tr_TR("Turkish, Turkey", "tr_TR"),
		uk_UA("Ukrainian, Ukraine", "uk_UA"),
		vi_VN("Vietnamese, Vietnam", "vi_VN"),
		zh_CN("Chinese, PRC", "zh_CN"),
		zh_TW("Chinese, Taiwan", "zh_TW");
		
		String name; 
		String localeString;
		
		AllAvailableLocale(String name, String localeString) 
		{
			this.name =name;
			this.localeString= localeString;
		}
		/**
		 * The string is split on "_", so "en_US" becomes a Locale with language "en" and
		 * country "US", like LanguageLocale.getLocale.
		 */
		public Locale getLocale()
		{
			String[] localeParams = localeString.split("_");
			return new Locale(localeParams[0], localeParams[1]);
		}
	}
	
	
}

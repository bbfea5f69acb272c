/*
 * Keeps the list of languages the app offers and switches locale either for this application's
 * resources or, through reflection on framework classes, for the whole device. init fills the
 * supported list with every LanguageLocale constant; LanguagesSelectionDialog reads that list and
 * calls changeApplicationLocale when a row is chosen. openLanguagesSelectionMenu hands the dialog
 * to the application as an ActivityStackAction, which shows it with the support fragment manager
 * of the activity it is executed on.
 */
package com.syvatro.mypermissions.managers.languages;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.syvatro.core.ActivityStackAction;
import com.syvatro.core.BaseManager;
import com.syvatro.core.ui.BaseActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class LocaleManager extends BaseManager {

	/**
	 * Languages offered in the selection dialog: name is the label shown in a row and localeString
	 * is either a language code or language_country code such as "pt_BR".
	 */
	public static enum LanguageLocale {
		English("English", "en"),
		Arabic("Arabic", "ar"),
		German("German", "de"),
		Spanish("Spanish", "es"),
		Franch("Franch", "fr"),
		Italian("Italian", "it"),
		Japanese("Japanese", "ja"),
		Korian("Korean", "ko"),
		Portuguese("Portuguese", "pt_BR"), 
		Russian("Russian", "ru"),
		Chinese_PRC("Chinese_PRC", "zh_CN");

		String name;
		String localeString;

		private LanguageLocale(String name, String locale) {
			this.name = name;
			this.localeString = locale;
		}

		/**
		 * Splits on the underscore: "ru" gives one part and Locale("ru"), "zh_CN" gives two parts
		 * and Locale("zh", "CN"); any parts beyond the second are dropped.
		 */
		public Locale getLocale() {
			String[] localeParams = localeString.split("_");
			if (localeParams.length == 1) {
				return new Locale(localeParams[0]);
			}
			return new Locale(localeParams[0], localeParams[1]);
		}
	}

	/**
	 * Wider table of language_country codes with descriptive labels, parsed by the same rule as
	 * LanguageLocale.
	 */
	public static enum AllAvailableLocale {
		// Arabic
		ar_EG("Arabic, Egypt", "ar_EG"),
		ar_IL("Arabic, Israel", "ar_IL"),

		// Bulgarian
		bg_BG("Bulgarian, Bulgaria", "bg_BG"),

		// Catalan
		ca_ES("Catalan, Spain", "ca_ES"),

		// Czech
		cs_CZ("Czech, Czech Republic", "cs_CZ"),

		// Danish
		da_DK("Danish, Denmark", "da_DK"),

		// German
		de_AT("German, Austria", "de_AT"), de_CH("German, Switzerland", "de_CH"), de_DE("German, Germany", "de_DE"), de_LI("German, Liechtenstein", "de_LI"),

		// Greek
		el_GR("Greek, Greece", "el_GR"),

		// English
		en_AU("English, Australia", "en_AU"), en_CA("English, Canada", "en_CA"), en_GB("English, Britain", "en_GB"), en_IE("English, Ireland", "en_IE"), en_IN(
				"English, India", "en_IN"), en_NZ("English, New Zealand", "en_NZ"), en_SG("English, Singapore", "en_SG"), en_US("English, US", "en_US"), en_ZA(
				"English, South Africa", "en_ZA"),

		// Spanish
		es_ES("Spanish", "es_ES"), es_US("Spanish, US", "es_US"),

		// Finnish
		fi_FI("Finnish, Finland", "fi_FI"),

		// French
		fr_BE("French, Belgium", "fr_BE"), fr_CA("French, Canada", "fr_CA"), fr_CH("French, Switzerland", "fr_CH"), fr_FR("French, France", "fr_FR"),

		// Hebrew
		he_IL("Hebrew, Israel", "he_IL"),

		// Hindi
		hi_IN("Hindi, India", "hi_IN"),

		// Croatian
		hr_HR("Croatian, Croatia", "hr_HR"),

		// Hungarian
		hu_HU("Hungarian, Hungary", "hu_HU"),

		// Indonesian
		id_ID("Indonesian, Indonesia", "id_ID"),

		// Italian
		it_CH("Italian, Switzerland", "it_CH"), it_IT("Italian, Italy", "it_IT"),

		// Japanese
		ja_JP("Japanese", "ja_JP"),

		// Korean
		ko_KR("Korean", "ko_KR"),

		// Lithuanian
		lt_LT("Lithuanian, Lithuania", "lt_LT"),
		// Latvian
		lv_LV("Latvian, Latvia", "lv_LV"),

		// Norwegian-Bokmol
		nb_NO("Norwegian-Bokmol, Norway", "nb_NO"),

		// Dutch
		nl_BE("Dutch, Belgium", "nl_BE"), nl_NL("Dutch, Netherlands", "nl_NL"),

		// Polish
		pl_PL("Polish", "pl_PL"),

		// Portuguese
		pt_BR("Portuguese, Brazil", "pt_BR"), pt_PT("Portuguese, Portugal", "pt_PT"),

		// ROMANIA
		ro_RO("Romanian, Romania", "ro_RO"),

		// Russian
		ru_RU("Russian", "ru_RU"),

		// Slovak
		sk_SK("Slovak, Slovakia", "sk_SK"),

		// Slovenian
		sl_SI("Slovenian, Slovenia", "sl_SI"),

		// Serbian
		sr_RS("Serbian", "sr_RS"),

		// Swedish
		sv_SE("Swedish, Sweden", "sv_SE"),

		// Thai
		th_TH("Thai, Thailand", "th_TH"),

		// Tagalog
		tl_PH("Tagalog, Philippines", "tl_PH"),

		// Turkish
		tr_TR("Turkish, Turkey", "tr_TR"),

		// Ukrainian
		uk_UA("Ukrainian, Ukraine", "uk_UA"),

		// Vietnamese
		vi_VN("Vietnamese, Vietnam", "vi_VN"),

		// CHINESE
		zh_CN("Chinese, PRC", "zh_CN"), zh_TW("Chinese, Taiwan", "zh_TW");

		String name;
		String localeString;

		private AllAvailableLocale(String name, String locale) {
			this.name = name;
			this.localeString = locale;
		}

		/**
		 * Every code in this table has a country part, so the two-argument branch is always taken;
		 * for example "de_CH" gives Locale("de", "CH").
		 */
		public Locale getLocale() {
			String[] localeParams = localeString.split("_");
			if (localeParams.length == 1) {
				return new Locale(localeParams[0]);
			}
			return new Locale(localeParams[0], localeParams[1]);
		}
	}

	/**
	 * Filled only by init, so getSupportedLanguages returns null before init runs.
	 */
	private LocaleManager.LanguageLocale[] supportedLanguages;

	/**
	 * The array is stored as given, and getSupportedLanguages hands back that same array.
	 */
	private final void setSupportedLanguages(LanguageLocale... languageLocales) {
		this.supportedLanguages = languageLocales;
	}

	public LanguageLocale[] getSupportedLanguages() {
		return supportedLanguages;
	}

	@Override
	protected void init() {
		// values() returns a new array in declaration order, so the dialog lists English first and
		// Chinese_PRC last.
		setSupportedLanguages(LanguageLocale.values());
	}
	
	/**
	 * Mutates the resources' current Configuration in place, then pushes it back with the current
	 * display metrics so later resource lookups in this app resolve against the new locale; the
	 * device setting is left unchanged.
	 */
	public final void changeApplicationLocale(LanguageLocale locale) {
		Resources res = this.application.getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = locale.getLocale();
		res.updateConfiguration(conf, dm);
	}
	
	/**
	 * Reaches the system activity manager through reflection: it resolves
	 * ActivityManagerNative.getDefault, IActivityManager's getConfiguration and
	 * updateConfiguration and the userSetLocale field, reads the current system configuration,
	 * sets the new locale and the flag, and writes it back. Any exception from a lookup or an
	 * invocation is rethrown as ChangeLocaleException.
	 */
	public final void changeDeviceLocale(LanguageLocale toLocale) throws ChangeLocaleException {
		try {
			Class<?> activityManagerNative = this.getClass().getClassLoader().loadClass("android.app.ActivityManagerNative");
			Method getDefault = activityManagerNative.getDeclaredMethod("getDefault");

			Class<?> activityManager = this.getClass().getClassLoader().loadClass("android.app.IActivityManager");
			Method getConfiguration = activityManager.getDeclaredMethod("getConfiguration");
			Method updateConfiguation = activityManager.getDeclaredMethod("updateConfiguration", Configuration.class);

			// Every lookup happens before the first invoke, so a missing class, method or field
			// fails before the system configuration is read or changed.
			Field field = Configuration.class.getDeclaredField("userSetLocale");

			// getDefault is static, hence the null receiver.
			Object am = getDefault.invoke(null);
			Configuration config = (Configuration) getConfiguration.invoke(am);

			config.locale = toLocale.getLocale();
			field.set(config, true);
			updateConfiguation.invoke(am, config);
		} catch (Exception e) {
			// The message names the enum constant, for example "Error changing locale to: German".
			throw new ChangeLocaleException("Error changing locale to: " + toLocale);
		}
	}
	
	/**
	 * Does not show the dialog at once; it posts an action that builds a LanguagesSelectionDialog
	 * with the given runnable and shows it tagged "Languages Selection", and the runnable then
	 * runs after a language is picked.
	 */
	public final void openLanguagesSelectionMenu(final Runnable testChangeLanguageAction) {
		this.application.postActivityAction(new ActivityStackAction() {
			@Override
			public void execute(BaseActivity activity) {
				LanguagesSelectionDialog dialog = new LanguagesSelectionDialog(testChangeLanguageAction);
				dialog.show(activity.getSupportFragmentManager(), "Languages Selection");
			}
		});
	}

	/**
	 * Checked exception raised by changeDeviceLocale; its constructors mirror those of Exception.
	 */
	public static final class ChangeLocaleException extends Exception {

		private static final long serialVersionUID = 4667069714720285144L;

		public ChangeLocaleException() {
			super();
		}

		public ChangeLocaleException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public ChangeLocaleException(String detailMessage) {
			super(detailMessage);
		}

		public ChangeLocaleException(Throwable throwable) {
			super(throwable);
		}

	}
}

/*
 * Keeps the app's current language in step with the resources' configuration and can also ask the
 * system to change the device-wide locale. changeApplicationLocale updates the app resources,
 * records the language and dispatches to OnLocalChangedListener. init reads the language back from
 * the configuration, first forcing English in debug builds. LanguageLocale lists the app's
 * languages and maps a Locale to one of them, falling back to English, while AllAvailableLocale is
 * a wider table of language and country pairs.
 */
package com.syvatro.core.managers;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.syvatro.core.interfaces.Processor;
import com.syvatro.core.ui.BaseManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class LocaleManager extends BaseManager {

    public static final LanguageLocale DefaultLanguage = LanguageLocale.English;

    private LanguageLocale currentLanguage;
    /**
     * Held exactly as passed and null until setSupportedLanguages runs.
     */
    private LanguageLocale[] supportedLanguages;

    public void setSupportedLanguages(LanguageLocale... supportedLanguages) {
        this.supportedLanguages = supportedLanguages;
    }

    public LanguageLocale[] getSupportedLanguages() {
        return supportedLanguages;
    }

    @Override
    public void init() {
        // In debug builds English is forced first, which also fires the change event;
        // currentLanguage is then read back from the configuration in every build.
        if (isDebug()) {
            changeApplicationLocale(DefaultLanguage);
        }
        currentLanguage = LanguageLocale.getByLocaleString(getConfiguration().locale);
    }

    public final LanguageLocale getCurrentLanguage() {
        return currentLanguage;
    }

    /**
     * Changes the locale of the application resources and notifies all
     * {@link OnLocalChangedListener}s
     * 
     * @param currentLanguage
     */
    public final void changeApplicationLocale(LanguageLocale currentLanguage) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // The Configuration from getConfiguration is changed in place and then passed to
        // updateConfiguration with the current metrics, so resources loaded afterwards use the new
        // locale.
        configuration.locale = currentLanguage.getLocale();
        resources.updateConfiguration(configuration, displayMetrics);
        this.currentLanguage = currentLanguage;
        // Listeners run after currentLanguage is set, so getCurrentLanguage called inside
        // onLocalChanged already returns the new value.
        dispatchEvent(OnLocalChangedListener.class, new Processor<OnLocalChangedListener>() {

            @Override
            public void process(OnLocalChangedListener listener) {
                listener.onLocalChanged();
            }
        });
    }

    /**
     * Changes the system wide locale through the hidden activity manager API,
     * accessed via reflection
     * 
     * @param locale
     * @throws ChangeLocaleException
     */
    public final void changeDeviceLocale(LanguageLocale locale) throws ChangeLocaleException {
        // Looks up ActivityManagerNative.getDefault, IActivityManager.getConfiguration and
        // updateConfiguration, and the Configuration field userSetLocale, by reflection. It then
        // applies the locale to the system configuration with userSetLocale set to true. A missing
        // class, method or field, or an exception from an invoked call, is rethrown as
        // ChangeLocaleException whose message names the locale. The app's own currentLanguage is
        // left unchanged.
        try {
            Method getDefaultMethod = getClass().getClassLoader().loadClass("android.app.ActivityManagerNative")
                    .getDeclaredMethod("getDefault");
            Class<?> activityManagerClass = getClass().getClassLoader().loadClass("android.app.IActivityManager");
            Method getConfigurationMethod = activityManagerClass.getDeclaredMethod("getConfiguration");
            Method updateConfigurationMethod = activityManagerClass.getDeclaredMethod("updateConfiguration",
                    Configuration.class);
            Field userSetLocaleField = Configuration.class.getDeclaredField("userSetLocale");

            Object activityManager = getDefaultMethod.invoke(null);
            Configuration configuration = (Configuration) getConfigurationMethod.invoke(activityManager);
            configuration.locale = locale.getLocale();
            userSetLocaleField.set(configuration, true);
            updateConfigurationMethod.invoke(activityManager, configuration);
        } catch (Exception e) {
            throw new ChangeLocaleException("Error changing locale to: " + locale);
        }
    }

    public static final class ChangeLocaleException extends Exception {

        private static final long serialVersionUID = 4667069714720285144L;

        public ChangeLocaleException() {
        }

        public ChangeLocaleException(String message, Throwable cause) {
            super(message, cause);
        }

        public ChangeLocaleException(String message) {
            super(message);
        }

        public ChangeLocaleException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Each constant pairs a display name with a language_country string.
     */
    public enum AllAvailableLocale {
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

        AllAvailableLocale(String name, String localeString) {
            this.name = name;
            this.localeString = localeString;
        }

        /**
         * Every entry here has both parts, so ar_EG gives new Locale("ar", "EG"); a string without
         * an underscore would give a language-only Locale.
         */
        public Locale getLocale() {
            String[] parts = localeString.split("_");
            if (parts.length == 1) {
                return new Locale(parts[0]);
            }
            return new Locale(parts[0], parts[1]);
        }
    }

    /**
     * localeString is either a bare language code or language_country; Portuguese and Chinese_PRC
     * are the two with a country.
     */
    public enum LanguageLocale {
        English("English", "en"),
        Arabic("Arabic", "ar"),
        German("German", "de"),
        Spanish("Spanish", "es"),
        French("French", "fr"),
        Italian("Italian", "it"),
        Japanese("Japanese", "ja"),
        Portuguese("Portuguese", "pt_BR"),
        Korean("Korean", "ko"),
        Russian("Russian", "ru"),
        Chinese_PRC("Chinese_PRC", "zh_CN");

        public final String name;
        final String localeString;

        LanguageLocale(String name, String localeString) {
            this.name = name;
            this.localeString = localeString;
        }

        public Locale getLocale() {
            String[] parts = localeString.split("_");
            if (parts.length == 1) {
                return new Locale(parts[0]);
            }
            return new Locale(parts[0], parts[1]);
        }

        public String getLocaleString() {
            return localeString;
        }

        /**
         * Returns the full locale string and, if it has a country part, the
         * language part alone
         */
        public String[] getLocalStringPossibilities() {
            // Example: pt_BR returns {pt_BR, pt}, while en returns just {en}.
            int separatorIndex = localeString.indexOf('_');
            if (-1 == separatorIndex) {
                return new String[] { localeString };
            }
            return new String[] { localeString, localeString.substring(0, separatorIndex) };
        }

        /**
         * Matches by substring of Locale.toString in declaration order, so the first constant
         * whose string occurs wins and English is tried first. Example: de_DE contains de and
         * gives German; fr_CA gives French; zh_TW does not contain zh_CN and pt_PT does not
         * contain pt_BR, so both fall back to English.
         */
        public static LanguageLocale getByLocaleString(Locale locale) {
            for (LanguageLocale languageLocale : values()) {
                if (locale.toString().contains(languageLocale.localeString)) {
                    return languageLocale;
                }
            }
            return LocaleManager.DefaultLanguage;
        }
    }
}

package com.syvatro.core.managers;

import android.content.SharedPreferences;

import com.syvatro.core.ui.BaseManager;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Typed preferences over SharedPreferences files. Each preference object names its key, default
 * value and file (the manager's default file unless given); String, boolean, int and long values
 * are stored under the key itself with their own SharedPreferences type, enums by name() and other
 * objects as JSON. A preference with a validity period also stores the time it was set, under key
 * + "_SetTime", and reads as its default once that period has passed.
 * The files are opened on use, so preference objects may be created before the manager is set up.
 */
public abstract class PreferencesManager extends BaseManager {

    /**
     * A SharedPreferences file: its name and the mode it is opened with.
     */
    public interface SharedPreferencesType {
        String getPreferencesName();

        int getMode();
    }

    private static final String SetTimeSuffix = "_SetTime";

    private final SharedPreferencesType defaultPreferences;
    private final Set<SharedPreferencesType> usedPreferences = Collections.synchronizedSet(new HashSet<SharedPreferencesType>());

    protected PreferencesManager(SharedPreferencesType defaultPreferences) {
        this.defaultPreferences = defaultPreferences;
        usedPreferences.add(defaultPreferences);
    }

    private SharedPreferences getPreferences(SharedPreferencesType type) {
        return getSharedPreferences(type.getPreferencesName(), type.getMode());
    }

    /**
     * Removes every value in the given file.
     */
    public final void dropPreferences(SharedPreferencesType type) {
        getPreferences(type).edit().clear().apply();
    }

    /**
     * Removes every value in the default file and in each file a preference of this manager was
     * created for.
     */
    public void clearCache() {
        SharedPreferencesType[] types;
        synchronized (usedPreferences) {
            types = usedPreferences.toArray(new SharedPreferencesType[usedPreferences.size()]);
        }
        for (SharedPreferencesType type : types) {
            dropPreferences(type);
        }
    }

    /**
     * Base of all preferences: get() gives the stored value, or the default when none is stored or
     * the validity period has passed; set(null) removes the value.
     */
    public abstract class PreferenceKey<ValueType> {

        protected final String key;
        protected final ValueType defaultValue;
        private final long validityPeriod;
        private final SharedPreferencesType type;

        /**
         * @param validityPeriod in milliseconds; 0 keeps the value until it is changed
         */
        protected PreferenceKey(String key, ValueType defaultValue, long validityPeriod, SharedPreferencesType type) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.validityPeriod = validityPeriod;
            this.type = type;
            usedPreferences.add(type);
        }

        protected abstract ValueType read(SharedPreferences preferences);

        protected abstract void write(SharedPreferences.Editor editor, ValueType value);

        public final ValueType get() {
            SharedPreferences preferences = getPreferences(type);
            if (!preferences.contains(key)) {
                return defaultValue;
            }
            if (validityPeriod > 0 && System.currentTimeMillis() - preferences.getLong(key + SetTimeSuffix, 0) > validityPeriod) {
                return defaultValue;
            }
            return read(preferences);
        }

        public final void set(ValueType value) {
            SharedPreferences.Editor editor = getPreferences(type).edit();
            if (value == null) {
                editor.remove(key);
            } else {
                write(editor, value);
            }
            if (validityPeriod > 0) {
                editor.putLong(key + SetTimeSuffix, System.currentTimeMillis());
            }
            editor.apply();
        }

        /**
         * Removes the stored value, so get() gives the default.
         */
        public final void delete() {
            getPreferences(type).edit().remove(key).remove(key + SetTimeSuffix).apply();
        }

        /**
         * Same as delete().
         */
        public final void clear() {
            delete();
        }
    }

    /**
     * A value stored with its own SharedPreferences type.
     */
    public abstract class PreferenceType<ValueType> extends PreferenceKey<ValueType> {

        protected PreferenceType(String key, ValueType defaultValue, long validityPeriod, SharedPreferencesType type) {
            super(key, defaultValue, validityPeriod, type);
        }
    }

    public class StringPreference extends PreferenceType<String> {

        public StringPreference(String key, String defaultValue) {
            this(key, defaultValue, defaultPreferences);
        }

        public StringPreference(String key, String defaultValue, SharedPreferencesType type) {
            super(key, defaultValue, 0, type);
        }

        @Override
        protected String read(SharedPreferences preferences) {
            return preferences.getString(key, defaultValue);
        }

        @Override
        protected void write(SharedPreferences.Editor editor, String value) {
            editor.putString(key, value);
        }
    }

    public class BooleanPreference extends PreferenceType<Boolean> {

        public BooleanPreference(String key, boolean defaultValue) {
            this(key, defaultValue, 0, defaultPreferences);
        }

        public BooleanPreference(String key, boolean defaultValue, long validityPeriod) {
            this(key, defaultValue, validityPeriod, defaultPreferences);
        }

        public BooleanPreference(String key, boolean defaultValue, SharedPreferencesType type) {
            this(key, defaultValue, 0, type);
        }

        public BooleanPreference(String key, boolean defaultValue, long validityPeriod, SharedPreferencesType type) {
            super(key, defaultValue, validityPeriod, type);
        }

        /**
         * Stores the opposite of the current value and returns it.
         */
        public final boolean toggle() {
            boolean value = !get();
            set(value);
            return value;
        }

        @Override
        protected Boolean read(SharedPreferences preferences) {
            return preferences.getBoolean(key, defaultValue);
        }

        @Override
        protected void write(SharedPreferences.Editor editor, Boolean value) {
            editor.putBoolean(key, value);
        }
    }

    public class IntegerPreference extends PreferenceType<Integer> {

        public IntegerPreference(String key, int defaultValue) {
            this(key, defaultValue, defaultPreferences);
        }

        public IntegerPreference(String key, int defaultValue, SharedPreferencesType type) {
            super(key, defaultValue, 0, type);
        }

        @Override
        protected Integer read(SharedPreferences preferences) {
            return preferences.getInt(key, defaultValue);
        }

        @Override
        protected void write(SharedPreferences.Editor editor, Integer value) {
            editor.putInt(key, value);
        }
    }

    public class LongPreference extends PreferenceType<Long> {

        public LongPreference(String key, long defaultValue) {
            super(key, defaultValue, 0, defaultPreferences);
        }

        @Override
        protected Long read(SharedPreferences preferences) {
            return preferences.getLong(key, defaultValue);
        }

        @Override
        protected void write(SharedPreferences.Editor editor, Long value) {
            editor.putLong(key, value);
        }
    }

    /**
     * Stored as the constant's name().
     */
    public class PreferenceEnum<EnumType extends Enum<EnumType>> extends PreferenceKey<EnumType> {

        private final Class<EnumType> enumType;

        public PreferenceEnum(String key, Class<EnumType> enumType, EnumType defaultValue) {
            super(key, defaultValue, 0, defaultPreferences);
            this.enumType = enumType;
        }

        @Override
        protected EnumType read(SharedPreferences preferences) {
            return Enum.valueOf(enumType, preferences.getString(key, null));
        }

        @Override
        protected void write(SharedPreferences.Editor editor, EnumType value) {
            editor.putString(key, value.name());
        }
    }

    /**
     * Stored as JSON written by the app's Gson; itemType may be a Class or a generic Type.
     */
    public class PreferenceJson<ItemType> extends PreferenceKey<ItemType> {

        private final Type itemType;

        public PreferenceJson(String key, Type itemType, ItemType defaultValue) {
            this(key, itemType, defaultValue, 0, defaultPreferences);
        }

        public PreferenceJson(String key, Type itemType, SharedPreferencesType type) {
            this(key, itemType, null, 0, type);
        }

        public PreferenceJson(String key, Type itemType, ItemType defaultValue, SharedPreferencesType type) {
            this(key, itemType, defaultValue, 0, type);
        }

        public PreferenceJson(String key, Type itemType, ItemType defaultValue, long validityPeriod, SharedPreferencesType type) {
            super(key, defaultValue, validityPeriod, type);
            this.itemType = itemType;
        }

        @Override
        protected ItemType read(SharedPreferences preferences) {
            return getGson().fromJson(preferences.getString(key, null), itemType);
        }

        @Override
        protected void write(SharedPreferences.Editor editor, ItemType value) {
            editor.putString(key, getGson().toJson(value, itemType));
        }
    }
}

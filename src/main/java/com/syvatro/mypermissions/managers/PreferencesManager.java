/*
 * Base for managers that store typed values in SharedPreferences files. A PreferenceType names a
 * key and optionally its file, and falls back to the file given to the constructor. putValue picks
 * the editor call by the value's runtime type and, for a CachedType, also stamps the write time
 * under the key plus "_CachedAt". getValue compares that stamp with the lifetime before returning
 * the raw stored object.
 */
package com.syvatro.mypermissions.managers;

import android.content.SharedPreferences;

import com.syvatro.core.BaseManager;

/**
 * Typed keys over SharedPreferences files. Values are stored under the raw key with their native
 * type; a cached key also stores the time it was written and reads as the default once its
 * lifetime has passed or its expiration was cleared.
 */
public abstract class PreferencesManager extends BaseManager {

	private static final String ExpirationSuffix = "_CachedAt";

	public interface SharedPreferencesType {
		public String getPreferencesName();

		public int getMode();
	}

	public static class PreferenceType<T> {
		final String key;
		final SharedPreferencesType preferencesType;

		public PreferenceType(final String key) {
			this(key, null);
		}

		public PreferenceType(final String key, final SharedPreferencesType preferencesType) {
			this.key = key;
			this.preferencesType = preferencesType;
		}
	}

	public static class CachedType<T> extends PreferenceType<T> {
		final long lifetime;

		public CachedType(final String key, final long lifetime) {
			super(key);
			this.lifetime = lifetime;
		}
	}

	private final SharedPreferencesType defaultType;

	public PreferencesManager(final SharedPreferencesType defaultType) {
		this.defaultType = defaultType;
	}

	private SharedPreferences getPreferences(SharedPreferencesType type) {
		if (type == null) {
			type = defaultType;
		}
		// A null type, from a PreferenceType built with only a key or from dropPreferences(null),
		// means the default file.
		return application.getSharedPreferences(type.getPreferencesName(), type.getMode());
	}

	public final <T> void putValue(final PreferenceType<T> key, final T value) {
		final SharedPreferences.Editor editor = getPreferences(key.preferencesType).edit();
		// A null value removes the key, so a later getValue returns its default; a type not listed
		// here must be a String, or the cast throws.
		if (value == null) {
			editor.remove(key.key);
		} else if (value instanceof Integer) {
			editor.putInt(key.key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key.key, (Long) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key.key, (Boolean) value);
		} else {
			editor.putString(key.key, (String) value);
		}
		if (key instanceof CachedType) {
			editor.putLong(key.key + ExpirationSuffix, System.currentTimeMillis());
		}
		// apply updates the in-memory preferences at once and writes them to disk later.
		editor.apply();
	}

	@SuppressWarnings("unchecked")
	public final <T> T getValue(final PreferenceType<T> key, final T defaultValue) {
		final SharedPreferences preferences = getPreferences(key.preferencesType);
		if (key instanceof CachedType) {
			final long cachedAt = preferences.getLong(key.key + ExpirationSuffix, -1L);
			// -1 means never stamped, or stamped and then cleared by clearExpiration. E.g.
			// lifetime 60000 ms, written at t: a read at t+60000 still returns the value, and a
			// read at t+60001 returns the default.
			if (cachedAt == -1L || System.currentTimeMillis() - cachedAt > ((CachedType<T>) key).lifetime) {
				return defaultValue;
			}
		}
		// Read through getAll so any stored type comes back as it was saved; the unchecked cast
		// fails at the caller if T differs.
		final Object value = preferences.getAll().get(key.key);
		return value == null ? defaultValue : (T) value;
	}

	public final void clearExpiration(final CachedType<?> key) {
		getPreferences(key.preferencesType).edit().remove(key.key + ExpirationSuffix).apply();
	}

	public final void dropPreferences(final SharedPreferencesType type) {
		getPreferences(type).edit().clear().apply();
	}

	public void clearCache() {
		dropPreferences(defaultType);
	}
}

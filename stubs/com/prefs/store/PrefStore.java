/*
 * Stand-in for the PrefStore library, which no registry serves here: a small working replacement
 * that keeps each value as a string in the app's SharedPreferences, with only the members that
 * MainActivity calls.
 */
package com.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
    private final SharedPreferences preferences;

    private PrefStore(Context context) {
        preferences = context.getSharedPreferences("PrefStore", Context.MODE_PRIVATE);
    }

    public static PrefStore with(Context context) {
        return new PrefStore(context);
    }

    public Reader get(String key) {
        return new Reader(key);
    }

    public Editor put(String key) {
        return new Editor(key);
    }

    public class Reader {
        private final String key;
        private String defaultValue;

        private Reader(String key) {
            this.key = key;
        }

        public Reader orDefault(String defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public String read() {
            return preferences.getString(key, defaultValue);
        }
    }

    public class Editor {
        private final String key;
        private String value;

        private Editor(String key) {
            this.key = key;
        }

        public Editor value(String value) {
            this.value = value;
            return this;
        }

        public void save() {
            preferences.edit().putString(key, value).commit();
        }
    }
}

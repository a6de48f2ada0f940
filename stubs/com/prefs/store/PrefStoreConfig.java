/*
 * Stand-in for the PrefStore library's configuration, which no registry serves here, with only the
 * members that MainActivity calls. The replacement PrefStore beside it is always enabled.
 */
package com.prefs.store;

import android.content.Context;

public class PrefStoreConfig {
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setEnabled(boolean enabled) {
            return this;
        }

        public PrefStoreConfig build() {
            return new PrefStoreConfig();
        }
    }
}

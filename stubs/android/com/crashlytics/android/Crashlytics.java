// Stand-in for Crashlytics (crash reporting), which no registry serves: keys and the user's email
// are kept in memory and sent nowhere.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    public static final Map<String, Object> keys = new HashMap<>();

    public static void setUserEmail(String email) {
        keys.put("email", email);
    }

    public static void setInt(String key, int value) {
        keys.put(key, value);
    }

    public static void setString(String key, String value) {
        keys.put(key, value);
    }

    public static class Builder {
        public Builder core(CrashlyticsCore core) {
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics();
        }
    }
}

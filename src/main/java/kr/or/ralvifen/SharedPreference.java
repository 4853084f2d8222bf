/*
 * Keeps string values in the app-private preferences file "ralvifen"; put saves through apply,
 * which updates memory at once and writes to disk in the background, and getValue reads them back.
 */
package kr.or.ralvifen;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreference {
    private static final String PREF_NAME = "ralvifen";

    private final SharedPreferences pref;

    public SharedPreference(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key is not set.
     */
    public String getValue(String key) {
        return pref.getString(key, "");
    }

    public void put(String key, String value) {
        pref.edit().putString(key, value).apply();
    }
}

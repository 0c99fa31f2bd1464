/*
 * Gives SDK code one lazily created singleton for reading and writing strings, booleans, longs and
 * ints in a private preferences file named tcm_sp. Each accessor fills the cached
 * mSharedPreferences through getSharedPreferences while it is still null, so AppContext.init must
 * have run first. When no preferences can be obtained, writes are dropped and reads return
 * fallback values. Exceptions from the preferences API are logged through TcmLogger rather than
 * thrown.
 */
package app.tcm.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.Nullable;

public class PrefsManager {
    private static final String SP_NAME = "tcm_sp";

    private static PrefsManager INSTANCE;
    private SharedPreferences mSharedPreferences;

    private PrefsManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PrefsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PrefsManager();
        }
        return INSTANCE;
    }

    // Below API 24 the cached instance is reused; from API 24 on it is fetched again each time.
    private SharedPreferences getSharedPreferences() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (mSharedPreferences != null) return mSharedPreferences;
            if (AppContext.getContext() == null) return null;
            try {
                mSharedPreferences = AppContext.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            } catch (Exception e) {
                TcmLogger.e("getSharedPreferences" + e);
            }
            return mSharedPreferences;
        }

        // On API 24 and later a null context makes this call throw; the catch logs it and returns
        // null, so callers see the same result as on older versions.
        try {
            return mSharedPreferences = AppContext.getContext().getSharedPreferences(SP_NAME,
                    Context.MODE_PRIVATE);
        } catch (Exception e) {
            TcmLogger.e("getSharedPreferences" + e);
        }
        return null;
    }

    public void saveString(@Nullable String key, @Nullable String value) {
        // Preferences are looked up only while the cache is null, so once it is set this accessor
        // keeps using the cached object on every API level.
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        if (mSharedPreferences == null) return;
        try {
            // apply updates the in-memory value at once and writes to disk in the background, so a
            // read right after this sees the new value.
            mSharedPreferences.edit().putString(key, value).apply();
        } catch (Exception e) {
            TcmLogger.e("sp saveString " + e);
        }
    }

    public boolean getBoolean(@Nullable String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        // False can mean the key is unset, the stored value is false, or no preferences are
        // available, and callers cannot tell these apart.
        if (mSharedPreferences == null) return false;
        try {
            return mSharedPreferences.getBoolean(key, false);
        } catch (Exception e) {
            TcmLogger.e("sp getBoolean " + e);
        }
        return false;
    }


    public void saveBoolean(@Nullable String key, boolean value) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        if (mSharedPreferences == null) return;
        try {
            mSharedPreferences.edit().putBoolean(key, value).apply();
        } catch (Exception e) {
            TcmLogger.e("sp saveBoolean " + e);
        }
    }

    public String getString(@Nullable String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        if (mSharedPreferences == null) return "";
        try {
            // If the key holds a value that is not a string, getString throws; the catch below
            // turns that into an empty string as well.
            return mSharedPreferences.getString(key, "");
        } catch (Exception e) {
            TcmLogger.e("sp getString " + e);
        }
        return "";

    }

    public void saveLong(@Nullable String key, long value) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        if (mSharedPreferences == null) return;
        try {
            mSharedPreferences.edit().putLong(key, value).apply();
        } catch (Exception e) {
            TcmLogger.e("sp saveLong " + e);
        }
    }

    public long getLong(@Nullable String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        // Unavailable preferences or a failed read give -1, while a missing key gives 0, so
        // getLong returns -1 before AppContext.init has run.
        if (mSharedPreferences == null) return -1;
        try {
            return mSharedPreferences.getLong(key, 0);
        } catch (Exception e) {
            TcmLogger.e("sp getLong " + e);
        }
        return -1;

    }

    public void saveInt(@Nullable String key, int value) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        if (mSharedPreferences == null) return;
        try {
            mSharedPreferences.edit().putInt(key, value).apply();
        } catch (Exception e) {
            TcmLogger.e("sp saveInt " + e);
        }
    }

    public int getInt(@Nullable String key) {
        if (mSharedPreferences == null) {
            mSharedPreferences = getSharedPreferences();
        }
        if (mSharedPreferences == null) return -1;
        try {
            // As with getLong, 0 means the key is missing and -1 means the read failed.
            return mSharedPreferences.getInt(key, 0);
        } catch (Exception e) {
            TcmLogger.e("sp getInt " + e);
        }
        return -1;

    }
}

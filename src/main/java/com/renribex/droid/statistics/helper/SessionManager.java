package com.renribex.droid.statistics.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SessionManager {
    // LogCat tag
    private static String TAG = SessionManager.class.getSimpleName();

    // Shared Preferences
    SharedPreferences pref;

    SharedPreferences.Editor editor;
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "Social Blade";

    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";

    public SessionManager(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is created here and reused for every later write.
        editor = pref.edit();
    }

    /**
     * Set whether the user is logged in or not
     * @param isLoggedIn
     */
    public void setLogin(boolean isLoggedIn) {
        // commit writes synchronously, so the flag is persisted before the log line.
        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);

        // commit changes
        editor.commit();

        Log.d(TAG, "User login session modified!");
    }

    /**
     *
     * @return boolean value stating whether or not the user is logged in
     */
    public boolean isLoggedIn(){
        // Defaults to false when the flag was never written.
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }
}

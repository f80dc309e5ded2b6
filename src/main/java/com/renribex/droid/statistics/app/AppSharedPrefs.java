/*
 * Wraps one private SharedPreferences store named by MY_APP_PREF with static getters and setters,
 * looking it up again from the given Context on each call. Getters return fixed defaults when a
 * key is missing: "" for getString, "all" for getSelectedVal, -1 for getInt, false for getBoolean
 * and 0 for getSelectedItem. Every setter uses commit, which writes synchronously and blocks the
 * calling thread until it finishes.
 */
package com.renribex.droid.statistics.app;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSharedPrefs {

    private static String MY_APP_PREF = "MyRenriBexApp";

    /**
     * The PREF_ constants are key names passed to the getters and setters below.
     */
    public static String PREF_Check_AccountInfo = "AccountInfo";
    public static String PREF_LAST_OPEND = "latOpned";
    public static String PREF_LAST_selected = "latselected";
    public static String PREF_LAST_selected_home = "latselectedHome";
    public static String PREF_SELECTED_ITEM = "selectedItem";


    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(MY_APP_PREF, Context.MODE_PRIVATE);
    }


    public static String getString(Context context,String pref) {
        return getPrefs(context).getString(pref, "");
    }
    public static String getSelectedVal(Context context,String pref) {
        return getPrefs(context).getString(pref, "all");
    }


    public static int getInt(Context context, String pref) {
        return getPrefs(context).getInt(pref, -1);
    }

    public static Boolean getBoolean(Context context, String pref){
        return getPrefs(context).getBoolean(pref,false);
    }

    /**
     * Here key is the preference name and pref is the value stored under it, the reverse of the
     * getters' parameter meaning.
     */
    public static void setString(Context context , String key, String pref) {
        getPrefs(context).edit().putString(key, pref).commit();
    }

    public static void setInt(Context context, String key, int pref) {
        getPrefs(context).edit().putInt(key, pref).commit();
    }

    public static void setBoolean(Context context, String key,Boolean value){
        getPrefs(context).edit().putBoolean(key,value).commit();
    }


    /**
     * Removes every key in this store, including the selected item and last-opened entries.
     */
    public static void clearAppPrefs(Context context) {
        getPrefs(context).edit().clear().commit();
    }

    public static void setSelectedItem(Context context, int value) {
        getPrefs(context).edit().putInt(PREF_SELECTED_ITEM, value).commit();
    }

    /**
     * Reads the same key as getInt(context, PREF_SELECTED_ITEM) would, but defaults to 0 instead
     * of -1.
     */
    public static int getSelectedItem(Context context) {
        return getPrefs(context).getInt(PREF_SELECTED_ITEM,0);
    }

}

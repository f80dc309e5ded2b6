package com.renribex.droid.statistics.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen. hasAnySubsciption is set by SettingsFragment from the account's tiers;
 * storeOrCheckSharedPrefs says that the app keeps AppSharedPrefs, so logout clears them.
 */
public class BaseActivity extends AppCompatActivity {

    public static Boolean hasAnySubsciption = false;
    public static Boolean storeOrCheckSharedPrefs = true;
}

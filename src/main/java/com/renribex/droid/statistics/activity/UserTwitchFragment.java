/*
 * Sets up the shared network screen for Twitch, with followers and views columns.
 */
package com.renribex.droid.statistics.activity;

import com.renribex.droid.statistics.app.AppConfig;

/**
 * A Twitch user's screen (view 401).
 */
public class UserTwitchFragment extends UserNetworkFragment {

    /**
     * Columns follow the order of the count keys given here.
     */
    public UserTwitchFragment() {
        super("twitch", AppConfig.URL_TWITCH, "followers", "views");
    }
}

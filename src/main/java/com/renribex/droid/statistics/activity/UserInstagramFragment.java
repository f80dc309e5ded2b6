/*
 * Sets up the shared network screen for Instagram, with followers and media columns.
 */
package com.renribex.droid.statistics.activity;

import com.renribex.droid.statistics.app.AppConfig;

/**
 * A Instagram user's screen (view 501).
 */
public class UserInstagramFragment extends UserNetworkFragment {

    /**
     * Columns follow the order of the count keys given here.
     */
    public UserInstagramFragment() {
        super("instagram", AppConfig.URL_INSTAGRAM, "followers", "media");
    }
}

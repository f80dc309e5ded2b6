/*
 * Sets up the shared network screen for YouTube, with subscribers, views and uploads columns.
 */
package com.renribex.droid.statistics.activity;

import com.renribex.droid.statistics.app.AppConfig;

/**
 * A YouTube user's screen (view 201).
 */
public class UserYouTubeFragment extends UserNetworkFragment {

    /**
     * This screen has three counts, so each table row holds seven cells.
     */
    public UserYouTubeFragment() {
        super("youtube", AppConfig.URL_YOUTUBE, "subscribers", "views", "uploads");
    }
}

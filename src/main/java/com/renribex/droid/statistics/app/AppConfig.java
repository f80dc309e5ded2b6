/*
 * Holds server endpoint strings as public static fields, most built by joining a private root (API
 * or site) with a path, so changing a root changes every URL derived from it. URL_ROOT and
 * SITE_ROOT must stay declared above the fields that use them, since Java rejects a forward
 * reference to a static field in an initializer.
 */
package com.renribex.droid.statistics.app;

public class AppConfig {

    /**
     * A full address of its own rather than one derived from URL_ROOT.
     */
    public static String URL_RESET = "https://renribex.com/forgotpw?sentemail=1";

    //Server Variables:
    private static String URL_ROOT = "https://api.renribex.com/v2/";
    public static String URL_LOGIN = URL_ROOT + "bridge";
    public static String URL_REGISTER = URL_ROOT + "auth/register";
    public static String URL_GUEST_REGISTER = URL_ROOT + "auth/guest";

    //Favourite Variables:
    public static String URL_FAVOURITES = URL_ROOT + "favorites/list";
    public static String URL_FAVOURITE_CHECK = URL_ROOT + "favorites/check";
    public static String URL_EMAIL_REPORT = URL_ROOT + "settings/progress_reports";
    public static String URL_FAVOURITE_TOGGLE = URL_ROOT + "favorites/toggle";

    public static String URL_FAVOURITE_ADD = URL_ROOT + "favorites/add";
    public static String URL_FAVOURITE_REMOVE = URL_ROOT + "favorites/remove";

    //Settings
    public static String URL_SETTINGS_ADS = URL_ROOT + "settings/ads";
    public static String URL_SETTINGS_CURRENCY = URL_ROOT + "settings/currency";

    //Social Media Variables:
    public static String URL_SEARCH = URL_ROOT + "search";
    /**
     * YouTubeFragment appends a query string starting with "?" to this value.
     */
    public static String URL_YOUTUBE = URL_ROOT + "youtube/statistics";
    /**
     * Also a full address on the site host, not under URL_ROOT.
     */
    public static String URL_YOUTUBE_VIDEOS = "https://renribex.com/js/class/youtube-video-recent";
    public static String URL_TWITTER = URL_ROOT + "twitter/statistics";
    public static String URL_TWITCH = URL_ROOT + "twitch/statistics";
    public static String URL_INSTAGRAM = URL_ROOT + "instagram/statistics";

    //Site Variables:
    private static String SITE_ROOT = "https://renribex.com/";
    /**
     * These end with "q=", so the search text is appended right after them.
     */
    public static String SITE_YOUTUBE_SEARCH = SITE_ROOT + "youtube/s/?q=";
    public static String SITE_TWITTER_SEARCH = SITE_ROOT + "twitter/search/?q=";
    public static String SITE_INSTAGRAM_SEARCH = SITE_ROOT + "instagram/search/?q=";
    public static String SITE_TWITCH_SEARCH = SITE_ROOT + "twitch/search/?q=";
}

package com.renribex.droid.statistics.app;

public class AppConstatnt {

    /**
     * Device id handed to AdRequest.addTestDevice.
     */
    public static String ADS_TESTING_DEVICE = "17590137A18C18DB3894250FBF69A171";

    //Redirect Login From Member ship by URL
    public static String MemberShip_URL = "https://renribex.com/mobile-upgrade";
    /**
     * Seen in the membership page flow as the signal to return to the app.
     */
    public static String MemberShip_Redirect_KeyWord = "renribex://upgrade";

    //Share Url For Twitter and Instagram
    public static String Share_Twitter_Url = "https://renribex.com/twitter/user/";
    public static String Share_Instagram_Url = "https://renribex.com/instagram/user/";

    /**
     * Order is kept as listed.
     */
    public static String[] SECTIONS = {"youtube","twitter","twitch","instagram"};
}

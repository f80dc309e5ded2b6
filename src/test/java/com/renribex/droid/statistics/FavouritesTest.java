package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renribex.droid.statistics.activity.FavouritesFragment;
import com.renribex.droid.statistics.activity.LoginActivity;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.UserTwitchFragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FavouritesTest extends AppTestCase {

    @Test
    public void favouritesAreShownBySectionAndOpenTheUser() throws Exception {
        MainActivity main = login(EMAIL, PASSWORD);
        main.displayView(1);
        shown(main, FavouritesFragment.class);
        settle();
        LinearLayout list = main.findViewById(R.id.favourites);
        assertEquals(Arrays.asList("Pixel Harbor", "Lunar Fennel Kitchen"), names(list));

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.view_twitch);
        assertEquals(Arrays.asList("PixelHarbor", "Velvet Grotto"), names(list));
        pick(main, R.id.action_sort_views);
        assertEquals(Arrays.asList("PixelHarbor", "Velvet Grotto"), names(list));
        pull(main.findViewById(R.id.swiperefresh));
        settle();
        assertEquals(Arrays.asList("Pixel Harbor", "Lunar Fennel Kitchen"), names(list));

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.view_twitch);
        list.getChildAt(1).performClick();
        shown(main, UserTwitchFragment.class);
        assertEquals("velvetgrotto", main.passthrough);
    }

    @Test
    public void aGuestSeesTheAlert() {
        Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.btnGuest).performClick();
        MainActivity guest = open(MainActivity.class, nextStarted());
        guest.displayView(1);
        shown(guest, FavouritesFragment.class);
        assertEquals(View.VISIBLE, guest.findViewById(R.id.alert).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.bottom_navigation).getVisibility());
    }
}

/*
 * Checks the favourites screen of MainActivity. A logged-in user gets a four-item bottom bar that
 * filters the list by network, a sort menu that reorders it, a pull to refresh that returns to the
 * YouTube tab, and rows that open a user screen. A guest gets only the alert, with no bottom bar.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renribex.droid.statistics.activity.FavouritesFragment;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.UserTwitchFragment;

import java.util.Arrays;

import org.junit.Test;

public class FavouritesTest extends AppTestCase {

    @Test
    public void favouritesAreShownBySectionAndOpenTheUser() throws Exception {
        MainActivity main = login(EMAIL, PASSWORD);
        // Index 1 of displayView is the favourites screen, the second drawer row in DrawerTest's
        // order.
        main.displayView(1);
        shown(main, FavouritesFragment.class);
        settle();
        LinearLayout list = main.findViewById(R.id.favourites);
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        assertEquals(4, bar.getMenu().size());
        // YouTube is the tab selected when the screen opens, with its two rows.
        assertEquals(R.id.view_youtube, bar.getSelectedItemId());
        assertEquals(Arrays.asList("Pixel Harbor", "Lunar Fennel Kitchen"), names(list));

        bar.setSelectedItemId(R.id.view_twitter);
        assertEquals(Arrays.asList("Pixel Harbor", "Quill & Fern", "Brisk Lantern"), names(list));
        // With uploads picked, the toolbar holds three items and no by-network sort. Quill & Fern
        // moves ahead of Pixel Harbor.
        pick(main, R.id.action_sort_uploads);
        Menu sorts = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, sorts.size());
        assertNull(sorts.findItem(R.id.action_sort_by_social_media));
        assertEquals(Arrays.asList("Quill & Fern", "Pixel Harbor", "Brisk Lantern"), names(list));
        pull(main.findViewById(R.id.swiperefresh));
        settle();
        // A refresh puts the bar back on YouTube and shows that tab's rows, not the Twitter rows
        // chosen before it.
        assertEquals(R.id.view_youtube, bar.getSelectedItemId());
        assertEquals(Arrays.asList("Pixel Harbor", "Lunar Fennel Kitchen"), names(list));

        bar.setSelectedItemId(R.id.view_twitch);
        // The second Twitch row opens its user screen, and its handle reaches MainActivity's
        // passthrough field.
        list.getChildAt(1).performClick();
        shown(main, UserTwitchFragment.class);
        assertEquals("velvetgrotto", main.passthrough);
    }

    @Test
    public void aGuestSeesTheAlert() {
        MainActivity guest = guest();
        guest.displayView(1);
        shown(guest, FavouritesFragment.class);
        assertEquals(View.VISIBLE, guest.findViewById(R.id.alert).getVisibility());
        assertEquals(View.GONE, guest.findViewById(R.id.bottom_navigation).getVisibility());
    }
}

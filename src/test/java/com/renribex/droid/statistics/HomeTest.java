/*
 * Exercises the home screen of MainActivity: the merged favourites of all networks, the bottom-bar
 * filter per network, the sort menu and pinning by long press. It also covers row taps that open a
 * user screen, the search box that opens search, and the guest and empty-account alerts. The
 * helpers home, list, row and tab wrap the login and view lookups every test repeats. row finds a
 * row by its shown name.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renribex.droid.statistics.activity.HomeFragment;
import com.renribex.droid.statistics.activity.LoginActivity;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.SearchFragment;
import com.renribex.droid.statistics.activity.UserTwitterFragment;
import com.renribex.droid.statistics.helper.SQLiteHandler;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestCase {

    /**
     * Waits for HomeFragment and then settles before returning, so callers read a filled list.
     */
    MainActivity home(String email, String password) {
        MainActivity main = login(email, password);
        shown(main, HomeFragment.class);
        settle();
        return main;
    }

    static LinearLayout list(MainActivity main) {
        return main.findViewById(R.id.favourites);
    }

    static RelativeLayout row(MainActivity main, String name) {
        LinearLayout list = list(main);
        // indexOf takes the first match, so a name such as Pixel Harbor, present on several
        // networks, gives the first such row in the current order. A missing name gives -1;
        // getChildAt then returns null and the method returns null.
        return (RelativeLayout) list.getChildAt(names(list).indexOf(name));
    }

    static void tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
    }

    @Test
    public void homeShowsTheFavouritesOfEveryNetworkWithTheirGrowth() {
        MainActivity main = home(EMAIL, PASSWORD);
        // Sorting by social media groups the rows by network, so Pixel Harbor appears once in each
        // network group it belongs to.
        pick(main, R.id.action_sort_by_social_media);
        assertEquals(Arrays.asList("Pixel Harbor", "Tide Wren", "PixelHarbor", "Velvet Grotto", "Pixel Harbor",
                "Quill & Fern", "Brisk Lantern", "Pixel Harbor", "Lunar Fennel Kitchen"), names(list(main)));

        // Quill & Fern is the row with negative growth. In a row, child 2 is a layout whose first
        // child holds the signed figure.
        RelativeLayout falling = row(main, "Quill & Fern");
        TextView change = (TextView) ((LinearLayout) falling.getChildAt(2)).getChildAt(0);
        assertEquals("-362", change.getText().toString());
        // The image in child 3 is set at once, while the image in child 0 appears only after
        // settle.
        assertNotNull(((ImageView) falling.getChildAt(3)).getDrawable());
        settle();
        assertNotNull(((ImageView) falling.getChildAt(0)).getDrawable());
    }

    @Test
    public void tabsFilterByNetworkAndTheLastOneIsRemembered() throws Exception {
        MainActivity main = home(EMAIL, PASSWORD);
        pick(main, R.id.action_sort_followers);
        tab(main, R.id.view_twitter);
        assertEquals(Arrays.asList("Pixel Harbor", "Quill & Fern", "Brisk Lantern"), names(list(main)));
        // The sub header names the chosen network.
        assertEquals("Twitter", text(main, R.id.sub_header));

        // Leaving to favourites and coming back rebuilds HomeFragment. The Twitter tab must still
        // be selected after that and after a refresh, so the last tab outlives the fragment.
        main.displayView(1);
        main.displayView(0);
        shown(main, HomeFragment.class);
        settle();
        pull(main.findViewById(R.id.swiperefresh));
        settle();
        assertEquals(R.id.view_twitter, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(Arrays.asList("Pixel Harbor", "Quill & Fern", "Brisk Lantern"), names(list(main)));
    }

    @Test
    public void theSortsOrderTheRows() {
        MainActivity main = home(EMAIL, PASSWORD);
        pick(main, R.id.action_sort_followers);
        // Each sort gives its own order. Names repeat because each network's account is a separate
        // row.
        assertEquals(Arrays.asList("Pixel Harbor", "Pixel Harbor", "Lunar Fennel Kitchen", "Pixel Harbor", "PixelHarbor",
                "Quill & Fern", "Velvet Grotto", "Brisk Lantern", "Tide Wren"), names(list(main)));
        pick(main, R.id.action_sort_by_alphabetically);
        assertEquals(Arrays.asList("Brisk Lantern", "Lunar Fennel Kitchen", "Pixel Harbor", "Pixel Harbor", "Pixel Harbor",
                "PixelHarbor", "Quill & Fern", "Tide Wren", "Velvet Grotto"), names(list(main)));
        pick(main, R.id.action_sort_views);
        // For views and uploads only the leading rows are checked.
        assertEquals(Arrays.asList("Lunar Fennel Kitchen", "Pixel Harbor", "PixelHarbor", "Velvet Grotto"), names(list(main)).subList(0, 4));
        pick(main, R.id.action_sort_uploads);
        assertEquals(Arrays.asList("Lunar Fennel Kitchen", "Pixel Harbor"), names(list(main)).subList(0, 2));

        // Lunar Fennel Kitchen has over 2.2 billion views, more than an int holds.
        tab(main, R.id.view_youtube);
        pick(main, R.id.action_sort_views);
        assertEquals(Arrays.asList("Lunar Fennel Kitchen", "Pixel Harbor"), names(list(main)));

        // On the Twitter tab, sorting by uploads puts Quill & Fern first, the same order the
        // favourites screen shows.
        tab(main, R.id.view_twitter);
        pick(main, R.id.action_sort_uploads);
        assertEquals(Arrays.asList("Quill & Fern", "Pixel Harbor", "Brisk Lantern"), names(list(main)));
    }

    @Test
    public void aLongPressPinsAndUnpinsARow() {
        MainActivity main = home(EMAIL, PASSWORD);
        pick(main, R.id.action_sort_followers);
        tab(main, R.id.view_twitter);
        RelativeLayout brisk = row(main, "Brisk Lantern");
        // Child 4 of a row is the pin star, shown once the row is pinned.
        View star = brisk.getChildAt(4);

        brisk.performLongClick();
        assertEquals("Brisk Lantern was pinned to the top", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, star.getVisibility());
        // The pinned handle is stored under pins::twitter as ::brisklantern.
        assertEquals("::brisklantern", new SQLiteHandler(main).getDetails("pins::twitter").get("value"));
        pick(main, R.id.action_sort_followers);
        // After re-sorting by followers the pinned row stays first, ahead of larger accounts, and
        // it also leads the all-networks tab.
        assertEquals(Arrays.asList("Brisk Lantern", "Pixel Harbor", "Quill & Fern"), names(list(main)));
        tab(main, R.id.view_all);
        assertEquals("Brisk Lantern", names(list(main)).get(0));

        tab(main, R.id.view_twitter);
        // A second long press unpins the row. It drops back to its followers place and the stored
        // value becomes empty.
        row(main, "Brisk Lantern").performLongClick();
        assertEquals(Arrays.asList("Pixel Harbor", "Quill & Fern", "Brisk Lantern"), names(list(main)));
        assertEquals("", new SQLiteHandler(main).getDetails("pins::twitter").get("value"));
    }

    @Test
    public void aRowTapOpensTheUserAndEnterOpensSearch() {
        MainActivity main = home(EMAIL, PASSWORD);
        // Tapping a Twitter row opens UserTwitterFragment with that row's handle in passthrough.
        row(main, "Quill & Fern").performClick();
        shown(main, UserTwitterFragment.class);
        settle();
        assertEquals("quillandfern", main.passthrough);

        main.displayView(0);
        shown(main, HomeFragment.class);
        EditText search = main.findViewById(R.id.search_box);
        search.setText("lantern");
        // An Enter key-down in the search box opens SearchFragment with the typed text as
        // passthrough.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shown(main, SearchFragment.class);
        assertEquals("lantern", main.passthrough);
    }

    @Test
    public void aGuestIsAskedToSignInAndAnEmptyAccountIsTold() {
        MainActivity guest = guest();
        TextView alert = guest.findViewById(R.id.alert);
        // A guest gets the sign-in text in the alert, and clicking the alert starts LoginActivity.
        assertEquals(guest.getString(R.string.lbl_access_favorites), alert.getText().toString());
        alert.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // This account logs in but has no favourites, so the same alert view shows the
        // no-favourites text instead.
        MainActivity empty = home("empty@example.com", "empty1234");
        assertEquals(empty.getString(R.string.lbl_no_favorites), text(empty, R.id.alert));
        assertTrue(empty.findViewById(R.id.alert).isShown());
    }
}

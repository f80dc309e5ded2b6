/*
 * Tests SearchFragment inside MainActivity. The search helper logs in, puts the query in
 * passthrough, opens the fragment through displayView(411) and settles, after which the results
 * are read by name. Queries set in the toolbar SearchView replace the results and show or hide the
 * no-match notice, and an empty query returns home.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.renribex.droid.statistics.activity.HomeFragment;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.SearchFragment;
import com.renribex.droid.statistics.activity.UserTwitterFragment;

import java.util.Arrays;

import org.junit.Test;

public class SearchTest extends AppTestCase {

    MainActivity search(String query) {
        MainActivity main = login(EMAIL, PASSWORD);
        settle();
        // The query is placed in passthrough before displayView, so it is already set when the
        // fragment opens.
        main.passthrough = query;
        main.displayView(411);
        shown(main, SearchFragment.class);
        settle();
        return main;
    }

    static SearchView box(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The search item may not be in the toolbar menu yet when the fragment appears, so the
        // helper waits for it instead of reading it at once.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    @Test
    public void searchShowsTheMatchesOfEveryNetworkAndACountOpensTheUser() {
        // A leading @ still matches the Pixel Harbor accounts across networks. The second row is
        // the Twitter one.
        MainActivity main = search("@pixel");
        LinearLayout list = main.findViewById(R.id.favourites);
        assertEquals(Arrays.asList("Pixel Harbor", "Pixel Harbor", "PixelHarbor", "Pixel Harbor"), names(list));
        RelativeLayout twitter = (RelativeLayout) list.getChildAt(1);
        TextView count = (TextView) twitter.getChildAt(2);
        // The count is comma grouped and labelled Followers.
        assertEquals("1,368,420 Followers", count.getText().toString());
        assertNotNull(((ImageView) twitter.getChildAt(3)).getDrawable());

        // Tapping the count opens that user's screen with the handle as passthrough.
        count.performClick();
        shown(main, UserTwitterFragment.class);
        assertEquals("pixelharbor", main.passthrough);
    }

    @Test
    public void aNewQueryReplacesTheResultsNoneShowsTheNoticeAndClearingGoesHome() {
        MainActivity main = search("pixel");
        LinearLayout list = main.findViewById(R.id.favourites);
        // Submitting with true runs the search, and its results replace the earlier rows.
        box(main).setQuery("lantern", true);
        settle();
        assertEquals(Arrays.asList("Brisk Lantern"), names(list));

        // A query with no match shows the notice, and a later match hides it again.
        box(main).setQuery("nobody at all", true);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.notice).getVisibility());
        assertTrue(main.findViewById(R.id.notice).isShown());
        box(main).setQuery("lantern", true);
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.notice).getVisibility());

        // Clearing the query without submitting is enough to go back to HomeFragment.
        box(main).setQuery("", false);
        shown(main, HomeFragment.class);
    }
}

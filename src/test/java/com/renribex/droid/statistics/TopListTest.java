/*
 * Exercises each top list end to end. top() logs in and switches MainActivity to a list view
 * number, rows() flattens a TableLayout into cell texts, and opensTheUser() taps a row and checks
 * the user screen it leads to, including one favourite toggle. Row 0 of every table is its header,
 * so the row indexes used in taps and assertions count accounts from 1. Further tests cover an
 * email with a plus, a request that fails after its screen is left, Enter in the search box and
 * the stored ad setting.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import com.renribex.droid.statistics.activity.InstagramFragment;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.TwitchFragment;
import com.renribex.droid.statistics.activity.TwitterFragment;
import com.renribex.droid.statistics.activity.UserInstagramFragment;
import com.renribex.droid.statistics.activity.UserTwitchFragment;
import com.renribex.droid.statistics.activity.UserTwitterFragment;
import com.renribex.droid.statistics.activity.UserYouTubeFragment;
import com.renribex.droid.statistics.activity.YouTubeFragment;
import com.renribex.droid.statistics.helper.SQLiteHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The four top lists (views 2-5) and the user screens their rows open (201, 301, 401, 501).
 */
public class TopListTest extends AppTestCase {

    /**
     * settle() is called before the switch and again after the fragment shows, so the table is
     * read only after the list request has had its turn.
     */
    MainActivity top(int view, Class<? extends Fragment> type) {
        MainActivity main = login(EMAIL, PASSWORD);
        settle();
        main.displayView(view);
        shown(main, type);
        settle();
        return main;
    }

    /** Each row's cells, the header row first. */
    static List<List<String>> rows(TableLayout table) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            out.add(texts(table.getChildAt(i)));
        }
        return out;
    }

    /** Taps a top-list row and checks the user screen: its name, its table and its heart. */
    void opensTheUser(MainActivity main, int row, Class<? extends Fragment> type, String id, String name, String header) {
        ((TableLayout) main.findViewById(R.id.users)).getChildAt(row).performClick();
        shown(main, type);
        settle();
        // The tapped row hands its account id to the user screen through main.passthrough; for
        // YouTube that id is the channel id, not the name.
        assertEquals(id, main.passthrough);
        assertEquals(name, text(main, R.id.username));
        List<List<String>> days = rows(main.findViewById(R.id.dataTable));
        assertEquals(header, String.join(",", days.get(0)));
        // The 32 rows are the header plus 31 days, with the newest day last.
        assertEquals(32, days.size());
        assertEquals("2026-12-16", days.get(31).get(0));

        ImageView heart = main.findViewById(R.id.favourite_user);
        boolean favourite = isOn(heart);
        // The tap must flip the heart whichever way it started, since the starting state depends
        // on the logged-in user's favourites.
        heart.performClick();
        settle();
        assertEquals(!favourite, isOn(heart));
    }

    /**
     * Compares constant states because getDrawable returns a new Drawable on each call, so the
     * Drawable objects themselves would not compare equal.
     */
    static boolean isOn(ImageView heart) {
        return heart.getDrawable().getConstantState().equals(heart.getContext().getDrawable(R.drawable.ic_favorite_white_24dp).getConstantState());
    }

    @Test
    public void youTubeListsTheTopChannelsAndOpensOne() {
        MainActivity main = top(2, YouTubeFragment.class);
        List<List<String>> rows = rows(main.findViewById(R.id.users));
        assertEquals(5, rows.size());
        // Cells are joined with commas and the numbers carry their own separators. This row
        // therefore reads as the name Pixel Harbor, subscribers 2,512,023 and views 626,781,676.
        assertEquals("Pixel Harbor,2,512,023,626,781,676", String.join(",", rows.get(1)));
        opensTheUser(main, 2, UserYouTubeFragment.class, "UCz5Rb8YhG3pDnW0kQeT7sJa", "Lunar Fennel Kitchen", "Date,Subscribers,Views,Uploads");
    }

    @Test
    public void twitterListsTheTopAccountsAndOpensOne() {
        MainActivity main = top(3, TwitterFragment.class);
        List<List<String>> rows = rows(main.findViewById(R.id.users));
        assertEquals("Pixel Harbor,1,368,420,18,699", String.join(",", rows.get(1)));
        assertEquals("Brisk Lantern", rows.get(4).get(0));
        ((TableRow) ((TableLayout) main.findViewById(R.id.users)).getChildAt(3)).performClick();
        shown(main, UserTwitterFragment.class);
        assertEquals("maplecircuit", main.passthrough);
    }

    @Test
    public void twitchListsTheTopStreamersAndOpensOne() {
        MainActivity main = top(4, TwitchFragment.class);
        assertEquals("pixelharbor,563,939,39,871,909", String.join(",", rows(main.findViewById(R.id.users)).get(1)));
        opensTheUser(main, 2, UserTwitchFragment.class, "velvetgrotto", "Velvet Grotto", "Date,Followers,Views");
    }

    @Test
    public void instagramListsTheTopAccountsAndOpensOne() {
        MainActivity main = top(5, InstagramFragment.class);
        assertEquals("pixelharbor,926,541,1,651", String.join(",", rows(main.findViewById(R.id.users)).get(1)));
        opensTheUser(main, 3, UserInstagramFragment.class, "tidewren", "Tide Wren", "Date,Followers,Media");
    }

    @Test
    public void anEmailWithAPlusStillGetsTheInstagramListAndItsUsers() {
        MainActivity main = login("demo+stats@example.com", PASSWORD);
        settle();
        main.displayView(5);
        shown(main, InstagramFragment.class);
        settle();
        assertEquals("pixelharbor,926,541,1,651", String.join(",", rows(main.findViewById(R.id.users)).get(1)));
        ((TableLayout) main.findViewById(R.id.users)).getChildAt(3).performClick();
        shown(main, UserInstagramFragment.class);
        settle();
        assertEquals("Tide Wren", text(main, R.id.username));
    }

    @Test
    public void leavingTheTwitterListBeforeItsErrorArrivesKeepsTheAppRunning() {
        MainActivity main = login(EMAIL, PASSWORD);
        settle();
        // With the server stopped, the Twitter list request fails. Switching to Twitch at once
        // means its error arrives after TwitterFragment is gone, and the test passes if nothing
        // throws up to the final settle.
        server.stop();
        main.displayView(3);
        main.displayView(4);
        shown(main, TwitchFragment.class);
        settle();
    }

    @Test
    public void enterInTheSearchBoxOpensTheTypedUser() {
        MainActivity main = top(4, TwitchFragment.class);
        EditText search = main.findViewById(R.id.search_box);
        search.setText("copperkestrel");
        // Only the key-down event is sent, so the search box must act on ACTION_DOWN of Enter.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        shown(main, UserTwitchFragment.class);
        settle();
        assertEquals("Copper Kestrel", text(main, R.id.username));
    }

    @Test
    public void theBannerFollowsTheStoredAdsValue() {
        MainActivity main = top(5, InstagramFragment.class);
        assertTrue(main.findViewById(R.id.adView).isShown());
        // Home seeds the value on first run, so Settings shows the same.
        assertEquals("true", new SQLiteHandler(main).getDetails("ads").get("value"));

        // Storing false and then showing another view checks that the banner setting is read again
        // on a view change, not only at startup.
        new SQLiteHandler(main).changeDetails("ads", "false", "null");
        main.displayView(3);
        shown(main, TwitterFragment.class);
        assertEquals(View.GONE, main.findViewById(R.id.ad).getVisibility());
    }
}

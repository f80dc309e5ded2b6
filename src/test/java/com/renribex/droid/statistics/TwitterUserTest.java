/*
 * Checks the Twitter user screen (view 301) and where it leads. The static user(main, username)
 * sets main.passthrough before displayView, since the screen loads the account named there. The
 * instance overload adds a login and a settle() on each side. The tests cover the header and daily
 * table, the change and projection views, the graph activity, the heart for users and guests, the
 * menu, and unknown or cancelled lookups.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renribex.droid.statistics.activity.GraphActivity;
import com.renribex.droid.statistics.activity.LoginActivity;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.SearchFragment;
import com.renribex.droid.statistics.activity.TwitterFragment;
import com.renribex.droid.statistics.activity.UserTwitterFragment;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class TwitterUserTest extends AppTestCase {

    static MainActivity user(MainActivity main, String username) {
        main.passthrough = username;
        main.displayView(301);
        shown(main, UserTwitterFragment.class);
        return main;
    }

    MainActivity user(String username) {
        MainActivity main = login(EMAIL, PASSWORD);
        settle();
        user(main, username);
        settle();
        return main;
    }

    @Test
    public void theUserScreenShowsHeaderGradeRankAveragesAndTheDailyTable() {
        MainActivity main = user("pixelharbor");
        assertEquals("Pixel Harbor", text(main, R.id.username));
        assertEquals("A", text(main, R.id.grade));
        assertEquals(Color.parseColor("#4caf50"), ((TextView) main.findViewById(R.id.grade)).getCurrentTextColor());
        assertEquals("1", text(main, R.id.rank));
        assertEquals("412", text(main, R.id.arts));
        assertEquals("2.3k", text(main, R.id.alikes));

        TableLayout table = main.findViewById(R.id.dataTable);
        assertEquals(32, table.getChildCount());
        List<String> newest = texts(table.getChildAt(31));
        assertEquals("2026-12-16", newest.get(0));
        assertEquals("1,368,420", newest.get(1));
        assertNotNull(((ImageButton) main.findViewById(R.id.user_profile_photo)).getDrawable());
        assertNotNull(((ImageView) main.findViewById(R.id.user_profile_header)).getDrawable());
    }

    @Test
    public void aTableTapShowsTheChangesAndAChartTapOpensTheGraph() {
        MainActivity main = user("pixelharbor");
        TableLayout table = main.findViewById(R.id.dataTable);
        // A tap on the table switches it from totals to day-over-day changes, and a second tap
        // switches back. +4,852 is the newest day's follower count minus the previous day's.
        table.performClick();
        assertEquals("+4,852", texts(table.getChildAt(31)).get(1));
        table.performClick();
        assertEquals("1,368,420", texts(table.getChildAt(31)).get(1));

        WebView chart = main.findViewById(R.id.graph1);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap. The tap opens GraphActivity
        // with a JavaScript call in its url extra, and the last argument of that call names the
        // series, here following.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent graph = nextStarted();
        assertEquals(GraphActivity.class.getName(), graph.getComponent().getClassName());
        assertTrue(graph.getStringExtra("url").endsWith(", \"following\")"));
    }

    @Test
    public void theGraphLoadsTheChartPageThenTheDataAndTurns() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphActivity.class)
                .putExtra("url", "javascript:dataPoints(JSON.stringify([]), \"tweets\")");
        GraphActivity graph = open(GraphActivity.class, intent);
        WebView view = graph.findViewById(R.id.graph0);
        assertEquals("file:///android_asset/charts/preview.html", shadowOf(view).getLastLoadedUrl());
        // Robolectric's WebView runs no page, so the page-finished callback is fired by hand. The
        // activity answers it with loadUrl calls, and the last of them must be turn().
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/charts/preview.html");
        assertEquals("javascript:turn()", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void theFutureTabListsProjectionsAndATapReversesThem() throws Exception {
        MainActivity main = user("pixelharbor");
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.view_future);
        settle();
        TableLayout table = main.findViewById(R.id.dataTable);
        assertEquals(31, table.getChildCount());
        assertEquals("2027-01-15", texts(table.getChildAt(1)).get(0));
        // Tapping a row reverses the order, so row 1 changes from the farthest projected day to
        // the day after the newest statistic.
        table.getChildAt(1).performClick();
        assertEquals("2026-12-17", texts(table.getChildAt(1)).get(0));

        user(main, "quillandfern");
        settle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.view_future);
        settle();
        assertEquals(View.GONE, main.findViewById(R.id.dataTable).getVisibility());
        assertEquals(main.getString(R.string.no_future), text(main, R.id.easterEgg));
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.view_summary);
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.dataTable).getVisibility());

        // A search whose summary goes unanswered keeps the empty projections view; a pull then
        // loads the new user's projections.
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.view_future);
        settle();
        synchronized (server) {
            SearchTest.box(main).setQuery("pixelharbor", true);
            settle();
        }
        pull(main.findViewById(R.id.swiperefresh));
        settle();
        assertEquals(31, ((TableLayout) main.findViewById(R.id.dataTable)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dataTable).getVisibility());
    }

    @Test
    public void theHeartFollowsTheServer() {
        MainActivity main = user("pixelharbor");
        ImageView heart = main.findViewById(R.id.favourite_user);
        // The heart starts filled for this account and user, and a tap must empty it once the
        // toggle reply is in.
        assertTrue(TopListTest.isOn(heart));
        heart.performClick();
        settle();
        assertTrue(!TopListTest.isOn(heart));
    }

    @Test
    public void aGuestsHeartGoesToLogin() {
        MainActivity guest = user(guest(), "pixelharbor");
        settle();
        assertEquals("Pixel Harbor", text(guest, R.id.username));
        assertFalse(guest.isFinishing());
        // A guest can load the user screen, as checked by its name and by the activity not
        // finishing. A heart tap then starts LoginActivity.
        guest.findViewById(R.id.favourite_user).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theMenuSharesOpensTheWebSearchesAndRefreshes() throws Exception {
        MainActivity main = user("brisklantern");
        pick(main, R.id.action_share);
        // The started intent is a chooser, which carries the share intent under EXTRA_INTENT.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Check out brisklantern's Stats! via @RenriBex - https://renribex.com/twitter/user/brisklantern",
                share.getStringExtra(Intent.EXTRA_TEXT));
        pick(main, R.id.action_web);
        assertEquals("https://renribex.com/twitter/search/?q=brisklantern", nextStarted().getDataString());

        SearchTest.box(main).setQuery("maplecircuit", true);
        settle();
        assertEquals("Maple Circuit", text(main, R.id.username));
        // Refresh is picked from the menu and the list is also pulled. Either way, the screen must
        // still show the account from the last search, not the one first opened.
        pick(main, R.id.action_refresh);
        pull(main.findViewById(R.id.swiperefresh));
        settle();
        assertEquals("Maple Circuit", text(main, R.id.username));
    }

    @Test
    public void anUnknownUserGoesToSearchAndCancelGoesToTheTopList() {
        MainActivity main = login(EMAIL, PASSWORD);
        main.passthrough = "nobody";
        main.displayView(301);
        shown(main, SearchFragment.class);
        assertEquals("nobody", main.passthrough);

        // The server answers one call at a time, so holding it keeps the lookup unanswered
        // until Cancel is pressed.
        synchronized (server) {
            user(main, "pixelharbor");
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
            shown(main, TwitterFragment.class);
        }
        settle();
        // This is checked again after settle(), once the held reply has been sent, so the late
        // answer must not replace the top list.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof TwitterFragment);
    }
}

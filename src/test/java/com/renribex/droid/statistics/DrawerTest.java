/*
 * Drives the navigation drawer of a logged-in MainActivity under Robolectric. Each list row must
 * show its fragment and the matching action-bar title. The settings and help buttons must open
 * their screens, and clicks on the header must show a version toast. Rows are tapped with real
 * touch events through tap, not performClick, so the list's own touch handling is exercised.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.renribex.droid.statistics.activity.FavouritesFragment;
import com.renribex.droid.statistics.activity.HelpAvtivity;
import com.renribex.droid.statistics.activity.HomeFragment;
import com.renribex.droid.statistics.activity.InstagramFragment;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.SettingsFragment;
import com.renribex.droid.statistics.activity.TwitchFragment;
import com.renribex.droid.statistics.activity.TwitterFragment;
import com.renribex.droid.statistics.activity.YouTubeFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTestCase {

    /** A finger's tap on a list row, a second after the last one, so no double tap. */
    static void tap(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long now = SystemClock.uptimeMillis();
        // The touch point is the row's centre in its parent's coordinates, since getX and getY are
        // relative to the parent. A row at x 0 with width 400 is hit at x 200.
        float x = view.getX() + view.getWidth() / 2f;
        float y = view.getY() + view.getHeight() / 2f;
        // The events are dispatched to the parent RecyclerView, which routes them to the row under
        // the point as a real touch would.
        View parent = (View) view.getParent();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms of event time after the DOWN, short enough to count as a tap and not
        // a long press.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void eachRowOpensItsScreenAndTheButtonsOpenSettingsAndHelp() {
        MainActivity main = login(EMAIL, PASSWORD);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        RecyclerView rows = main.findViewById(R.id.drawerList);
        Class<?>[] screens = {HomeFragment.class, FavouritesFragment.class, YouTubeFragment.class,
                TwitterFragment.class, TwitchFragment.class, InstagramFragment.class};
        // Index i must match both screens[i] and the i-th entry of nav_drawer_labels, so
        // reordering either array breaks the title check.
        for (int i = 0; i < screens.length; i++) {
            int row = i;
            // The drawer is reopened on each pass because a tap may close it. It opens without
            // animation, so no frames have to run.
            drawer.openDrawer(GravityCompat.START, false);
            // Scrolling first and waiting for the view holder covers rows that start off screen,
            // where findViewHolderForAdapterPosition returns null.
            rows.scrollToPosition(row);
            waitFor(() -> rows.findViewHolderForAdapterPosition(row) != null);
            tap(rows.findViewHolderForAdapterPosition(row).itemView);
            shown(main, screens[i].asSubclass(Fragment.class));
            assertEquals(main.getResources().getStringArray(R.array.nav_drawer_labels)[i], main.getSupportActionBar().getTitle());
        }

        main.findViewById(R.id.nav_settings_btn).performClick();
        shown(main, SettingsFragment.class);
        // Help starts a separate activity rather than a fragment, so it is checked through the
        // next started intent.
        main.findViewById(R.id.nav_help_btn).performClick();
        assertEquals(HelpAvtivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void theFifthHeaderTapShowsTheVersion() {
        MainActivity main = login(EMAIL, PASSWORD);
        View header = main.findViewById(R.id.nav_header_container);
        // Four clicks must leave no toast and the fifth must show the version, so the number of
        // clicks is exact.
        for (int i = 0; i < 4; i++) {
            header.performClick();
        }
        assertEquals(0, ShadowToast.shownToastCount());
        header.performClick();
        assertEquals("Version: 1.0", ShadowToast.getTextOfLatestToast());
    }
}

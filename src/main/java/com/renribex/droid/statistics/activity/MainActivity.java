/*
 * Hosts one screen at a time inside a navigation drawer. onCreate sets the toolbar, connects
 * FragmentDrawer to the drawer layout, registers itself as the drawer listener and opens Home.
 * After that, drawer taps and fragments alike call displayView, which replaces the fragment in
 * container_body and retitles the toolbar. passthrough is the shared slot a screen writes before
 * calling displayView, so that the next screen can read it.
 */
package com.renribex.droid.statistics.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.renribex.droid.statistics.R;

/**
 * The drawer host. Screens are fragments in container_body, chosen by displayView: 0 Home,
 * 1 Favourites, 2 YouTube, 3 Twitter, 4 Twitch, 5 Instagram (the drawer rows in that order),
 * 201, 301, 401 and 501 a user of those networks, 411 search and 9001 settings. passthrough
 * carries the query or id to the next screen.
 */
public class MainActivity extends BaseActivity implements FragmentDrawer.FragmentDrawerListener {

    /**
     * UserNetworkFragment writes this before it opens search and reads it as the username to look
     * up.
     */
    public String passthrough;
    public String fromFavourites = "all";
    private Toolbar mToolbar;
    private FragmentDrawer drawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        drawerFragment = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
        drawerFragment.setDrawerListener(this);

        // Without this call the body stays empty until the first drawer tap.
        displayView(0);
    }

    @Override
    public void onDrawerItemSelected(View view, int position) {
        displayView(position);
    }

    /**
     * Positions 0 to 5 take their title from nav_drawer_labels by index. User screens reuse their
     * network's label, and search and settings set a fixed title. For example, 301 opens
     * UserTwitterFragment titled labels[3]. An unknown position leaves fragment null, so nothing
     * changes.
     */
    public void displayView(int position) {
        Fragment fragment = null;
        String title = getString(R.string.app_name);
        String[] labels = getResources().getStringArray(R.array.nav_drawer_labels);
        switch (position) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new FavouritesFragment();
                break;
            case 2:
                fragment = new YouTubeFragment();
                break;
            case 3:
                fragment = new TwitterFragment();
                break;
            case 4:
                fragment = new TwitchFragment();
                break;
            case 5:
                fragment = new InstagramFragment();
                break;
            case 201:
                fragment = new UserYouTubeFragment();
                title = labels[2];
                break;
            case 301:
                fragment = new UserTwitterFragment();
                title = labels[3];
                break;
            case 401:
                fragment = new UserTwitchFragment();
                title = labels[4];
                break;
            case 501:
                fragment = new UserInstagramFragment();
                title = labels[5];
                break;
            case 411:
                fragment = new SearchFragment();
                title = "Search";
                break;
            case 9001:
                fragment = new SettingsFragment();
                title = "Settings";
                break;
        }
        // This overrides the switch's title only for drawer positions; codes such as 201 or 9001
        // keep theirs as long as the label array is shorter than the code.
        if (position >= 0 && position < labels.length) {
            title = labels[position];
        }

        // The title changes only together with the fragment, so an unknown position also keeps the
        // current title.
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container_body, fragment)
                    .commit();
            getSupportActionBar().setTitle(title);
        }
    }
}

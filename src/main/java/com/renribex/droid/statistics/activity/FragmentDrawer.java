/*
 * Builds the navigation drawer panel: a list of labels from a string-array resource, a header that
 * shows the version name on every fifth tap, and settings and help buttons. onCreate loads the
 * labels into a static array that getData reads when onViewCreated fills the RecyclerView, so
 * getData only works after some instance has run onCreate. The host must call setDrawerListener
 * and setUp before the user taps anything, since every click handler forwards to the listener or
 * closes the drawer through the DrawerLayout and container view that setUp stores. Item taps are
 * detected by RecyclerTouchListener and passed on by position.
 */
package com.renribex.droid.statistics.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.adapter.NavigationDrawerAdapter;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;
import com.renribex.droid.statistics.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentDrawer extends BaseFragment {

    private static String TAG = FragmentDrawer.class.getSimpleName();
    private NavigationDrawerAdapter adapter;
    private FragmentDrawerListener drawerListener;
    private View containerView;
    /**
     * Static, so shared by every instance; it stays null until onCreate runs, and getData throws a
     * NullPointerException on a null array.
     */
    private static String[] titles = null;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RecyclerView recyclerView;
    private SQLiteHandler db;
    /**
     * Counts header taps since the last version toast; it runs from 0 to 4.
     */
    private Integer version =0;
    /**
     * True when the stored user key is "login"; decides whether the settings button opens settings
     * or sends the user to log in.
     */
    private Boolean settingsView = true;


    public FragmentDrawer() {

    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * Makes one NavDrawerItem per label, in resource order, with only the title set; a new list is
     * built on each call.
     */
    public static List<NavDrawerItem> getData() {
        List<NavDrawerItem> data = new ArrayList<>();


        // preparing navigation drawer items
        for (int i = 0; i < titles.length; i++) {
            NavDrawerItem navItem = new NavDrawerItem();
            navItem.setTitle(titles[i]);
            data.add(navItem);
        }
        return data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

//        init data
        titles = getBaseActivity().getResources().getStringArray(R.array.nav_drawer_labels);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Items are tapped through the touch listener below, not through click listeners in the
        // adapter; a tap reports its adapter position to drawerListener and then closes the
        // drawer, so both setDrawerListener and setUp must have run by then.
        recyclerView = view.findViewById(R.id.drawerList);
        adapter = new NavigationDrawerAdapter(getBaseActivity(), getData());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getBaseActivity(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                drawerListener.onDrawerItemSelected(view, position);
                mDrawerLayout.closeDrawer(containerView);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        View headerContainer = view.findViewById(R.id.nav_header_container);
        headerContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Taps 1 to 4 raise the counter from 0 to 4; the fifth finds 4, resets it to 0 and
                // shows the version toast, so the toast appears on taps 5, 10, 15 and so on.
                if(version ==4){
                    version = 0;
                    Toast.makeText(getContext(), "Version: " +   getString(R.string.versionName),Toast.LENGTH_SHORT).show();
                }else {
                    version++;
                }

            }

        });

        db = new SQLiteHandler(getBaseActivity()); //localize sqlite db
        HashMap<String, String> user = db.getUserDetails(); //fetch user details
        TextView settingsButton = view.findViewById(R.id.nav_settings_btn);
        TextView helpButton = view.findViewById(R.id.nav_help_btn);
        // Calls equals on the stored value, so the user map must hold a "key" entry; any key other
        // than "login" relabels the settings button as a login button.
        if(user.get("key").equals("login") ){
            settingsView = true;
        }else{
            settingsView = false;
            settingsButton.setText(R.string.nav_item_login);
        }

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(settingsView){
                 // Passes 9001 as the position in place of a list index, so the listener receives
                 // the settings choice through the same callback as the drawer items.
                 drawerListener.onDrawerItemSelected(view,9001);
                }

                if (!settingsView) {
                    // For a user not logged in, clears the session flag and the local user rows,
                    // opens LoginActivity and finishes the host activity; the drawer is still
                    // closed afterwards at the end of this handler.
                    SessionManager session = new SessionManager(getBaseActivity().getApplicationContext());
                    session.setLogin(false);
                    db.deleteUsers();

                    // Launching the login activity
                    Intent intent = new Intent(getBaseActivity(), LoginActivity.class);
                    startActivity(intent);
                    getBaseActivity().finish();
                }
                mDrawerLayout.closeDrawer(containerView);
            }

        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mDrawerLayout.closeDrawer(containerView);
                // Closes the drawer first, then opens the help screen on top of the host activity,
                // which keeps running.
                Intent intent = new Intent(getBaseActivity(), HelpAvtivity.class);
                getBaseActivity().startActivity(intent);
            }

        });


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
                // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    /**
     * Must run before any click handler fires, because those read containerView and mDrawerLayout;
     * fragmentId must name a view in the host activity's layout, and that view is the one
     * closeDrawer closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        containerView = getBaseActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerToggle = new ActionBarDrawerToggle(getBaseActivity(), drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening and closing both invalidate the options menu, so the activity rebuilds
                // it on each change of drawer state.
                getBaseActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getBaseActivity().invalidateOptionsMenu();

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Fades the toolbar to half opacity as the drawer opens: offset 0 gives alpha 1,
                // offset 0.5 gives 0.75, and fully open gives 0.5.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted so it runs after the layout's pending work, letting the toggle icon
        // match whether the drawer is already open.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

    }

    /**
     * Callbacks that RecyclerTouchListener uses to report a tap or a long press, with the child
     * view under the touch and its adapter position.
     */
    public static interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Turns raw touches on a RecyclerView into tap and long-press callbacks without consuming any
     * event, so scrolling and the children's own handling keep working.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private ClickListener clickListener;

        public RecyclerTouchListener(final Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long press is reported from the detector's own callback, because
                    // onInterceptTouchEvent only acts on a tap; a press over empty space finds no
                    // child and is dropped.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Because of the short-circuit order, the detector is fed only events that land on a
            // child, and a completed single tap then fires onClick. Returning false never
            // intercepts, so the RecyclerView still scrolls and its children still get the event.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildPosition(child));
            }
            return false;
        }

        /**
         * Left empty because onInterceptTouchEvent never claims a gesture, so the RecyclerView
         * never routes one here.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Implemented by the host to react to a drawer choice: a list position, or 9001 from the
     * settings button.
     */
    public interface FragmentDrawerListener {

        void onDrawerItemSelected(View view, int position);
    }


}

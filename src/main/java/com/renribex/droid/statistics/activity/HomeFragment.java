/*
 * Shows the signed-in user's saved favourite accounts on YouTube, Twitter, Twitch and Instagram as
 * a scrollable list of rows. onCreateView reads the stored login ("email::token") from
 * SQLiteHandler and calls favourites, which fetches a JSON array through Volley, keeps the raw
 * body in cache and hands it to generateList. generateList filters, sorts and collects the pinned
 * usernames, then setData builds one row per entry and moves pinned rows to the top.
 * Bottom-navigation tabs and the options-menu sort items re-render from cache through manageUI and
 * generateList without a new request; within this class only onCreateView and swipe-to-refresh
 * call favourites. lastSection and lastSortString carry the current tab and sort between renders,
 * and sortMenu is set by onCreateOptionsMenu, which must run before manageMenu can relabel menu
 * items. Pins are stored per network in the details table under "pins::<section>" as usernames
 * joined with "::".
 */
package com.renribex.droid.statistics.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppConstatnt;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.app.AppSharedPrefs;
import com.renribex.droid.statistics.helper.BitMapper;
import com.renribex.droid.statistics.helper.NumberFormat;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment {
    /**
     * Log tag for the errors caught in generateList and setData.
     */
    private String TAG = "Home";
    private View rootView = null;
    /**
     * Raw JSON body of the last successful favourites response. An empty string means nothing has
     * loaded yet, and every re-sort path checks isEmpty before parsing it.
     */
    private String cache = "";
    /**
     * Screen density rounded to an int, used as the dp multiplier for every size here. Example:
     * density 2.625 becomes 3, so a 75dp row is 225px.
     */
    Integer dp;
    /**
     * Key inside each row's "data" object ("subscribers", "followers", "views", "uploads",
     * "tweets" or "media") read by the generic comparator in generateList. It is only reassigned
     * for some sort codes, so the other codes reuse whatever an earlier render left here.
     */
    private String sortString;
    /**
     * First part of the stored login value, set in onCreateView once the load has been queued.
     */
    private String email;
    /**
     * Section currently rendered. generateList overwrites it on every call, and the sort-menu
     * listeners read it so that re-sorting stays on the current tab; onCreateOptionsMenu reloads
     * it from shared preferences.
     */
    private String lastSection;
    private SQLiteHandler db;
    /**
     * Row from getUserDetails: "key" equals "login" when signed in, and "value" then holds
     * "email::token".
     */
    private HashMap<String, String> user;
    /**
     * Message view reused for both the sign-in prompt and the no-favourites text; tapping it
     * always logs out.
     */
    private TextView alert;
    private SessionManager session;
    /**
     * Pull-to-refresh wrapper around the list. Its spinner is cleared by both request listeners
     * and by setData.
     */
    private SwipeRefreshLayout swipeContainer;
    private EditText search;
    private BottomNavigationView bottomNavigation;
    /**
     * Last sort code applied (1 to 5). A refresh reuses it instead of the code passed in, so
     * pulling to refresh keeps the user's chosen order; it starts at 1.
     */
    private int lastSortString = 1;


    /**
     * Returns a copy one slot longer with element in the last slot; the array passed in is not
     * modified. Example: ["a","b"] plus "c" gives a new three-element array, and an empty array
     * gives a one-element array holding just element.
     */
    static <T> T[] append(T[] arr, T element) {
        final int N = arr.length;
        arr = Arrays.copyOf(arr, N + 1);
        arr[N] = element;
        return arr;
    }

    /**
     * Builds the result one kept entry at a time through append, so the haystack array is never
     * modified. An entry equal to needle is left out; the long-press unpin uses this to drop one
     * username before saving the list.
     */
    static String[] remove(String[] haystack, String needle) {
        String[] sources = new String[0];
        for(int i = 0; i < haystack.length; i++) {
            if(haystack[i].equals(needle)||haystack[1].isEmpty()) {
            }
            else {
                sources = append(sources, haystack[i]);
            }
        }
        return sources;
    }
    /**
     * Title view above the list. onCreateView binds it, and onResume looks it up again if it is
     * still null.
     */
    private TextView sub_header=null;
    /**
     * Display name of the tab last chosen in manageUI ("All", "YouTube" and so on). It stays empty
     * until a tab is picked, and onResume re-applies it to the header.
     */
    private String tabSelected="";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would never run, sortMenu would stay null, and
        // every manageMenu call would throw.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        try
        {
            // When the header is already bound, only a non-empty tabSelected overwrites it, so the
            // layout's own text survives the first resume. When it is not bound, it is found in
            // rootView and set even to an empty string. Any exception is printed so that resuming
            // never fails.
            Log.e("!_@_@","------on Resume called---"+ tabSelected+"---");
            if (sub_header!=null)
            {

                if (tabSelected.length()>0)
                {
                    sub_header.setText(tabSelected);

                }

            }else if (rootView!=null)
            {

                sub_header= rootView.findViewById(R.id.sub_header);
                sub_header.setText(tabSelected);
            }

        }catch (Exception e)
        {
            e.printStackTrace();

        }
    }

    /**
     * Inflates the layout and binds the views, starts the first load when a login is stored, then
     * wires the search box, pull-to-refresh and bottom navigation. The view is returned even when
     * the user is signed out.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        sub_header= rootView.findViewById(R.id.sub_header);
        alert = rootView.findViewById(R.id.alert);
        db = new SQLiteHandler(getBaseActivity());
        // On first run, seeds the "ads" and "currency_convert" rows so later reads find a value.
        // getDetails gives an empty map, not null, when the row is missing.
        if (db.getDetails("ads").get("value") == null) {
            db.changeDetails("ads", "true", "null");
            db.changeDetails("currency_convert", "1.0", "null");
        }
        user = db.getUserDetails();
        session = new SessionManager(getBaseActivity().getApplicationContext());

        // Computed before any row is built, because setData multiplies every size by dp and would
        // fail on null.
        dp = Math.round(rootView.getContext().getResources().getDisplayMetrics().density);

        // Any exception in this block leads to logoutUser. Example: a stored value without "::"
        // splits into one element, so val[1] throws ArrayIndexOutOfBoundsException and the user is
        // sent to login.
        try {
            if(user.get("key").equals("login")) {
                // "email::token" splits into [email, token]. These are passed as the first two
                // arguments of favourites with format "list", so the response is cached and
                // rendered.
                String[] val = user.get("value").split("::");
                if(!((MainActivity)getActivity()).fromFavourites.equals("all")){
                    favourites(val[0], val[1], rootView, "list",null,false);
                }else{
                    favourites(val[0], val[1], rootView, "list",null,false);
                }

                email = val[0];
            }
            else {
                // Signed-out state: the prompt is shown while the loader, navigation and list are
                // hidden. Tapping the prompt runs logoutUser below, which opens LoginActivity.
                rootView.findViewById(R.id.alert).setVisibility(View.VISIBLE);
                alert.setText(getString(R.string.lbl_access_favorites));
                rootView.findViewById(R.id.loadingFavourites).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.bottom_navigation).setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.swiperefresh).setVisibility(View.INVISIBLE);

            }
        }
        catch (Exception e) {
            logoutUser();
        }

        // Bound in every state, so the same tap also logs out when the alert shows the
        // no-favourites text.
        rootView.findViewById(R.id.alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutUser();
            }
        });

        search = rootView.findViewById(R.id.search_box);

        // Acts only on an Enter key-down with non-empty text. It hides the keyboard, puts the
        // query in MainActivity.passthrough and calls displayView(411). Every Enter key-down
        // returns true, so the EditText does not also handle it; all other keys return false and
        // type normally.
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                        if (search.getText().toString().isEmpty()||search.getText()==null) {}
                        else {
                            // The keyboard is closed before the screen changes so it does not stay
                            // open over the next view.
                            InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            ((MainActivity)getActivity()).passthrough = search.getText().toString();
                            ((MainActivity)getActivity()).displayView(411);
                        }


                    return true;
                }
                return false;
            }
        });

        swipeContainer = rootView.findViewById(R.id.swiperefresh);
        // Re-reads the login from the database rather than using the user field, so a change since
        // onCreateView is picked up. The last argument true makes generateList reuse
        // lastSortString instead of the sort code favourites passes.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                HashMap<String, String> userDetails = db.getUserDetails();
                if(userDetails.get("key").equals("login")) {
                    String[] val = userDetails.get("value").split("::");
                    favourites(val[0], val[1], rootView, "list",null,true);
                }
            }
        });


         bottomNavigation = rootView.findViewById(R.id.bottom_navigation);

        // The tab menu is inflated here, at runtime, rather than in the layout, and it must exist
        // before a selected id can be restored.
        bottomNavigation.inflateMenu(R.menu.favourites_menu);

        // Restores the tab saved by the listener below. The listener is attached only afterwards,
        // so this restore does not run manageUI or re-render anything.
        bottomNavigation.setSelectedItemId(AppSharedPrefs.getSelectedItem(getBaseActivity()));


        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Checks only the tapped item and unchecks all the others, so exactly one tab
                // shows as selected.
                int id = item.getItemId();

                for (int i = 0; i < bottomNavigation.getMenu().size(); i++) {

                    MenuItem menuItem = bottomNavigation.getMenu().getItem(i);

                    boolean isChecked = menuItem.getItemId() == item.getItemId();

                    menuItem.setChecked(isChecked);
                }

                // Each case saves the item id and a lowercase section name to shared preferences,
                // for onCreateOptionsMenu and the next launch, then calls manageUI with tab 1 to 5
                // for all, youtube, twitter, twitch or instagram. Returning true keeps the item
                // selected.
                switch (id) {
                    case R.id.view_all:
                        AppSharedPrefs.setSelectedItem(getBaseActivity(),id);
                        AppSharedPrefs.setString(getBaseActivity(),"lastSection","all");
                        manageUI(1,false);

                        break;

                    case R.id.view_youtube:
                        AppSharedPrefs.setSelectedItem(getBaseActivity(),id);
                        AppSharedPrefs.setString(getBaseActivity(),"lastSection","youtube");
                        manageUI(2,false);

                        break;
                    case R.id.view_twitter:
                        AppSharedPrefs.setSelectedItem(getBaseActivity(),id);
                        AppSharedPrefs.setString(getBaseActivity(),"lastSection","twitter");
                        manageUI(3,false);

                        break;

                    case R.id.view_twitch:
                        AppSharedPrefs.setSelectedItem(getBaseActivity(),id);
                        AppSharedPrefs.setString(getBaseActivity(),"lastSection","twitch");
                        manageUI(4,false);

                        break;
                    case R.id.view_instagram:
                        AppSharedPrefs.setSelectedItem(getBaseActivity(),id);
                        AppSharedPrefs.setString(getBaseActivity(),"lastSection","instagram");
                        manageUI(5,false);

                        break;
                }
                return true;
            }
        });

        return rootView;
    }

    /**
     * Maps tab numbers to sections. Tab 1 ("all") re-renders with sort code 4, which groups rows
     * by network; tabs 2 to 5 use code 1, subscribers or followers. Nothing is re-rendered while
     * cache is empty. manageMenu runs first, so if sortMenu is still null it throws, and the catch
     * skips the render and the header update for that tap.
     */
    private void manageUI(int tab, boolean isFromRefresh) {
        switch (tab)
        {
            case 1:
                try {
                    manageMenu("all");
                    if (!cache.isEmpty()) {
                        generateList(cache, rootView, "all", 4,isFromRefresh);

                    }
                    sub_header.setText("All");
                    tabSelected="All";
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;
            case 2:
                try {
                    manageMenu("YouTube");
                    if (!cache.isEmpty()) {
                        generateList(cache, rootView, "youtube", 1,isFromRefresh);

                    }
                    sub_header.setText("YouTube");
                    tabSelected="YouTube";
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;
            case 3:
                try {
                    manageMenu("Twitter");
                    if (!cache.isEmpty()) {
                        generateList(cache, rootView, "twitter", 1,isFromRefresh);

                    }
                    sub_header.setText("Twitter");
                    tabSelected="Twitter";
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;
            case 4:
                try {
                    manageMenu("Twitch");
                    if (!cache.isEmpty()) {
                        generateList(cache, rootView, "twitch", 1,isFromRefresh);

                    }
                    sub_header.setText("Twitch");
                    tabSelected="Twitch";
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;
            case 5:
                try {
                    manageMenu("Instagram");
                    if (!cache.isEmpty()) {
                        generateList(cache, rootView, "instagram", 1,isFromRefresh);

                    }
                    sub_header.setText("Instagram");
                    tabSelected="Instagram";
                } catch (Exception e) {
                    e.printStackTrace();

                }
                break;


        }

    }


    private Menu sortMenu;

    /**
     * Shows, hides and relabels the sort items for one network, matched case-insensitively.
     * Example: Twitter hides the views item and renames uploads to tweets, while only "all" shows
     * the by-network item. The alphabetical item is never touched here. An unrecognised name only
     * shows a toast, and sortMenu must already be set.
     */
    private void manageMenu(String s) {
        if(s.equalsIgnoreCase("all")){
            sub_header.setText("All");
            sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by subscribers").setVisible(true);
            sortMenu.findItem(R.id.action_sort_views).setTitle("Order by views").setVisible(true);
            sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by uploads").setVisible(true);
            sortMenu.findItem(R.id.action_sort_by_social_media).setTitle("Sort by Social Media").setVisible(true);

        }else if(s.equalsIgnoreCase("YouTube")){
            sub_header.setText("YouTube");
            sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by subscribers").setVisible(true);
            sortMenu.findItem(R.id.action_sort_views).setTitle("Order by views").setVisible(true);
            sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by uploads").setVisible(true);
            sortMenu.findItem(R.id.action_sort_by_social_media).setVisible(false);

        }else if(s.equalsIgnoreCase("Twitter")){
            sub_header.setText("Twitter");
            sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by followers").setVisible(true);
            sortMenu.findItem(R.id.action_sort_views).setVisible(false);
            sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by tweets").setVisible(true);
            sortMenu.findItem(R.id.action_sort_by_social_media).setVisible(false);

        }else if(s.equalsIgnoreCase("Twitch")){
            sub_header.setText("Twitch");
            sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by followers").setVisible(true);
            sortMenu.findItem(R.id.action_sort_views).setTitle("Order by views").setVisible(true);
            sortMenu.findItem(R.id.action_sort_uploads).setVisible(false);
            sortMenu.findItem(R.id.action_sort_by_social_media).setVisible(false);

        }else if(s.equalsIgnoreCase("Instagram")){
            sub_header.setText("Instagram");
            sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by followers").setVisible(true);
            sortMenu.findItem(R.id.action_sort_views).setVisible(false);
            sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by posts").setVisible(true);
            sortMenu.findItem(R.id.action_sort_by_social_media).setVisible(false);

        }else{
            Toast.makeText(getBaseActivity(),"Menu not setup properly",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Inflates the sort menu, restores the last section's menu state from preferences and, when
     * signed in, attaches the five sort listeners.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favourites_sort_menu, menu);

        // Kept so that manageMenu and generateList can relabel items after the menu is built.
        sortMenu = menu;
        Log.e("!_@_@--", "----onCreateOptionsMenu---lastSection-->" +lastSection);
        // The previous value is logged above and then replaced by the saved one. When nothing was
        // saved (null), it falls back to "all". An unknown saved value shows a toast, stays in
        // lastSection and leaves the menu as inflated.
        lastSection=AppSharedPrefs.getSelectedVal(getBaseActivity(),"lastSection");
        if (lastSection != null) {
            if (lastSection.equalsIgnoreCase("all")) {
                lastSection = "all";
                manageMenu("all");
            } else {
                if (lastSection.equalsIgnoreCase("youtube")) {
                    manageMenu("youtube");
                } else if (lastSection.equalsIgnoreCase("twitter")) {
                    manageMenu("twitter");
                } else if (lastSection.equalsIgnoreCase("twitch")) {
                    manageMenu("twitch");
                } else if (lastSection.equalsIgnoreCase("instagram")) {
                    manageMenu("instagram");
                } else {
                    Toast.makeText(getBaseActivity(), "---onCreateMenu else value", Toast.LENGTH_SHORT).show();
                }


            }
        }else {
            lastSection = "all";
            manageMenu("all");
        }



        // Listeners are attached only when signed in. Each one re-sorts the cached body for
        // lastSection with its own code: 1 subscribers or followers, 2 views, 3 uploads, 4 by
        // network, 5 by name. An exception here, such as user having no "key" entry, logs out.
        try {
            if(user.get("key").equals("login")) {
                menu.findItem(R.id.action_sort_followers).setOnMenuItemClickListener
                        (new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if (!cache.isEmpty())
                                    generateList(cache, rootView, lastSection, 1,false);

                                return true;
                            }
                        }
                        );

                menu.findItem(R.id.action_sort_views).setOnMenuItemClickListener
                        (new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if (!cache.isEmpty())
                                    generateList(cache, rootView, lastSection, 2,false);


                                return true;
                            }
                        }
                        );

                menu.findItem(R.id.action_sort_uploads).setOnMenuItemClickListener
                        (new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if (!cache.isEmpty())
                                    generateList(cache, rootView, lastSection, 3,false);


                                return true;
                            }
                        }
                        );
                menu.findItem(R.id.action_sort_by_social_media).setOnMenuItemClickListener
                        (new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                if (!cache.isEmpty())
                                    generateList(cache, rootView, lastSection, 4,false);


                                return true;
                            }
                        }
                        );

                menu.findItem(R.id.action_sort_by_alphabetically).setOnMenuItemClickListener
                        (new MenuItem.OnMenuItemClickListener() {
                             @Override
                             public boolean onMenuItemClick(MenuItem item) {

                                 if (!cache.isEmpty())
                                     generateList(cache, rootView, lastSection, 5,false);


                                 return true;
                             }
                         }
                        );
            }
        }
        catch (Exception e) {
            logoutUser();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    private Integer TYPE;

    /**
     * Loads favourites for email with the stored token. The loader stays visible until either
     * listener hides it. type is stored in TYPE.
     */
    public void favourites(final String email, final String token, final View rootView, final String format,Integer type,boolean isFromSwipe) {
        TYPE=type;
        // The loader is hidden by the success path and by every error path except 401 and 403,
        // which log out instead.
        rootView.findViewById(R.id.loadingFavourites).setVisibility(View.VISIBLE);
        Log.e("!_@_@_@_URL_Home:> ",AppConfig.URL_FAVOURITES + "?_cache=" + email);
        // GET request with the email appended as the _cache query parameter. The listeners run on
        // the main thread through Volley, so they may update views directly.
        StringRequest strReq = new StringRequest(Request.Method.GET, AppConfig.URL_FAVOURITES + "?_cache=" + email, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Only the "list" format is handled. Any other value leaves cache unchanged and
                // the loader visible.
                switch (format) {
                    case "list": {
                        // The body is cached before rendering, so later tab and sort changes
                        // re-render it without a request. It renders with sort code 4 for
                        // lastSection; with isFromSwipe true, lastSortString decides the
                        // comparator instead.
                        cache = response;
                        generateList(response, rootView, lastSection, 4,isFromSwipe);
                        rootView.findViewById(R.id.loadingFavourites).setVisibility(View.GONE);
                        swipeContainer.setRefreshing(false);
                    }
                    break;
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 401 and 403 both show "Invalid Login" and log out, returning early. Any other
                // status gets the generic message. A null networkResponse, meaning no HTTP
                // response at all, such as no connectivity or a timeout, gets the device message.
                String networkError = "Invalid Login";
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 403 :
                            Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                            logoutUser();
                            return;
                        case 401 :
                            Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                            logoutUser();
                            return;
                        default:
                            networkError = "Unknown Network Error, Please Try Again Later.";
                            break;
                    }
                } else {
                    networkError = "Device network error";
                }
                // These lines run on every error path but a logout above, which shows its own
                // toast.
                rootView.findViewById(R.id.loadingFavourites).setVisibility(View.GONE);
                Toast.makeText(rootView.getContext(), networkError, Toast.LENGTH_LONG).show();
                swipeContainer.setRefreshing(false);


            }
        }) {
            // The Authorization header repeats the stored login format, "email::token", built from
            // the two strings this method received, and a fixed User-Agent is added alongside it.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", email + "::" + token);
                params.put("User-Agent", "com.renribex.droid.renribex");
                return params;
            }
        };
        // Queued on the queue reached through AppController.getInstance() under the tag
        // "req_favourites"; the call returns at once and the listeners fire later.
        AppController.getInstance().addToRequestQueue(strReq, "req_favourites");
    }

    /**
     * Parses the cached JSON, keeps known sections, sorts, loads the pins for the section and
     * rebuilds the list through setData. All failures are logged under TAG, and the list is left
     * as it was when parsing fails.
     */
    private void generateList(String response, View rootView, String section, final Integer sort,boolean isFromRefresh) {
        try {
            Log.e("!_@_generateList: ",response);
            LinearLayout favourites;
            // Assigned before anything can throw, so the sort-menu listeners target this section
            // even if the render fails later.
            lastSection=section;
            // Enables the dedicated comparators below instead of the generic one
            boolean USE_SORT =  false;
            // A null section only sets sortString and skips the switch. The generic comparator
            // later catches the null dereference and returns 0, so the input order is kept. The
            // pins lookup also fails, leaving pins empty, and setData then shows every row.
            if(section==null) {
                sortString = "subscribers";
            } else {
                // Each case sets sortString and, where a dedicated comparator applies, USE_SORT,
                // then relabels the tapped menu item. The assignments come before the sortMenu
                // call, so a null sortMenu only skips the relabel. Codes outside 1 to 5 change
                // nothing and keep USE_SORT false.
                switch (sort) {
                    // Single networks sort through the generic comparator on subscribers (YouTube)
                    // or followers. "all" switches to the dedicated comparator, which uses
                    // followers when a row has them and subscribers otherwise.
                    case 1 :
                        try {
                            if (section.equals("youtube")) {
                                sortString = "subscribers";
                                sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by subscribers asc");
                            } else if (section.equals("twitter")||section.equals("twitch")||section.equals("instagram")) {
                                sortString = "followers";
                                sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by followers asc");
                            }
                            else if (section.equalsIgnoreCase("all")) {
                                USE_SORT =true;
                                sortString = "subscribers";
                                sortMenu.findItem(R.id.action_sort_followers).setTitle("Order by subscribers asc");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // Only "all" enables the by-network comparator. For a single network USE_SORT
                    // stays false and sortString is not reassigned, so the generic comparator
                    // sorts by the key an earlier render set.
                    case 4 :
                        try {
                            if (section.equalsIgnoreCase("all")) {
                                USE_SORT =true;
                                sortString = "subscribers";
                                sortMenu.findItem(R.id.action_sort_by_social_media).setTitle("Sort by social media asc");

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Views use the dedicated comparator only on "all". A single network sorts on
                    // "views" through the generic comparator.
                    case 2 :
                        try {
                            USE_SORT = section.equalsIgnoreCase("all");
                            sortString = "views";
                            sortMenu.findItem(R.id.action_sort_views).setTitle("Order by views asc").setVisible(true);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // Every listed section enables the name comparator, which ignores the
                    // sortString set here. For any other section USE_SORT stays false.
                    case 5 :
                        try {
                            if (section.equals("youtube")) {
                                USE_SORT =true;
                                sortString = "uploads";
                            } else if (section.equals("twitter")) {
                                USE_SORT =true;
                                sortString = "tweets";
                            } else if (section.equals("twitch")||section.equals("instagram")) {
                                USE_SORT =true;
                                sortString = "media";
                            } else if (section.equalsIgnoreCase("all")) {
                                USE_SORT =true;
                                sortString = "uploads";
                            }
                            sortMenu.findItem(R.id.action_sort_by_alphabetically).setTitle("Sort by alphabetically").setVisible(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    // Single networks use the generic comparator on uploads, tweets or media
                    // (Twitch and Instagram). "all" uses the dedicated uploads comparator, where a
                    // missing key counts as 0.
                    case 3 :
                        try {
                            if (section.equals("youtube")) {
                                sortString = "uploads";
                                sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by uploads asc").setVisible(true);
                            } else if (section.equals("twitter")) {
                                sortString = "tweets";
                                sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by tweets asc").setVisible(true);
                            } else if (section.equals("twitch")||section.equals("instagram")) {
                                sortString = "media";
                                sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by posts asc").setVisible(true);
                            }
                            else if (section.equalsIgnoreCase("all")) {
                                USE_SORT =true;
                                sortString = "uploads";
                                sortMenu.findItem(R.id.action_sort_uploads).setTitle("Order by uploads asc").setVisible(true);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        break;

                }
            }

                // The comparator is chosen by selectedSort, while USE_SORT and sortString above
                // came from sort. Example: on "all" after sorting by views (2), a refresh arrives
                // with sort 4; case 4 sets USE_SORT true, selectedSort is 2, so the views
                // comparator runs.
                try {
                    Integer selectedSort;
                    if(isFromRefresh){
                        selectedSort=lastSortString;
                    }else{
                        selectedSort=sort;
                    }


                    // Saved on every render, so the next refresh repeats this order.
                    lastSortString=selectedSort;


                    // A body that is not a JSON array throws here, and the outer catch logs it
                    // without touching the list.
                    JSONArray temp = new JSONArray(response);

                    // This first check only reflects the raw response. setData decides the alert
                    // again from the rows it actually adds.
                    if (temp.length() == 0) {
                        alert.setVisibility(View.VISIBLE);
                        alert.setText(getString(R.string.lbl_no_favorites));
                    }
                    else
                        rootView.findViewById(R.id.alert).setVisibility(View.GONE);
                    // count tracks how many rows survive the filter, so it always equals
                    // jsonList's size for the copy loop below.
                    final JSONArray data = new JSONArray();
                    int count = 0;
                    List<JSONObject> jsonList = new ArrayList<JSONObject>();
                    List<String> internalSections = Arrays.asList(AppConstatnt.SECTIONS);
                    int i=0;
                    // Keeps only rows whose section is in AppConstatnt.SECTIONS. A YouTube row
                    // whose "data" is JSON null is dropped too.
                    for (i = 0; i < temp.length(); i++) {

                        // A row without "section" throws JSONException, which aborts the whole
                        // render through the outer catch rather than skipping that row.
                        if(internalSections.contains(temp.getJSONObject(i).getString("section"))) {

                            JSONObject row = temp.getJSONObject(i);
                            if(row.getString("section").equalsIgnoreCase("youtube")) {
                                // JSONObject.NULL converts to the text "null", which is what this
                                // check matches.
                                if(!row.get("data").toString().equalsIgnoreCase("null")){
                                    jsonList.add(row);
                                    count++;
                                }

                            }else{
                                jsonList.add(row);
                                count++;
                            }

                        }
                    }
                    // The dedicated comparators run only when USE_SORT is set, chosen by
                    // selectedSort; everything else falls through to the generic comparator at the
                    // end. Collections.sort is stable, so rows that compare equal keep their
                    // response order.
                    if (USE_SORT&&selectedSort==4) {
                        Log.e("!_@_@SORT SELECTION","------All-----"+" Social media");
                        // Ascending by section name, which groups rows by network: instagram,
                        // twitch, twitter, youtube. A row whose section can't be read compares as
                        // an empty string and sorts first.
                        Collections.sort( jsonList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                String valA = new String();
                                String valB = new String();
                                try {
                                    valA = (String) a.get("section");
                                    valB = (String) b.get("section");
                                }
                                catch (JSONException e) {
                                }
                                return valA.compareTo(valB);
                            }
                        });

                    }else if (USE_SORT&&selectedSort==1) {

                        Log.e("!_@_@SORT SELECTION","-----All-----"+" Subscriber");
                        // Descending, since valB is compared to valA. Example: a row with
                        // followers 500 and another with subscribers 1200 put 1200 first. Values
                        // are parsed as int, so a count above Integer.MAX_VALUE fails to parse. On
                        // any failure, values not yet read stay 0.
                        Collections.sort( jsonList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                int valA = 0;
                                int valB = 0;
                                try {
                                    if(a.getJSONObject("data").has("followers")){
                                        valA = Integer.parseInt(a.getJSONObject("data").getString("followers"));
                                    }else{
                                        valA = Integer.parseInt(a.getJSONObject("data").getString("subscribers"));
                                    }

                                    if(b.getJSONObject("data").has("followers")){
                                        valB = Integer.parseInt(b.getJSONObject("data").getString("followers"));
                                    }else{
                                        valB = Integer.parseInt(b.getJSONObject("data").getString("subscribers"));
                                    }

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return Integer.compare(valB,valA);
                            }
                        });

                    }
                    else if (USE_SORT&&selectedSort==2) {

                        Log.e("!_@_@SORT SELECTION","-----All-----"+" Views");
                        // Descending by views parsed as long. A row without "views" counts as 0
                        // and sinks below any positive count; a parse failure leaves the remaining
                        // values at 0.
                        Collections.sort( jsonList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                long valA = 0;
                                long  valB = 0;
                                try {

                                    if(a.getJSONObject("data").has("views")){
                                        valA = Long.parseLong(a.getJSONObject("data").getString("views"));
                                    }else{
                                        valA = 0;
                                    }

                                    if(b.getJSONObject("data").has("views")){
                                        valB = Long.parseLong(b.getJSONObject("data").getString("views"));
                                    }else{
                                        valB = 0;
                                    }


                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return Long.compare(valB,valA);
                            }
                        });

                    }else if (USE_SORT&&selectedSort==3) {

                        Log.e("!_@_@SORT SELECTION","-----All-----"+" uploads");
                        // Same shape as the views comparator, keyed on "uploads": descending, with
                        // a missing key or failed parse counting as 0.
                        Collections.sort( jsonList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                long valA = 0;
                                long  valB = 0;
                                try {
                                    if(a.getJSONObject("data").has("uploads")){
                                        valA = Long.parseLong(a.getJSONObject("data").getString("uploads"));
                                    }else{
                                        valA = 0;
                                    }

                                    if(b.getJSONObject("data").has("uploads")){
                                        valB = Long.parseLong(b.getJSONObject("data").getString("uploads"));
                                    }else{
                                        valB = 0;
                                    }

                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return Long.compare(valB,valA);
                            }
                        });

                    }else if (USE_SORT&&selectedSort==5) {
                        Log.e("!_@_@SORT SELECTION","------All-----"+" Alphabest media");
                        Log.e("List",""+jsonList.toString());
                        Log.e("Selection",""+section);

                        // Both branches read data.name whatever the section, so every row is
                        // compared by its lowercased name in ascending order. A name that can't be
                        // read keeps "-", and since '-' sorts before letters such rows go first.
                        // Each comparison logs both values.
                        Collections.sort( jsonList, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject a, JSONObject b) {
                                String valA = "-";
                                String valB = "-";
                                try {
                                    if (section.equalsIgnoreCase("youtube")) {

                                        valA = a.getJSONObject("data").getString("name");
                                        valB = b.getJSONObject("data").getString("name");

                                    }
                                    else {
                                        if(a.getString("section").equalsIgnoreCase("youtube")){
                                            valA = a.getJSONObject("data").getString("name");

                                        }else{
                                            valA = a.getJSONObject("data").getString("name");

                                        }

                                        if(b.getString("section").equalsIgnoreCase("youtube")){
                                            valB = b.getJSONObject("data").getString("name");

                                        }else{
                                            valB = b.getJSONObject("data").getString("name");

                                        }

                                    }
                                }
                                catch (Exception e) {
                                }

                                 // Lowercasing makes the order case-insensitive: "Zed" and "apple"
                                 // sort as apple, zed.
                                 valA =valA.toLowerCase();
                                 valB=valB.toLowerCase();
                                Log.e("valA",""+valA);
                                Log.e("valB",""+valB);

                                return valA.compareTo(valB);
                            }
                        });

                    }

                    else {

                        Log.e("!_@_@","---all called--");
                        try {
                            // On "all", rows are grouped by section name. Otherwise rows are
                            // sorted descending by data[sortString] parsed as long, with
                            // unreadable values treated as 0. Any other exception inside, such as
                            // a null section, makes the pair compare as equal.
                            Collections.sort(jsonList, new Comparator<JSONObject>() {
                                @Override
                                public int compare(JSONObject a, JSONObject b) {
                                    try {
                                        if (section.equalsIgnoreCase("all")) {

                                            String valA = new String();
                                            String valB = new String();
                                            try {
                                                valA = (String) a.get("section");
                                                valB = (String) b.get("section");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return valA.compareTo(valB);

                                        } else {
                                            long valA = 0;
                                            long valB = 0;
                                            try {
                                                valA = Long.parseLong(a.getJSONObject("data").getString(sortString));
                                                valB = Long.parseLong(b.getJSONObject("data").getString(sortString));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return Long.compare(valB, valA);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return 0;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    // Copies the sorted rows into the array setData reads. count equals jsonList's
                    // size, so no row is skipped.
                    for (int j = 0; j < count; j++) {

                        data.put(jsonList.get(j));
                    }

                    // pins stays empty if the lookups below fail, so setData then marks no row as
                    // pinned.
                    Map<String, String> map = new HashMap<>();
                    String[] pins = {};

                    try {
                        // "all" merges the four per-network pin lists. Each is read in its own
                        // try, so a network without a stored row only drops that network: the
                        // empty map's null value throws and is caught.
                        if (section.equalsIgnoreCase("all")) {

                            List<String> mergedList = new ArrayList<String>();

                            try {
                                List<String> yt = new ArrayList<>(Arrays.asList(db.getDetails("pins::youtube").get("value").split("::")));
                                mergedList.addAll(yt);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                List<String> tw = new ArrayList<>(Arrays.asList(db.getDetails("pins::twitter").get("value").split("::")));
                                mergedList.addAll(tw);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                List<String> tt = new ArrayList<>(Arrays.asList(db.getDetails("pins::twitch").get("value").split("::")));
                                mergedList.addAll(tt);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                List<String> in = new ArrayList<>(Arrays.asList(db.getDetails("pins::instagram").get("value").split("::")));
                                mergedList.addAll(in);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {

                                // Splitting an empty stored value yields [""], so empty strings,
                                // and nulls, are removed before the list becomes the array.
                                mergedList.removeAll(Collections.singleton(null));
                                mergedList.removeAll(Collections.singleton(""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try{
                                pins = mergedList.toArray(new String[0]);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }



                        } else {
                            // The first visit to a network creates its empty pin row, so the split
                            // below always has a value. Example: a stored "a::b" gives ["a","b"].
                            String key = "pins::" + section;
                            map = db.getDetails("pins::" + section);
                            if (map.get("value") == null) {
                                db.addDetails(key, "", "null");
                                map = db.getDetails(key);
                            }
                            pins = map.get("value").split("::");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Cleared before rebuilding, so rows never pile up across re-renders.
                    favourites = rootView.findViewById(R.id.favourites);
                    favourites.removeAllViews();
                    setData(data, favourites,section, "", pins);
                }

                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
        }

        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Builds one fixed-height row per entry: avatar, name, growth line and network icon. Only rows
     * of the current section, or every row for "all" or null, are added. Each pinned row is moved
     * to index 0 as it is reached, so pinned rows end up in reverse sorted order. Example: sorted
     * A (pinned), B, C (pinned) gives C, A, B.
     */
    private void setData(JSONArray data, LinearLayout favourites, final String section, String user, final String[] pins) {

        for(int i = 0; i < data.length(); i++) {
            // The row is built for every entry, but it is only attached further down when its
            // section matches.
            RelativeLayout row = new RelativeLayout(favourites.getContext());
            row.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.menu_border));
            RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp * 75);

            row.setLayoutParams(rowParams);
            try {
                ImageButton image = new ImageButton(favourites.getContext());
                try {
                    // BitMapper is handed the avatar value and the button. A missing "data" or
                    // "avatar" key throws instead, and the default drawable is used.
                    new BitMapper(data.getJSONObject(i).getJSONObject("data").getString("avatar"), image, null);
                }
                catch (Exception e) {
                    image.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.yt_default_avi));
                    Log.e(TAG, e.toString());
                }
                image.setBackgroundColor(Color.WHITE);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setPadding(0, 0, 0, 0);

                // The avatar has no layout rules, so it sits at the row's top-left, 50dp square
                // inside the 75dp row.
                RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(dp * 50, dp * 50);

                row.addView(image, imageParams);

                TextView display_name = new TextView(favourites.getContext());
                display_name.setTypeface(null, Typeface.BOLD);
                display_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                display_name.setSingleLine(true);
                display_name.setHorizontallyScrolling(false);
                display_name.setEllipsize(TextUtils.TruncateAt.END);
                // The 70dp left padding clears the 50dp avatar. The name and the growth line share
                // the same top-left corner and are separated only by their top paddings, 5dp and
                // 25dp.
                display_name.setPadding(dp * 70,dp * 5, 0, 0);
                display_name.setId(R.id.display_name);

                RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp * 50);

                row.addView(display_name, nameParams);

                final LinearLayout growthLayout = new LinearLayout(favourites.getContext());

                final TextView changeTV = new TextView(favourites.getContext());
                final TextView metricTV = new TextView(favourites.getContext());


                // setTextSize(float) is in sp, which the system already scales by density.
                changeTV.setTextSize(12);
                metricTV.setTextSize(12);
                // The growth text starts 25dp down so it sits under the name, and the metric label
                // follows it 6dp to the right in the same horizontal LinearLayout.
                changeTV.setPadding(dp * 70,dp * 25, 0, 0);
                metricTV.setPadding(dp * 6,0 , 0, 0);
                changeTV.setSingleLine(true);
                metricTV.setSingleLine(true);

                String displayName;

                // Falls back to the top-level username when data.name is JSON null. displayName
                // then goes to onClick for the pin toasts.
                if(data.getJSONObject(i).getJSONObject("data").isNull("name")){
                    display_name.setText(data.getJSONObject(i).getString("username"));
                    displayName = data.getJSONObject(i).getString("username");

                }else{
                    display_name.setText(data.getJSONObject(i).getJSONObject("data").getString("name"));
                    displayName = data.getJSONObject(i).getJSONObject("data").getString("name");

                }

                final ImageView section_icon = new ImageView(favourites.getContext());
                final ImageView pin_icon = new ImageView(favourites.getContext());

                if(data.getJSONObject(i).getString("section").equals("youtube")) {
                    // Growth needs entries 2 and 1. The change shown is entry 2 minus entry 1 of
                    // subscribers (YouTube) or followers (other networks). Example: 1500 and 1200
                    // pass "300" to NumberFormat.growth.
                    if(!data.getJSONObject(i).getJSONArray("growth").isNull(2)) {
                        if(!data.getJSONObject(i).getJSONArray("growth").isNull(1)) {
                            String[] subs = NumberFormat.growth(String.valueOf(Integer.parseInt(data.getJSONObject(i).getJSONArray("growth").getJSONObject(2).getString("subscribers")) - Integer.parseInt(data.getJSONObject(i).getJSONArray("growth").getJSONObject(1).getString("subscribers"))));
                            // NumberFormat.growth returns three strings: a prefix, a numeric
                            // magnitude and a colour. A magnitude of 0 shows "--" after the prefix
                            // instead of a shorthand number. isNull is also true for an index past
                            // the end, so fewer than three growth entries shows a grey "--".
                            changeTV.setText(subs[0] + ((Integer.valueOf(subs[1]) != 0) ? NumberFormat.shorthand(subs[1], null) : "--"));
                            metricTV.setText("Subscribers");
                            changeTV.setTextColor(Color.parseColor(subs[2]));
                        }
                        else {
                            changeTV.setText("--");
                            changeTV.setTextColor(Color.parseColor("#cccccc"));
                            metricTV.setText("Subscribers");
                        }
                    }
                    else {
                        changeTV.setText("--");
                        changeTV.setTextColor(Color.parseColor("#cccccc"));
                        metricTV.setText("Subscribers");
                    }
                    // Tap and long press are bound for every row, including rows of other sections
                    // that are never added to the list.
                    onClick(row, data.getJSONObject(i).getString("section"), data.getJSONObject(i).getString("username"),displayName,pin_icon);
                }
                else {

                    if(!data.getJSONObject(i).getJSONArray("growth").isNull(2)) {
                        if(!data.getJSONObject(i).getJSONArray("growth").isNull(1)) {
                            String[] followers = NumberFormat.growth(String.valueOf(Integer.parseInt(data.getJSONObject(i).getJSONArray("growth").getJSONObject(2).getString("followers")) - Integer.parseInt(data.getJSONObject(i).getJSONArray("growth").getJSONObject(1).getString("followers"))));
                            changeTV.setText(followers[0] + ((Integer.valueOf(followers[1]) != 0) ? NumberFormat.shorthand(followers[1], null) : "--"));
                            metricTV.setText("Followers");
                            changeTV.setTextColor(Color.parseColor(followers[2]));

                        }
                        else {
                            changeTV.setText("--");
                            changeTV.setTextColor(Color.parseColor("#cccccc"));
                            metricTV.setText("Followers");

                        }
                    }
                    else {
                        changeTV.setText("--");
                        changeTV.setTextColor(Color.parseColor("#cccccc"));
                        metricTV.setText("Followers");

                    }
                    onClick(row, data.getJSONObject(i).getString("section"), data.getJSONObject(i).getString("username"),displayName,pin_icon);
                }

                // Network icon, 20dp square, pinned to the row's top-right corner.
                RelativeLayout.LayoutParams sectionIconParams = new RelativeLayout.LayoutParams(dp * 20, dp * 20);
                sectionIconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                section_icon.setLayoutParams(sectionIconParams);

                growthLayout.addView(changeTV);
                growthLayout.addView(metricTV);

                // Full width and 50dp high, laid over the top of the row with the name view; its
                // children's padding positions the text.
                row.addView(growthLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dp * 50));

                row.addView(section_icon, sectionIconParams);

                swipeContainer.setRefreshing(false);

                // In the mixed view each row gets its network's icon, and the pin star sits below
                // it with an 80px top margin (pixels, not dp). In a single-network view the
                // section icon stays empty and the star takes the top-right spot.
                if(section == null || section.equalsIgnoreCase("all")) {


                    if(data.getJSONObject(i).getString("section").equals("youtube")) {
                        section_icon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.youtube));
                    }
                    if(data.getJSONObject(i).getString("section").equals("twitch")) {
                        section_icon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.twitch));
                    }
                    if(data.getJSONObject(i).getString("section").equals("twitter")) {
                        section_icon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.twitter));
                    }
                    if(data.getJSONObject(i).getString("section").equals("instagram")) {
                        section_icon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.instagram));
                    }

                    RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(dp * 20, dp * 20);
                    pinParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    pinParams.setMargins(0, 80, 0, 0);
                    pin_icon.setLayoutParams(pinParams);
                    row.addView(pin_icon, pinParams);

                } else {
                    RelativeLayout.LayoutParams pinParams = new RelativeLayout.LayoutParams(dp * 20, dp * 20);
                    pinParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    pinParams.setMargins(0, 0, 0, 0);
                    pin_icon.setLayoutParams(pinParams);
                    row.addView(pin_icon, pinParams);
                }

                // This is the only place rows are filtered by section, since generateList keeps
                // every known section. The check uses the section of the entry itself.
                if(data.getJSONObject(i).getString("section").equals(section) || section == null || section.equalsIgnoreCase("all")) {

                    favourites.addView(row);

                    // Pins match on username only, compared with the list loaded for this render.
                    Integer index = Arrays.asList(pins).indexOf(data.getJSONObject(i).getString("username"));
                    if(index != -1) {
                        pin_icon.setVisibility(View.VISIBLE);
                        pin_icon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.ic_stars_black_24dp));
                        pin_icon.setColorFilter(Color.parseColor("#666666"));
                        favourites.removeView(row);
                        favourites.addView(row, 0);
                    } else {
                        pin_icon.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "-----------------------");
                Log.e(TAG, "-----------------------");
                Log.e(TAG, e.toString());
                Log.e(TAG, "-----------------------");
                Log.e(TAG, "-----------------------");
            }
        }

        // Decided from the rows actually added, so a non-empty response with nothing for this tab
        // still shows the no-favourites text.
        if(favourites.getChildCount() == 0) {
            alert.setVisibility(View.VISIBLE);
            alert.setText(getString(R.string.lbl_no_favorites));
        } else {
            alert.setVisibility(View.GONE);
        }
    }


    /**
     * Tap opens the profile screen for the row's network. A long press toggles its pin icon.
     */
    private void onClick(RelativeLayout row, final String type, final String id, final String name, final ImageView pinIcon)
    {

        // A tap stores the username in MainActivity.passthrough and calls displayView with the
        // network's code. fromFavourites is set after displayView for the four known networks; any
        // other type uses code 411 and leaves fromFavourites unchanged. Exceptions are printed so
        // a tap cannot crash the list.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try
                {
                    switch(type) {

                        case "youtube":
                            ((MainActivity) getActivity()).passthrough = id;
                            ((MainActivity) getActivity()).displayView(201);
                            ((MainActivity) getActivity()).fromFavourites = "youtube";
                            break;
                        case "twitter":
                            ((MainActivity) getActivity()).passthrough = id;
                            ((MainActivity) getActivity()).displayView(301);
                            ((MainActivity) getActivity()).fromFavourites = "twitter";
                            break;
                        case "twitch":
                            ((MainActivity) getActivity()).passthrough = id;
                            ((MainActivity) getActivity()).displayView(401);
                            ((MainActivity) getActivity()).fromFavourites = "twitch";
                            break;

                        case "instagram":
                            ((MainActivity) getActivity()).passthrough = id;
                            ((MainActivity) getActivity()).displayView(501);
                            ((MainActivity) getActivity()).fromFavourites = "instagram";
                            break;

                        default:
                            ((MainActivity) getActivity()).passthrough = id;
                            ((MainActivity) getActivity()).displayView(411);
                            break;
                    }
                }catch (Exception e)
                {
                e.printStackTrace();

                }

            }
        });


        // Toggles the pin for this username in the stored list for the row's network, and moves
        // the row to match without re-rendering.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                String key = "pins::" + type;
                final String uname = name;
                LinearLayout favourites = rootView.findViewById(R.id.favourites);

                // Pins are re-read on every long press, so earlier toggles on this screen are
                // seen. A missing row is created empty first.
                HashMap<String, String> map = db.getDetails("pins::" + type);
                if (map.get("value") == null) {
                    db.addDetails(key, "", "null");
                    map = db.getDetails(key);
                }
                final String[] pins = map.get("value").split("::");

                // Not pinned: the row moves to the top, the star shows and the username is
                // appended. Example: stored "a", pinning "b" saves "a::b". An empty stored value
                // splits to [""], so the first pin saves "::b".
                Integer index = Arrays.asList(pins).indexOf(id);
                if(index == -1) {
                    Toast.makeText(rootView.getContext(), uname + " was pinned to the top", Toast.LENGTH_SHORT).show();
                    Log.d("Pin", "can't find "+name);

                    String[] newPins = append(pins, id);

                    favourites.removeView(row);
                    favourites.addView(row, 0);
                    pinIcon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.ic_stars_black_24dp));
                    pinIcon.setColorFilter(Color.parseColor("#666666"));
                    pinIcon.setVisibility(View.VISIBLE);
                    db.changeDetails(key, android.text.TextUtils.join("::", newPins), "null");
                } else {
                    Log.d("Pin", "found " +name);
                    // Unpinning moves the row to the end of the list and hides the star. It also
                    // swaps the star's image for the network logo, which stays hidden, then saves
                    // the list without this username.
                    String[] newPins = remove(pins, id);
                    favourites.removeView(row);
                    favourites.addView(row, favourites.getChildCount());
                    pinIcon.setVisibility(View.GONE);

                    if(type.equalsIgnoreCase("youtube")) {
                        pinIcon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.youtube));
                    }
                    if(type.equalsIgnoreCase("twitch")) {
                        pinIcon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.twitch));
                    }
                    if(type.equalsIgnoreCase("twitter")) {
                        pinIcon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.twitter));
                    }
                    if(type.equalsIgnoreCase("instagram")) {
                        pinIcon.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.instagram));
                    }
                    db.changeDetails(key, android.text.TextUtils.join("::", newPins), "null");
                }
                map = db.getDetails(key);

                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Clears the session flag and the stored user rows, then opens LoginActivity and finishes the
     * host activity so Back does not return here. It runs on 401 and 403, on a missing or
     * malformed login, and on any tap of the alert.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();
        // Launching the login activity
        startActivity(new Intent(getBaseActivity(), LoginActivity.class));

        getBaseActivity().finish();

    }

}

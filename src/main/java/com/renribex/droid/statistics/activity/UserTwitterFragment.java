/*
 * Looks up one Twitter username and shows its statistics in a profile header, a table and three
 * WebView charts, with the data fetched through Volley. The username is held in the host
 * MainActivity's passthrough field. Every lookup goes through lookupUser: the first view creation,
 * the bottom bar, pull-to-refresh, the refresh menu item and a search. Its reply reaches
 * processResponse and then getSummary or getFuture, chosen by the type 0 or 1 passed along. The
 * bottom-bar choice is kept in lastAction so refreshes repeat it. Favourite state is read and
 * toggled by separate POST requests, and a 401 or 403 on any of the three requests signs the user
 * out through logoutUser.
 */
package com.renribex.droid.statistics.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppConstatnt;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.helper.BitMapper;
import com.renribex.droid.statistics.helper.Misc;
import com.renribex.droid.statistics.helper.NumberFormat;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reaches its host through getBaseActivity() and casts it to MainActivity wherever passthrough or
 * displayView is needed, so it only works inside that activity.
 */
public class UserTwitterFragment extends BaseFragment {

    private SwipeRefreshLayout swipeContainer;
    /**
     * Tag for the Log calls in the chart touch handlers and in the catch blocks of getSummary and
     * getFuture.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Type codes carried from lookupUser to processResponse. 0 also picks the "statistics" query,
     * and any other value picks "future".
     */
    private static final int SUMMARY = 0;
    private static final int FUTURE = 1;
    /**
     * Distance in pixels, the unit MotionEvent.getX and getY report, that a finger may move on
     * either axis before a chart touch stops counting as a tap. At 1, almost any drag cancels the
     * tap.
     */
    final private float SCROLL_THRESHOLD = 1;
    private View rootView;
    private EditText search;
    private ProgressDialog pDialog;
    private TableLayout table;
    private TableRow tableHeader;
    private SQLiteHandler db;
    private SessionManager session;
    /**
     * Row from SQLiteHandler.getUserDetails(). A "key" of "guest" marks a guest session, and
     * "value" is sent either whole as the guest id or split into email and token.
     */
    private HashMap<String, String> user;
    /**
     * The "value" split on "::" in onCreateView. lookupUser sends index 0 as email and index 1 as
     * token, and only for users who are not guests.
     */
    private String[] login;
    /**
     * Holds at most 32 entries from the last statistics reply, in reverse of the server's order.
     * Each getSummary call rebuilds it.
     */
    private JSONArray statistics;
    private WebView graph0;
    private WebView graph1;
    private WebView graph2;
    private WebView graph0full;
    private WebView graph1full;
    private WebView graph2full;
    private String query;
    /**
     * True while the summary table shows day-to-day changes instead of totals. tableConvert resets
     * it to false each time a table is built.
     */
    private boolean tableState;
    /**
     * Order flag for the projection table. It survives rebuilds, so getFuture reverses a fresh
     * table only while the flag is false.
     */
    private boolean tableSort;
    private Boolean onCreate = true;
    /**
     * 0 for summary or 1 for projections. Only the bottom bar sets it, and pull-to-refresh and the
     * refresh menu item reuse it.
     */
    private Integer lastAction = 0;

    /**
     * Touch-down position shared by all three chart touch listeners. Each ACTION_DOWN on any chart
     * overwrites it.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Tap flag shared by the three charts. It is set on down, cleared by a large enough move, and
     * read on up or cancel.
     */
    private boolean isOnClick = false;

    public UserTwitterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the host never asks for onCreateOptionsMenu, so the search, refresh,
        // share and web items would not be added.
        setHasOptionsMenu(true);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_twitter_user, container, false);
        graph0 = (WebView) rootView.findViewById(R.id.graph0);
        // clearCache(true) drops both the memory and the disk cache. getSummary later also turns
        // caching off for the chart page each WebView loads.
        graph0.clearCache(true);
        graph1 = (WebView) rootView.findViewById(R.id.graph1);
        graph1.clearCache(true);
        graph2 = (WebView) rootView.findViewById(R.id.graph2);
        graph2.clearCache(true);

        graph0full = (WebView) rootView.findViewById(R.id.graph0full);
        graph0full.clearCache(true);
        graph1full = (WebView) rootView.findViewById(R.id.graph1full);
        graph1full.clearCache(true);
        graph2full = (WebView) rootView.findViewById(R.id.graph2full);
        graph2full.clearCache(true);
        // Progress dialog
        pDialog = new ProgressDialog(getBaseActivity());
        // Back presses and outside taps cannot dismiss the dialog. Only the Cancel button set in
        // showDialog, or a call to hideDialog, closes it.
        pDialog.setCancelable(false);

        // SQLite database handler
        db = new SQLiteHandler(getBaseActivity());
        // session manager
        session = new SessionManager(getBaseActivity());
        // Read once here. The favourite requests read the user row again from SQLite whenever they
        // build their headers.
        user = db.getUserDetails();

        // A guest's value is used whole by lookupUser, so login is only read for users signed in
        // with email and token.
        login = user.get("value").split("::");

        // logoutUser finishes the host activity, but the rest of this method still runs
        // afterwards.
        if (!session.isLoggedIn()) {
            logoutUser();
        }

        Boolean ads;
        try {
            // Only a stored "ads" value of exactly "true" turns ads on, and any other text turns
            // them off. Any exception while reading, such as a null value, falls back to showing
            // ads.
            ads = db.getDetails("ads").get("value").equals("true");
        } catch (Exception e) {
            e.printStackTrace();
            ads = Boolean.TRUE;
        }


        // Failures while setting up the ad banner are caught and printed, so they do not stop the
        // rest of the view from being built.
        try {
            LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.ad);
            if (ads) {
                adContainer.setVisibility(View.VISIBLE);
                AdView mAdView = (AdView) rootView.findViewById(R.id.adView);
                // The request registers the configured test device id, so that device receives
                // test ads rather than live ones.
                AdRequest adRequest = new AdRequest.Builder().addTestDevice(AppConstatnt.ADS_TESTING_DEVICE).build();
                mAdView.loadAd(adRequest);
            } else {
                adContainer.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Search Query
        showDialog();
        // With no username passed from the activity there is nothing to look up, so the dialog goes
        // and it switches to view 3.
        if (((MainActivity) getBaseActivity()).passthrough == null) {
            hideDialog();
            ((MainActivity) getBaseActivity()).displayView(3);
        } else {
            // The first load always asks for the summary (type 0), which matches lastAction's
            // starting value of 0.
            lookupUser(((MainActivity) getBaseActivity()).passthrough, 0);
        }

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh repeats the last bottom-bar choice. The reply or error handler in
                // lookupUser turns the spinner off.
                lookupUser(((MainActivity) getBaseActivity()).passthrough, lastAction);
            }
        });

        // Table Header
        tableHeader = (TableRow) rootView.findViewById(R.id.tableColumnHeaders);

        // The bar's menu is inflated here in code. Its items view_summary and view_future map to
        // types 0 and 1.
        BottomNavigationView btmNav = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        btmNav.inflateMenu(R.menu.twitter_menu);
        btmNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.view_summary:
                        // Each tab shows the progress dialog first. The handlers of the request
                        // started next dismiss it whether the request succeeds or fails.
                        showDialog();
                        lookupUser(((MainActivity) getBaseActivity()).passthrough, 0);
                        lastAction = 0;
                        break;
                    case R.id.view_future:
                        showDialog();
                        lookupUser(((MainActivity) getBaseActivity()).passthrough, 1);
                        lastAction = 1;
                        break;
                }
                // Returning true marks the tapped item as the selected one in the bar.
                return true;
            }
        });


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A reply that lands after the screen has gone has no activity to show it on.
        AppController.getInstance().getRequestQueue().cancelAll("req_lookup");
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // getActionView returns the action view declared for action_search. The cast requires that
        // view to be the androidx SearchView.
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint("Search for a Twitter User");
        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        refreshItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // lookupUser only queues the request and returns at once, so the spinner is
                // switched off again before any reply arrives. Unlike the bottom bar, no progress
                // dialog is shown here.
                swipeContainer.setRefreshing(true);
                lookupUser(((MainActivity) getBaseActivity()).passthrough, lastAction);
                swipeContainer.setRefreshing(false);
                return true;
            }
        });
        MenuItem shareItem = menu.findItem(R.id.action_share);
        shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The share text names the current passthrough user and appends that name to
                // Share_Twitter_Url. The same string goes into both the subject and the body.
                String shareBody = "Check out " + ((MainActivity) getBaseActivity()).passthrough + "'s Stats! via @RenriBex - " + AppConstatnt.Share_Twitter_Url + ((MainActivity) getBaseActivity()).passthrough;
                try {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareBody);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    startActivity(Intent.createChooser(shareIntent, "Share"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getBaseActivity(), "No App Available", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(getBaseActivity(), "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });
        MenuItem WebItem = menu.findItem(R.id.action_web);
        WebItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem webItem) {
                // Opens the URL built from SITE_TWITTER_SEARCH and the current passthrough in
                // whichever app handles ACTION_VIEW for it.
                String url = AppConfig.SITE_TWITTER_SEARCH + ((MainActivity) getBaseActivity()).passthrough;
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A search replaces passthrough first, so refresh, share and web all follow the
                // new user afterwards. It always loads the summary, while lastAction keeps its old
                // value.
                showDialog();
                ((MainActivity) getBaseActivity()).passthrough = query;
                lookupUser(((MainActivity) getBaseActivity()).passthrough, 0);
                menu.findItem(R.id.action_search).collapseActionView();
                // Returning false leaves SearchView's own submit handling in place after the
                // lookup has been started.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone starts nothing; only a submitted query triggers a lookup.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles the Response
     */
    private void processResponse(String response, final Integer type) {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONObject status = jObj.getJSONObject("status");
            // The HTTP request already succeeded by this point. The body carries its own
            // status.response code, and only 200 counts as success.
            int responseStatus = status.getInt("response");
            // Check the response status
            if (responseStatus == 200) {

                final JSONObject user = jObj.getJSONObject("user");

                // The icon gets a new click listener bound to this username, and its filled or
                // outline state is fetched by a separate request on every successful reply.
                final ImageView imageFavourite = (ImageView) rootView.findViewById(R.id.favourite_user);
                onFavouriteClick(imageFavourite, user.getString("username"));
                favouriteCheck(imageFavourite, user.getString("username"));

                TextView textUsername = (TextView) rootView.findViewById(R.id.username);
                textUsername.setText(user.getString("full_name"));

                ImageButton image = (ImageButton) rootView.findViewById(R.id.user_profile_photo);
                // An empty picture URL clears the button's image, so the previous user's photo is
                // not kept. Otherwise BitMapper receives the URL with the button as its second
                // argument.
                if (!user.getJSONObject("design").getString("picture").isEmpty()) {
                    new BitMapper(user.getJSONObject("design").getString("picture"), image, null);
                } else {
                    image.setImageDrawable(null);
                }

                ImageView imagebg = (ImageView) rootView.findViewById(R.id.user_profile_header);
                // With no banner, the header takes the profile colour darkened by Misc.colorDarker
                // with 0.8f. With a banner, BitMapper receives the ImageView as its third
                // argument.
                if (!user.getJSONObject("design").getString("banner").isEmpty()) {
                    new BitMapper(user.getJSONObject("design").getString("banner"), null, imagebg);
                } else {
                    imagebg.setImageDrawable(null);
                    imagebg.setBackgroundColor(Misc.colorDarker(Color.parseColor(user.getJSONObject("design").getString("color")), 0.8f));
                }
                RelativeLayout profileLayout = (RelativeLayout) rootView.findViewById(R.id.profile_layout);
                // design.color must be a string Color.parseColor accepts, for example in "#RRGGBB"
                // form.
                profileLayout.setBackgroundColor(Color.parseColor(user.getJSONObject("design").getString("color")));

                // type is the value lookupUser was called with. Anything other than 1 shows the
                // summary.
                switch (type) {
                    case FUTURE:
                        getFuture(jObj);
                        break;
                    case SUMMARY:
                    default:
                        getSummary(jObj);
                        break;
                }

                // onResponse has already hidden the dialog and the refresh indicator before this
                // runs.
                hideDialog();
                swipeContainer.setRefreshing(false);
            } else {
                // Get the error message
                String errorMsg = status.getString("message");
                Toast.makeText(getBaseActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException error) {
            // A missing or mistyped field stops the update partway. Views already set above keep
            // the new values, and the rest keep what the previous reply drew.
            error.printStackTrace();
            Toast.makeText(getBaseActivity(), "JSON error: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the summary tab with header figures, a table of daily totals with hidden change
     * columns, and three charts of daily changes. A JSONException anywhere stops the remaining
     * steps and is only logged.
     */
    private void getSummary(JSONObject jObj) {
        try {
            JSONObject jsonData = jObj.getJSONObject("user");
            rootView.findViewById(R.id.userSummary).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.easterEgg).setVisibility(View.GONE);
            rootView.findViewById(R.id.graph0).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.graph1).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.graph2).setVisibility(View.VISIBLE);

            TextView staffNotice = (TextView) rootView.findViewById(R.id.staffNotice);
            if (jsonData.getBoolean("isStaff")) {
                staffNotice.setVisibility(View.VISIBLE);
            } else {
                staffNotice.setVisibility(View.GONE);
            }

            TextView floatingText = (TextView) rootView.findViewById(R.id.easterEgg);
            // The optional random_obvious_fact uses the same easterEgg text view that getFuture
            // uses for its empty-projections message.
            if (jObj.has("random_obvious_fact")) {
                floatingText.setVisibility(View.VISIBLE);
                floatingText.setText(jObj.getString("random_obvious_fact"));
            } else {
                floatingText.setVisibility(View.GONE);
            }

            TextView gradeText = (TextView) rootView.findViewById(R.id.grade);
            // raw.grade is shown as text with every "null" replaced by "--". Its colour is taken
            // separately from the styled rank.grade string below.
            gradeText.setText(jObj.getJSONObject("rank").getJSONObject("raw").getString("grade").replace("null", "--"));
            Pattern pattern;
            Matcher matcher;
            // The group captures everything after "color:" up to the next ";", without crossing a
            // quote. For a grade holding style="color:#4caf50;" the group is "#4caf50". With no
            // match, the text keeps its previous colour.
            pattern = Pattern.compile("color:([^\"]*);");
            matcher = pattern.matcher(jObj.getJSONObject("rank").getString("grade"));
            if (matcher.find()) {
                gradeText.setTextColor(Color.parseColor(matcher.group(1)));
            }
            TextView rankText = (TextView) rootView.findViewById(R.id.rank);
            // Shorthand forms are shown here. onShorthandClick below shows the full comma form
            // when the figure is tapped.
            rankText.setText(NumberFormat.shorthand(jObj.getJSONObject("rank").getJSONObject("raw").getString("rank"), null));

            TextView artsText = (TextView) rootView.findViewById(R.id.arts);
            artsText.setText(NumberFormat.shorthand(jObj.getJSONObject("average").getString("retweets"), null));

            TextView alikesText = (TextView) rootView.findViewById(R.id.alikes);
            alikesText.setText(NumberFormat.shorthand(jObj.getJSONObject("average").getString("favourites"), null));

            onShorthandClick(rankText, jObj.getJSONObject("rank").getJSONObject("raw").getString("rank"));
            onShorthandClick(artsText, jObj.getJSONObject("average").getString("retweets"));
            onShorthandClick(alikesText, jObj.getJSONObject("average").getString("favourites"));

            // Chart Data
            JSONArray tempData = new JSONArray();

            int i;
            // Copies entries in server order but stops after index 31. At i == 31, i is set to the
            // length, so the loop ends. At most 32 entries are kept, so with 50 entries only
            // indices 0 to 31 are copied.
            for (i = 0; i < jObj.getJSONArray("statistics").length(); i++) {
                try {
                    tempData.put(jObj.getJSONArray("statistics").getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (i == 31) {
                    i = jObj.getJSONArray("statistics").length();
                }
            }


            statistics = new JSONArray();
            // Reverses the kept entries, so statistics[0] is the last one copied above and the
            // final element is the server's first.
            for (int k = tempData.length() - 1; k >= 0; k--) {
                try {
                    statistics.put(tempData.getJSONObject(k));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The chart loop below fills this with one object for each pair of neighbouring
            // entries.
            JSONArray growthData = new JSONArray();


            /**
             * Table
             */
            TableLayout table = (TableLayout) rootView.findViewById(R.id.dataTable);
            // getFuture hides the table when there are no projections.
            table.setVisibility(View.VISIBLE);

            Resources resources = rootView.getContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            // Density is rounded to an int. A 2.625 screen pads as 3 and a 1.5 screen as 2, so
            // padding in dp is only approximate.
            Integer density = Math.round(metrics.density);
            Integer textSize = 12;
            // removeAllViews also drops the header row, so the header is added back first and
            // stays at child index 0.
            table.removeAllViews();
            table.addView(tableHeader);


            /**
             * Table Data
             */
            for (int k = 0; k < statistics.length(); k++) {
                // Entry 0 gets no row because each row shows its change from the entry before it.
                // n entries give n - 1 rows, and row k compares entry k with entry k - 1.
                if (k != 0) {
                    JSONObject jsonArrayChild = statistics.optJSONObject(k);


                    TableRow row = new TableRow(table.getContext());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        row.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_odd));
                    else
                        row.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_odd));


                    TextView date = new TextView(table.getContext());
                    // Every cell has width 0 and weight 1, so the visible cells share the row
                    // width equally, and the cells set to GONE take no space.
                    date.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    date.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    date.setText(jsonArrayChild.getString("date"));
                    date.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

                    TextView followers = new TextView(table.getContext());
                    followers.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    followers.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    followers.setText(NumberFormat.comma(jsonArrayChild.getString("followers")));
                    followers.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

                    // Change cells start hidden, with the total as placeholder text. tableConvert
                    // swaps them with the total cells when the table is tapped.
                    TextView followersPlus = new TextView(table.getContext());
                    followersPlus.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    followersPlus.setText(NumberFormat.comma(jsonArrayChild.getString("followers")));
                    followersPlus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    followersPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
                    followersPlus.setVisibility(View.GONE);

                    // isNull is true when entry k - 1 is JSON null. The cell then shows a grey
                    // "--" instead of a change.
                    if (!statistics.isNull(k - 1)) {
                        Integer currentFollowers = Integer.parseInt(jsonArrayChild.getString("followers"));
                        Integer lastFollowers = Integer.parseInt(statistics.getJSONObject(k - 1).getString("followers"));
                        // NumberFormat.growth receives the difference as text, and its three parts
                        // are used as a prefix, a number and a colour. With 1250 followers now and
                        // 1200 in the entry before, "50" is passed in. A zero number shows "--"
                        // after the prefix.
                        String[] parts = NumberFormat.growth(String.valueOf(currentFollowers - lastFollowers));

                        followersPlus.setText(parts[0] + (Integer.valueOf(parts[1]) != 0 ? NumberFormat.comma(parts[1]) : "--"));
                        followersPlus.setTextColor(Color.parseColor(parts[2]));
                    } else {
                        followersPlus.setText("--");
                        followersPlus.setTextColor(Color.parseColor("#cccccc"));
                    }

                    TextView following = new TextView(table.getContext());
                    following.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    following.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    following.setText(NumberFormat.comma(jsonArrayChild.getString("following")));
                    // Following cells get a left padding of 20 times the rounded density. At
                    // density 3 that is 60 pixels, with 15 pixels above and below.
                    following.setPadding(density * 20, density * 5, 0, density * 5);
                    following.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

                    TextView followingPlus = new TextView(table.getContext());
                    followingPlus.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    followingPlus.setText(NumberFormat.comma(jsonArrayChild.getString("following")));
                    followingPlus.setPadding(density * 20, density * 5, 0, density * 5);
                    followingPlus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    followingPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
                    followingPlus.setVisibility(View.GONE);

                    if (!statistics.isNull(k - 1)) {
                        Integer currentFollowing = Integer.parseInt(jsonArrayChild.getString("following"));
                        Integer lastFollowing = Integer.parseInt(statistics.getJSONObject(k - 1).getString("following"));
                        String[] parts = NumberFormat.growth(String.valueOf(currentFollowing - lastFollowing));

                        followingPlus.setText(parts[0] + (Integer.valueOf(parts[1]) != 0 ? NumberFormat.comma(parts[1]) : "--"));
                        followingPlus.setTextColor(Color.parseColor(parts[2]));
                    } else {
                        followingPlus.setText("--");
                        followingPlus.setTextColor(Color.parseColor("#cccccc"));
                    }

                    TextView status = new TextView(table.getContext());
                    status.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    status.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    status.setText(NumberFormat.comma(jsonArrayChild.getString("tweets")));
                    status.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

                    TextView statusPlus = new TextView(table.getContext());
                    statusPlus.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                    statusPlus.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    statusPlus.setText(NumberFormat.comma(jsonArrayChild.getString("tweets")));
                    statusPlus.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
                    statusPlus.setVisibility(View.GONE);

                    // Tweets use the same difference rule as the followers and following columns.
                    if (!statistics.isNull(k - 1)) {
                        Integer currentStatus = Integer.parseInt(jsonArrayChild.getString("tweets"));
                        Integer lastStatus = Integer.parseInt(statistics.getJSONObject(k - 1).getString("tweets"));
                        String[] parts = NumberFormat.growth(String.valueOf(currentStatus - lastStatus));

                        statusPlus.setText(parts[0] + (Integer.valueOf(parts[1]) != 0 ? NumberFormat.comma(parts[1]) : "--"));
                        statusPlus.setTextColor(Color.parseColor(parts[2]));
                    } else {
                        statusPlus.setText("--");
                        statusPlus.setTextColor(Color.parseColor("#cccccc"));
                    }

                    // Cells are added in this order: date, followers, followers change, following,
                    // following change, tweets, tweets change.
                    row.addView(date);
                    row.addView(followers);
                    row.addView(followersPlus);
                    row.addView(following);
                    row.addView(followingPlus);
                    row.addView(status);
                    row.addView(statusPlus);

                    /* Add TableRow to TableLayout */
                    table.addView(row);

                    // Ids are k times 101 to 106, so tableConvert can find a row's six cells from
                    // k alone. Row 3 gets 303, 306, 309, 312, 315 and 318.
                    followers.setId(k * 101);
                    followersPlus.setId(k * 102);
                    following.setId(k * 103);
                    followingPlus.setId(k * 104);
                    status.setId(k * 105);
                    statusPlus.setId(k * 106);
                }
            }
            // Passes the entry count, so tableConvert walks k from 1 to length - 1, the same rows
            // built above.
            tableConvert(table, statistics.length());


            /**
             * Chart
             */
            for (int k = 1; k < statistics.length(); k++) {
                try {
                    JSONObject jsonArrayChild = new JSONObject();
                    JSONObject jsonArrayChildCurrent = statistics.optJSONObject(k);

                    jsonArrayChild.put("date", jsonArrayChildCurrent.getString("date"));
                    jsonArrayChild.put("followers", (Long.parseLong(jsonArrayChildCurrent.getString("followers")) - Long.parseLong(statistics.optJSONObject(k - 1).getString("followers"))));
                    jsonArrayChild.put("following", (Long.parseLong(jsonArrayChildCurrent.getString("following")) - Long.parseLong(statistics.optJSONObject(k - 1).getString("following"))));
                    jsonArrayChild.put("tweets", (Long.parseLong(jsonArrayChildCurrent.getString("tweets")) - Long.parseLong(statistics.optJSONObject(k - 1).getString("tweets"))));

                    growthData.put(jsonArrayChild);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Each chart WebView loads the same bundled preview.html. It receives its data only
            // after the page finishes loading, through the WebViewClient set below.
            graph0.loadUrl("file:///android_asset/charts/preview.html");
            graph0.getSettings().setAppCacheEnabled(false);
            // Caching is turned off, and JavaScript must be on because the data is delivered by
            // calling the page's dataPoints function.
            graph0.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            graph0.getSettings().setJavaScriptEnabled(true);
            // Below Android 6.0 the chart is drawn on a software layer with high render priority.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                graph0.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                graph0.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            }

            // Final copy so the anonymous listeners below can capture the array.
            final JSONArray growthDataTemp = growthData;
            graph0.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    // The array is written into the script as a literal and turned into a JSON
                    // string for dataPoints, along with the field to plot. This chart plots
                    // followers.
                    graph0.loadUrl("javascript:dataPoints(JSON.stringify(" + growthDataTemp.toString() + "), \"followers\")");
                }
            });
            // Tells a tap from a drag. Down stores the position and sets isOnClick, a move past
            // SCROLL_THRESHOLD on either axis clears it, and up or cancel with it still set opens
            // GraphActivity with the same script in the "url" extra.
            graph0.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            mDownX = event.getX();
                            mDownY = event.getY();
                            isOnClick = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (isOnClick) {
                                Log.i(TAG, "onClick");
                                Intent graphIntent = new Intent(getBaseActivity(), GraphActivity.class);
                                graphIntent.putExtra("url", "javascript:dataPoints(JSON.stringify(" + growthDataTemp.toString() + "), \"followers\")");
                                getBaseActivity().startActivity(graphIntent);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                                Log.i(TAG, "movement detected");
                                isOnClick = false;
                            }
                            break;
                    }

                    // Returning true consumes every event, so the WebView itself gets no touch
                    // input for scrolling or zooming.
                    return true;
                }
            });

            // Second chart, built with the same steps as graph0 but plotting following.
            graph1.loadUrl("file:///android_asset/charts/preview.html");
            graph1.getSettings().setAppCacheEnabled(false);
            graph1.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            graph1.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                graph1.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                graph1.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            }

            graph1.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    graph1.loadUrl("javascript:dataPoints(JSON.stringify(" + growthDataTemp.toString() + "), \"following\")");
                }
            });
            graph1.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            Log.e(TAG, "ACTION_DOWN detected");
                            mDownX = event.getX();
                            mDownY = event.getY();
                            isOnClick = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (isOnClick) {
                                Intent graphIntent = new Intent(getBaseActivity(), GraphActivity.class);
                                graphIntent.putExtra("url", "javascript:dataPoints(JSON.stringify(" + growthDataTemp.toString() + "), \"following\")");
                                getBaseActivity().startActivity(graphIntent);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                                Log.e(TAG, "ACTION_MOVE detected");
                                isOnClick = false;
                            }
                            break;
                    }

                    return true;
                }
            });

            // Third chart, built with the same steps again but plotting tweets.
            graph2.loadUrl("file:///android_asset/charts/preview.html");
            graph2.getSettings().setAppCacheEnabled(false);
            graph2.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            graph2.getSettings().setJavaScriptEnabled(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                graph2.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                graph2.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            }

            graph2.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    graph2.loadUrl("javascript:dataPoints(JSON.stringify(" + growthDataTemp.toString() + "), \"tweets\")");
                }
            });
            graph2.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            mDownX = event.getX();
                            mDownY = event.getY();
                            isOnClick = true;
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            if (isOnClick) {
                                Intent graphIntent = new Intent(getBaseActivity(), GraphActivity.class);
                                graphIntent.putExtra("url", "javascript:dataPoints(JSON.stringify(" + growthDataTemp.toString() + "), \"tweets\")");
                                getBaseActivity().startActivity(graphIntent);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (isOnClick && (Math.abs(mDownX - event.getX()) > SCROLL_THRESHOLD || Math.abs(mDownY - event.getY()) > SCROLL_THRESHOLD)) {
                                Log.i(TAG, "movement detected");
                                isOnClick = false;
                            }
                            break;
                    }

                    return true;
                }
            });
        } catch (JSONException error) {
            // A missing field stops whatever part of the summary was not reached yet, charts
            // included, and the error is only logged.
            Log.e(TAG, error.toString());
        }
    }

    /**
     * Shows projections. It hides the summary views and the charts, then lists projections as rows
     * of date, followers and tweets, or shows the no_future text when the array is empty.
     */
    private void getFuture(final JSONObject jObj) {
        try {
            rootView.findViewById(R.id.staffNotice).setVisibility(View.GONE);
            rootView.findViewById(R.id.easterEgg).setVisibility(View.GONE);
            rootView.findViewById(R.id.userSummary).setVisibility(View.GONE);
            rootView.findViewById(R.id.graph0).setVisibility(View.GONE);
            rootView.findViewById(R.id.graph1).setVisibility(View.GONE);
            rootView.findViewById(R.id.graph2).setVisibility(View.GONE);
            // If projections is absent, this throws before the table is cleared. The table keeps
            // what the previous tab drew, and the error is only logged.
            JSONArray futureData = jObj.getJSONArray("projections");

            // Table data
            final TableLayout table = (TableLayout) rootView.findViewById(R.id.dataTable);
            Resources resources = rootView.getContext().getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            Integer density = Math.round(metrics.density);
            Integer textSize = 12;
            table.removeAllViews();
            table.addView(tableHeader);

            // An empty array hides the whole table, header included. getSummary makes the table
            // visible again.
            if (futureData.length() != 0) {
                table.setVisibility(View.VISIBLE);
                for (int k = 0; k < futureData.length(); k++) {
                    final JSONObject jsonArrayChild = futureData.optJSONObject(k);

                    TableRow row = new TableRow(table.getContext());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        row.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_odd));
                    else
                        row.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_odd));

                    TextView date = new TextView(table.getContext());
                    date.setText(jsonArrayChild.getString("date"));
                    // Cells here use padding of 15 times the rounded density instead of the
                    // weighted widths of the summary table.
                    date.setPadding(density * 15, density * 5, 0, density * 5);
                    date.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

                    TextView followers = new TextView(table.getContext());
                    followers.setText(NumberFormat.comma(jsonArrayChild.getString("followers")));
                    followers.setPadding(density * 15, density * 5, 0, density * 5);
                    followers.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

                    TextView status = new TextView(table.getContext());
                    status.setText(NumberFormat.comma(jsonArrayChild.getString("tweets")));
                    status.setPadding(density * 15, density * 5, 0, density * 5);
                    status.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

                    row.addView(date);
                    row.addView(followers);
                    row.addView(status);

                    /* Add TableRow to TableLayout */
                    table.addView(row);

                    // Tapping any row flips tableSort and reverses every child after the header.
                    // Each pass takes the child at i, from the last down to 1, and appends it, so
                    // header, A, B, C becomes header, C, B, A.
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View row) {
                            tableSort = !tableSort;
                            for (int i = (table.getChildCount() - 1); i >= 1; i--) {
                                View child = table.getChildAt(i);
                                table.removeViewAt(i);
                                table.addView(child);
                            }
                        }
                    });
                }
                // While tableSort is false, its default, fresh rows are reversed once and show in
                // reverse of the server's order. After an odd number of taps, the next rebuild
                // keeps the server's order.
                if (!tableSort) {
                    for (int i = (table.getChildCount() - 1); i >= 1; i--) {
                        View child = table.getChildAt(i);
                        table.removeViewAt(i);
                        table.addView(child);
                    }
                }
            } else {
                table.setVisibility(View.GONE);
                TextView floatingText = (TextView) rootView.findViewById(R.id.easterEgg);
                floatingText.setVisibility(View.VISIBLE);
                floatingText.setText(R.string.no_future);
            }
        } catch (Exception e) {
            // Every exception is caught here, so a bad projection stops the table at the row
            // reached and is only logged.
            Log.e(TAG, e.toString());
        }
    }


    /***
     * Look up  the user on twitter
     *
     * @param query The Query to be looked up
     * @param type  0 for the statistics, otherwise the future projections
     */
    private void lookupUser(final String query, final Integer type) {


        // Query params sent to the server
        StringBuilder params = new StringBuilder();
        // The username is URL-encoded. For passthrough "jack" and type 1 the string starts
        // "?query=future&username=jack", and the credentials are appended next.
        params.append("?query=" + (type == 0 ? "statistics" : "future"));
        params.append("&username=" + Uri.encode(query));

        // Guests send their whole stored value as the guest parameter. Signed-in users send the
        // two parts of login, each URL-encoded.
        if (user.get("key").equals("guest")) {
            params.append("&guest=" + user.get("value"));
        } else {
            params.append("&email=" + Uri.encode(login[0]));
            params.append("&token=" + Uri.encode(login[1]));
        }

        // GET to URL_TWITTER with the query string appended. Volley delivers both listeners on the
        // main thread, so they can update views directly.
        StringRequest strReq = new StringRequest(Request.Method.GET, AppConfig.URL_TWITTER + params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Both handlers stop the dialog and the spinner first, so neither stays up after a
                // reply or a failure.
                hideDialog();
                swipeContainer.setRefreshing(false);
                processResponse(response, type);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                hideDialog();
                swipeContainer.setRefreshing(false);
                // networkResponse is null when no HTTP reply arrived, for example with no
                // connection or on a timeout.
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        // 401 and 403 are both treated as a bad login, and the user is signed out.
                        case 401:
                            Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                            logoutUser();
                            break;
                        case 404:
                            // A 404 puts the query back into passthrough and hands off to
                            // displayView(411). Exceptions from that hand-off are only printed.
                            try {
                                ((MainActivity) getBaseActivity()).passthrough = query;
                                ((MainActivity) getBaseActivity()).displayView(411);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 403:
                            Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                            logoutUser();
                            break;
                        default:
                            Toast.makeText(getBaseActivity(), "Unknown Network Error, Please Try Again Later.", Toast.LENGTH_LONG).show();
                            break;
                    }
                } else {
                    Toast.makeText(getBaseActivity(), "Device network error", Toast.LENGTH_LONG).show();
                }
            }
        }) {

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Only the User-Agent header is set, because this request carries its credentials
                // in the query string.
                headers.put("User-Agent", "com.renribex.droid.renribex");
                return headers;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_lookup");
    }

    /**
     * Makes a click on the summary table switch every built row between totals and changes. The
     * listener captures length, so it covers rows 1 to length - 1 of the table just built.
     */
    private void tableConvert(final TableLayout table, final Integer length) {
        // Each rebuilt table starts by showing totals, matching the cells getSummary has just made
        // visible.
        tableState = false;
        table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                tableState = !tableState;
                for (int i = 1; i < length; i++) {
                    // Ids with no matching view are skipped. The other five ids for the same row
                    // are looked up without a further check.
                    if (rootView.findViewById(i * 101) != null) {
                        if (tableState) {
                            rootView.findViewById(i * 101).setVisibility(View.GONE);
                            rootView.findViewById(i * 102).setVisibility(View.VISIBLE);
                            rootView.findViewById(i * 103).setVisibility(View.GONE);
                            rootView.findViewById(i * 104).setVisibility(View.VISIBLE);
                            rootView.findViewById(i * 105).setVisibility(View.GONE);
                            rootView.findViewById(i * 106).setVisibility(View.VISIBLE);
                        } else {
                            rootView.findViewById(i * 101).setVisibility(View.VISIBLE);
                            rootView.findViewById(i * 102).setVisibility(View.GONE);
                            rootView.findViewById(i * 103).setVisibility(View.VISIBLE);
                            rootView.findViewById(i * 104).setVisibility(View.GONE);
                            rootView.findViewById(i * 105).setVisibility(View.VISIBLE);
                            rootView.findViewById(i * 106).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Tapping a shorthand figure shows the full value from NumberFormat.comma in a short toast.
     * number is the raw string from the reply.
     */
    private void onShorthandClick(final TextView textView, final String number) {
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseActivity(), NumberFormat.comma(number), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Guests who tap the icon go through logoutUser to the login screen and no request is made.
     * Other users POST to URL_FAVOURITE_TOGGLE, tagged with the username.
     */
    private void onFavouriteClick(final ImageView imageFavourite, final String username) {
        imageFavourite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final String tag_string_req = "req_favourite_" + username;
                if (user.get("key").equals("guest")) {
                    logoutUser();
                } else {
                    // Sends the username and section "twitter". The reply's favorite flag chooses
                    // between the filled and the outline icon.
                    StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_FAVOURITE_TOGGLE, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                // A body without a boolean favorite leaves the icon as it was,
                                // because the JSONException is silently dropped.
                                if (jObj.getBoolean("favorite"))
                                    imageFavourite.setImageResource(R.drawable.ic_favorite_white_24dp);
                                else
                                    imageFavourite.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                            } catch (JSONException e) {
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            String error_text;
                            if (error.networkResponse != null) {
                                switch (error.networkResponse.statusCode) {
                                    // 401 and 403 return right after signing out, so only the
                                    // other cases reach the toast at the end.
                                    case 403:
                                        Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                                        logoutUser();
                                        error_text = "Invalid Login";
                                        return;
                                    case 401:
                                        Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                                        logoutUser();
                                        error_text = "Invalid Login";
                                        return;
                                    default:
                                        error_text = "Unknown Network Error, Please Try Again Later.";
                                }
                            } else {
                                error_text = "Device network error";
                            }
                            Toast.makeText(getBaseActivity(), error_text, Toast.LENGTH_LONG).show();
                        }
                    }) {

                        /**
                         * Passing the request params
                         * */
                        @Override
                        protected Map<String, String> getParams() {
                            // Get the user from the sqlite db
                            db = new SQLiteHandler(getBaseActivity());
                            // Each time Volley builds the body, the shared db field is replaced
                            // with a new SQLiteHandler. logoutUser later uses whichever instance
                            // the field holds.
                            db.getUserDetails();

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("username", username);
                            params.put("section", "twitter");
                            return params;
                        }

                        /**
                         * Passing some request headers
                         * */
                        @Override
                        public Map<String, String> getHeaders() {
                            // Get the user from the sqlite db
                            db = new SQLiteHandler(getBaseActivity());
                            // The Authorization header is the stored value, read again from SQLite
                            // each time the headers are built.
                            HashMap<String, String> temp = db.getUserDetails();

                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("Authorization", temp.get("value"));
                            headers.put("User-Agent", "com.renribex.droid.renribex");
                            return headers;
                        }

                    };
                    // Adding request to request queue
                    AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
                }
            }
        });
    }

    /**
     * Asks URL_FAVOURITE_CHECK whether the username is a favourite and sets the icon to match,
     * with the same body, headers and error handling as the toggle. It runs on every successful
     * lookup, guests included, and a guest's stored value goes out as the Authorization header.
     */
    private void favouriteCheck(final ImageView imageFavourite, String username) {
        // Tag used to cancel the request
        String tag_string_req = "req_favourite_check_" + username;

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_FAVOURITE_CHECK, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getBoolean("favorite"))
                        imageFavourite.setImageResource(R.drawable.ic_favorite_white_24dp);
                    else
                        imageFavourite.setImageResource(R.drawable.ic_favorite_border_white_24dp);
                } catch (JSONException e) {
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String error_text;
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 403:
                            Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                            logoutUser();
                            error_text = "Invalid Login";
                            return;
                        case 401:
                            Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                            logoutUser();
                            error_text = "Invalid Login";
                            return;
                        default:
                            error_text = "Unknown Network Error, Please Try Again Later.";
                    }
                } else {
                    error_text = "Device network error";
                }
                Toast.makeText(getBaseActivity(), error_text, Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing the request params
             * */
            @Override
            protected Map<String, String> getParams() {
                // Get the user from the sqlite db
                db = new SQLiteHandler(getBaseActivity());
                db.getUserDetails();

                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("section", "twitter");
                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() {
                // Get the user from the sqlite db
                db = new SQLiteHandler(getBaseActivity());
                HashMap<String, String> temp = db.getUserDetails();

                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", temp.get("value"));
                headers.put("User-Agent", "com.renribex.droid.renribex");
                return headers;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Does nothing while the dialog is already showing, so overlapping lookups share one dialog.
     * The Cancel button is set again on each new show.
     */
    private void showDialog() {
        if (!pDialog.isShowing()) {
            pDialog.setCancelable(false);
            pDialog.setMessage("Loading User Data.");
            pDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The lookup is cancelled too: its reply would reach a detached fragment.
                    AppController.getInstance().getRequestQueue().cancelAll("req_lookup");
                    ((MainActivity) getBaseActivity()).displayView(3);
                    dialog.dismiss();
                }
            });
            pDialog.show();
        }
    }

    private void hideDialog() {
        // Dismisses only while the fragment is attached. pDialog is checked for null before use.
        if (isAdded()) {
            if (pDialog != null) {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            }
        }
    }

    /**
     * Clears the session flag and the stored users before starting LoginActivity. It then finishes
     * the host activity, so back does not return to it.
     */
    private void logoutUser() {
        hideDialog();
        session.setLogin(false);
        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(getBaseActivity(), LoginActivity.class);
        startActivity(intent);
        getBaseActivity().finish();
    }
}

/*
 * Shows the signed-in user's favourite accounts from several social sections, one section at a
 * time, in a swipe-to-refresh list. onCreateView reads the stored login from SQLiteHandler and
 * calls favourites. favourites fetches the list with Volley and keeps the raw JSON in cache.
 * generateList parses that string, sorts it, and builds one row per entry of the chosen section.
 * The bottom bar and the sort menu only re-run generateList on cache, so they do nothing until a
 * first response arrives, and tapping a row hands its username to MainActivity.
 */
package com.renribex.droid.statistics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.helper.BitMapper;
import com.renribex.droid.statistics.helper.NumberFormat;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFragment extends BaseFragment {
    /**
     * Used only by logoutUser, to clear the login flag.
     */
    SessionManager session;
    /**
     * Supplies the stored user details on the first load and on each refresh, and has its user
     * rows deleted on logout.
     */
    private SQLiteHandler db;
    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Log tag for every message this fragment writes.
     */
    private String TAG;
    private Integer TYPE;
    /**
     * Section drawn by the most recent generateList call; the sort menu re-renders this section,
     * so sorting keeps the user's current tab.
     */
    private String lastSection;
    /**
     * Raw JSON body of the last successful response, null until one arrives; re-sorting and
     * switching sections parse it again instead of sending a new request.
     */
    private String cache;
    private EditText search;
    private Boolean direction;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them, so setup
     * here is limited to field values.
     */
    public FavouritesFragment() {
        TAG = "Favourites";
        direction = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept in a field because the listeners and generateList look up views through it after
        // this method returns.
        rootView = inflater.inflate(R.layout.fragment_favourites, container, false);

        db = new SQLiteHandler(getBaseActivity());
        HashMap<String, String> user = db.getUserDetails();
        session = new SessionManager(getBaseActivity());

        // Requested so that onCreateOptionsMenu runs and adds the sort items.
        setHasOptionsMenu(true);

        // Only when the stored key is login is the value used as credentials; otherwise the alert
        // text is shown, the section bar is hidden, and no request is sent.
        if (!user.get("key").equals("login")) {
            TextView alert = (TextView) rootView.findViewById(R.id.alert);
            alert.setVisibility(View.VISIBLE);
            View navigation = rootView.findViewById(R.id.bottom_navigation);
            navigation.setVisibility(View.GONE);
        } else {
            String item = user.get("value");
            // The value holds the user and password joined by two colons, so it splits into
            // details[0] and details[1]; getHeaders joins them back the same way.
            String[] details = item.split("::");

            favourites(details[0], details[1], rootView, "list", null);
        }


        // Lookup the swipe container view
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);

        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                // Details are read again on each pull rather than reused from onCreateView, so a
                // refresh uses whatever login is stored at that moment.
                HashMap<String, String> user = db.getUserDetails();

                if (user.get("key").equals("login")) {
                    String item = user.get("value");
                    String[] details = item.split("::");

                    // A refresh repeats the first load exactly, so it also resets the bar to the
                    // youtube section and sort code 1.
                    favourites(details[0], details[1], rootView, "list", null);
                }

            }
        });

        BottomNavigationView navigation = (BottomNavigationView) rootView.findViewById(R.id.bottom_navigation);
        navigation.inflateMenu(R.menu.favourites_menu);
        // The bar shares Home's menu, but this screen shows one section at a time and has no All.
        navigation.getMenu().removeItem(R.id.view_all);

        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each section item re-renders the cached list with sort code 1, so choosing a
                // section drops any sort picked from the menu.
                switch (item.getItemId()) {
                    case R.id.view_youtube:
                        if (cache != null && !cache.isEmpty()) {
                            generateList(cache, rootView, "youtube", 1);
                        }
                        break;
                    case R.id.view_twitch:
                        if (cache != null && !cache.isEmpty()) {
                            generateList(cache, rootView, "twitch", 1);
                        }
                        break;
                    case R.id.view_twitter:
                        if (cache != null && !cache.isEmpty()) {
                            generateList(cache, rootView, "twitter", 1);
                        }
                        break;
                    case R.id.view_instagram:
                        if (cache != null && !cache.isEmpty()) {
                            generateList(cache, rootView, "instagram", 1);
                        }
                        break;
                }
                // Returning true lets the bar mark the tapped item as selected, even when no cache
                // existed and nothing was redrawn.
                return true;
            }
        });


        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favourites_sort_menu, menu);
        // The menu is shared with Home, but this screen sorts one section and has no code for these.
        menu.removeItem(R.id.action_sort_by_social_media);
        menu.removeItem(R.id.action_sort_by_alphabetically);

        // The three sort items keep the current section and pass codes 1, 2 and 3, which count
        // turns into the field each entry is ordered by.
        menu.findItem(R.id.action_sort_followers).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (cache != null && !cache.isEmpty()) {
                    generateList(cache, rootView, lastSection, 1);
                }
                return true;
            }
        });

        menu.findItem(R.id.action_sort_views).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (cache != null && !cache.isEmpty()) {
                    generateList(cache, rootView, lastSection, 2);
                }
                return true;
            }
        });

        menu.findItem(R.id.action_sort_uploads).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (cache != null && !cache.isEmpty()) {
                    generateList(cache, rootView, lastSection, 3);
                }
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sends one GET for the user's favourites and, when format is list, renders the body; any
     * other format still receives the response but draws nothing. type is only stored in TYPE.
     */
    public void favourites(final String user, final String pass, final View rootView, final String format, Integer type) {
        TYPE = type;
        // Tag used to cancel the request
        String tag_string_req = "req_favourites";


        // The user name goes into the _cache query value as well as into the Authorization header.
        StringRequest strReq = new StringRequest(Request.Method.GET,
                AppConfig.URL_FAVOURITES + "?_cache=" + user, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                switch (format) {
                    case "list":
                        // Cache is stored before rendering so the section bar and sort menu can
                        // rebuild from it. The first render always shows the youtube section, and
                        // the bar is set to match it.
                        cache = response;
                        ((BottomNavigationView) rootView.findViewById(R.id.bottom_navigation)).getMenu()
                                .findItem(R.id.view_youtube).setChecked(true);
                        generateList(response, rootView, "youtube", 1);
                        // Stops the pull-to-refresh spinner once the rows are drawn.
                        swipeContainer.setRefreshing(false);
                        break;
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is stopped first so every error path, including the early returns
                // below, leaves it idle.
                swipeContainer.setRefreshing(false);
                String errorMsg;
                NetworkResponse response = error.networkResponse;
                // A null networkResponse means no HTTP status came back, which is reported as a
                // device network error.
                if (response != null) {
                    switch (error.networkResponse.statusCode) {
                        // 401 and 403 both show Invalid Login and log the user out, returning so
                        // the shared toast at the end is not shown a second time.
                        case 401:
                            errorMsg = "Invalid Login";
                            Toast.makeText(getBaseActivity(), errorMsg, Toast.LENGTH_LONG).show();
                            logoutUser();
                            return;
                        case 403:
                            errorMsg = "Invalid Login";
                            Toast.makeText(getBaseActivity(), errorMsg, Toast.LENGTH_LONG).show();
                            logoutUser();
                            return;
                        default:
                            errorMsg = "Unknown Network Error, Please Try Again Later.";
                            break;
                    }
                } else {
                    errorMsg = "Device network error";
                }
                Toast.makeText(getBaseActivity(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // Credentials are rebuilt in the same user::pass form they were stored in.
                headers.put("Authorization", user + "::" + pass);
                headers.put("User-Agent", "com.renribex.droid.renribex");
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Clears the login flag and the stored user rows before opening LoginActivity, then finishes
     * the host activity so Back does not return to this list.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();

        // Launching Activity
        Intent intent = new Intent(this.getBaseActivity(), LoginActivity.class);
        startActivity(intent);
        this.getBaseActivity().finish();
    }

    /**
     * Parses response as a JSON array, sorts it by the sort code, and rebuilds the favourites
     * list. A row is built for every entry, but only rows whose section equals section are
     * attached. An exception outside a row's own JSON handling is logged and ends the rebuild,
     * leaving the rows added so far.
     */
    private void generateList(String response, View rootView, String section, Integer sorting) {
        Log.d(TAG, "Favourites Response: " + response);

        // Recorded before parsing, so the sort menu re-renders this section even when parsing
        // fails.
        lastSection = section;

        try {
            JSONArray myArray = new JSONArray(response);
            // Entries are ordered by the sort code, largest first: 1 subscribers or followers, 2
            // views, 3 uploads, tweets or media. A missing count sorts as 0, and ties keep the
            // server's order.
            List<JSONObject> entries = new ArrayList<JSONObject>();
            for (int i = 0; i < myArray.length(); i++) {
                entries.add(myArray.getJSONObject(i));
            }
            // The comparator passes b before a so larger counts come first: two youtube entries
            // with 900 and 1200 subscribers under code 1 end up with the 1200 entry ahead.
            Collections.sort(entries, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Long.compare(count(b, sorting), count(a, sorting));
                }
            });
            // The sorted list replaces the parsed array, so the row loop below walks entries in
            // sorted order.
            myArray = new JSONArray(entries);
            LinearLayout userlist = (LinearLayout) rootView.findViewById(R.id.favourites);
            // Old rows are removed so a re-sort or section change replaces the list instead of
            // appending to it.
            userlist.removeAllViews();

            // Density is rounded to an int. At density 2.625, px is 3, and a row is 75 * 3 = 225
            // pixels high.
            Integer px = Math.round(rootView.getContext().getResources().getDisplayMetrics().density);

            for (int i = 0; i < myArray.length(); i++) {
                RelativeLayout userblock = new RelativeLayout(userlist.getContext());
                userblock.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.menu_border));
                RelativeLayout.LayoutParams userblockparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px * 75);
                userblock.setLayoutParams(userblockparam);


                try {

                    ImageButton displayImg = new ImageButton(userlist.getContext());

                    // If the avatar URL cannot be read or BitMapper throws, the button shows the
                    // default image and the row is still built.
                    try {
                        // Display Image
                        new BitMapper(myArray.getJSONObject(i).getJSONObject("data").getString("avatar"), displayImg, null);
                    } catch (Exception er) {
                        displayImg.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.yt_default_avi));
                        Log.e(TAG, er.toString());
                    }
                    displayImg.setBackgroundColor(Color.WHITE);
                    displayImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    displayImg.setPadding(0, 0, 0, 0);

                    // The avatar is 50 by 50 at the row's top start; at px 3 that is 150 pixels,
                    // and the text paddings of 70 * px (210 pixels) start the text to its right.
                    RelativeLayout.LayoutParams displayImgparams = new RelativeLayout.LayoutParams(50 * px, 50 * px);
                    userblock.addView(displayImg, displayImgparams);

                    TextView display_name = new TextView(userlist.getContext());
                    display_name.setTypeface(null, Typeface.BOLD);
                    display_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    display_name.setPadding(70 * px, 5 * px, 0, 0);
                    display_name.setSingleLine(true);
                    display_name.setHorizontallyScrolling(false);
                    display_name.setEllipsize(TextUtils.TruncateAt.END);

                    display_name.setId(R.id.display_name);
                    RelativeLayout.LayoutParams displayFavParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50 * px);
                    userblock.addView(display_name, displayFavParam);

                    LinearLayout nSubscriber = new LinearLayout(userlist.getContext());
                    TextView nSubscriber_Views = new TextView(userlist.getContext());
                    TextView nSubscriber_Type = new TextView(userlist.getContext());


                    // setTextSize without a unit is in sp, which the system already scales by
                    // density.
                    nSubscriber_Views.setTextSize(12);
                    nSubscriber_Type.setTextSize(12);


                    // Both the name and the count line sit at the row's top with the same 50 * px
                    // height, so the 25 * px top padding is what places the counts under the name.
                    nSubscriber_Views.setPadding(70 * px, 25 * px, 0, 0);
                    nSubscriber_Type.setPadding(6 * px, 0, 0, 0);

                    nSubscriber_Views.setSingleLine(true);
                    nSubscriber_Type.setSingleLine(true);

                    // A null data.name falls back to the entry's top-level username.
                    if (myArray.getJSONObject(i).getJSONObject("data").isNull("name")) {
                        display_name.setText(myArray.getJSONObject(i).getString("username"));
                    } else {
                        display_name.setText(myArray.getJSONObject(i).getJSONObject("data").getString("name"));
                    }

                    ImageView sectionImg = new ImageView(userlist.getContext());

                    if (myArray.getJSONObject(i).getString("section").equals("youtube")) {
                        // Growth is the change from growth entry 1 to entry 2: with 1200 then 1500
                        // subscribers, 300 is passed to NumberFormat.growth. Its result is read as
                        // a prefix in [0], a number in [1] shown as -- when it is 0 and shortened
                        // otherwise, and a colour string in [2].
                        if (!myArray.getJSONObject(i).getJSONArray("growth").isNull(2) && !myArray.getJSONObject(i).getJSONArray("growth").isNull(1)) {
                            String followers = String.valueOf(Integer.parseInt(myArray.getJSONObject(i).getJSONArray("growth").getJSONObject(2).getString("subscribers")) - Integer.parseInt(myArray.getJSONObject(i).getJSONArray("growth").getJSONObject(1).getString("subscribers")));

                            String[] growth = NumberFormat.growth(followers);

                            nSubscriber_Views.setText(growth[0] + (Integer.valueOf(growth[1]) == 0 ? "--" : NumberFormat.shorthand(growth[1], null)));
                            nSubscriber_Type.setText("Subscribers");
                            nSubscriber_Views.setTextColor(Color.parseColor(growth[2]));
                        } else {
                            // Without growth entries 1 and 2, the count shows a grey "--".
                            nSubscriber_Views.setText("--");
                            nSubscriber_Views.setTextColor(Color.parseColor("#cccccc"));
                            nSubscriber_Type.setText("Subscribers");
                        }

                        sectionImg.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.youtube));

                        onClick(userblock, myArray.getJSONObject(i).getString("section"), myArray.getJSONObject(i).getString("username"));
                    } else {
                        // Every non-youtube section reads followers instead of subscribers from
                        // the same two growth entries, and labels the count Followers.
                        if (!myArray.getJSONObject(i).getJSONArray("growth").isNull(2) && !myArray.getJSONObject(i).getJSONArray("growth").isNull(1)) {
                            String followers = String.valueOf(Integer.parseInt(myArray.getJSONObject(i).getJSONArray("growth").getJSONObject(2).getString("followers")) - Integer.parseInt(myArray.getJSONObject(i).getJSONArray("growth").getJSONObject(1).getString("followers")));

                            String[] growth = NumberFormat.growth(followers);

                            nSubscriber_Views.setText(growth[0] + (Integer.valueOf(growth[1]) == 0 ? "--" : NumberFormat.shorthand(growth[1], null)));
                            nSubscriber_Type.setText("Followers");
                            nSubscriber_Views.setTextColor(Color.parseColor(growth[2]));
                        } else {
                            nSubscriber_Views.setText("--");
                            nSubscriber_Views.setTextColor(Color.parseColor("#cccccc"));
                            nSubscriber_Type.setText("Followers");
                        }

                        // A section other than twitter, twitch or instagram gets no icon, but its
                        // row keeps the same layout and click handling.
                        if (myArray.getJSONObject(i).getString("section").equals("twitter")) {
                            sectionImg.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.twitter));
                        } else if (myArray.getJSONObject(i).getString("section").equals("twitch")) {
                            sectionImg.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.twitch));
                        } else if (myArray.getJSONObject(i).getString("section").equals("instagram")) {
                            sectionImg.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.instagram));
                        }

                        onClick(userblock, myArray.getJSONObject(i).getString("section"), myArray.getJSONObject(i).getString("username"));
                    }


                    RelativeLayout.LayoutParams sectionImgParams = new RelativeLayout.LayoutParams(20 * px, 20 * px);
                    // Puts the section icon in the row's top end corner.
                    sectionImgParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                    sectionImg.setLayoutParams(sectionImgParams);

                    nSubscriber.addView(nSubscriber_Views);
                    nSubscriber.addView(nSubscriber_Type);
                    RelativeLayout.LayoutParams displayFavViewttl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50 * px);
                    userblock.addView(nSubscriber, displayFavViewttl);

                    // Views are added avatar, name, counts, icon, so the icon is drawn over the
                    // others where they overlap.
                    userblock.addView(sectionImg, sectionImgParams);


                    swipeContainer.setRefreshing(false);


                } catch (JSONException e) {
                    // A JSON error in one row is logged here, and the partly built row still
                    // reaches the section check below, so later entries keep rendering.
                    Log.e(TAG, "-----------------------");
                    Log.e(TAG, "-----------------------");
                    Log.e(TAG, e.toString());
                    Log.e(TAG, "-----------------------");
                    Log.e(TAG, "-----------------------");
                }

                // This is the only place a row is attached, and only when its section matches the
                // requested one; rows of other sections are discarded.
                if (myArray.getJSONObject(i).getString("section").equals(section)) {
                    userlist.addView(userblock);
                }
            }

        } catch (Exception error) {
            Log.e(TAG, error.toString());
        }
    }

    /** The count that sort code orders an entry by. */
    private static long count(JSONObject entry, int sorting) {
        // Code 2 reads views for every section. Code 3 reads uploads for youtube, tweets for
        // twitter and media for the rest. Any other code, including 1, reads subscribers for
        // youtube and followers for the rest; a twitch entry under code 3, for example, is ordered
        // by data.media.
        String section = entry.optString("section");
        String key;
        if (sorting == 2) {
            key = "views";
        } else if (sorting == 3) {
            key = section.equals("youtube") ? "uploads" : section.equals("twitter") ? "tweets" : "media";
        } else {
            key = section.equals("youtube") ? "subscribers" : "followers";
        }
        // The count is taken from the nested data object, not from the entry itself.
        return entry.optJSONObject("data").optLong(key);
    }

    /**
     * Makes a tap on the row store username in MainActivity.passthrough and then switch to the
     * view code for its section; unknown sections use code 411. The host activity is cast to
     * MainActivity, so the tap depends on this fragment being hosted there.
     */
    private void onClick(RelativeLayout relativeLayout, final String type, final String username) {
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewer) {
                switch (type) {
                    case "youtube":
                        ((MainActivity) getActivity()).passthrough = username;
                        ((MainActivity) getActivity()).displayView(201);
                        break;
                    case "twitter":
                        ((MainActivity) getActivity()).passthrough = username;
                        ((MainActivity) getActivity()).displayView(301);
                        break;
                    case "twitch":
                        ((MainActivity) getActivity()).passthrough = username;
                        ((MainActivity) getActivity()).displayView(401);
                        break;
                    case "instagram":
                        ((MainActivity) getActivity()).passthrough = username;
                        ((MainActivity) getActivity()).displayView(501);
                        break;
                    default:
                        ((MainActivity) getActivity()).passthrough = username;
                        ((MainActivity) getActivity()).displayView(411);
                        break;
                }
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}

/*
 * Searches user accounts across several services and lists the matches. The query lives in
 * MainActivity's passthrough field, which this class both reads and writes. onCreateView reads it
 * and runs a first search, and a submit in the toolbar SearchView stores the new text there before
 * searching again. search sends a GET with the encoded query, and generateList turns the JSON
 * reply into one row per result. onResultClick makes a row's count text put that result's id into
 * passthrough and ask MainActivity for a view chosen by the result's type.
 */
package com.renribex.droid.statistics.activity;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import androidx.appcompat.widget.SearchView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.helper.BitMapper;
import com.renribex.droid.statistics.helper.NumberFormat;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SearchFragment extends BaseFragment {

    private static final String TAG = MainActivity.class.getSimpleName();
    private View rootView;
    private String query;
    private SQLiteHandler db;
    private SessionManager session;
    /**
     * True until the options menu is first built; it makes the action view expand and take the
     * stored query only that first time, so a rebuilt menu is not expanded again.
     */
    private boolean onCreate = true;
    private EditText search;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is not called and the search view never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        db = new SQLiteHandler(getBaseActivity());
        session = new SessionManager(getBaseActivity());
        // The host must be a MainActivity or this cast throws; query has to be set here because
        // search reads it on the next line.
        query = ((MainActivity) getBaseActivity()).passthrough;
        // The request runs before the view is returned, and the reply fills rootView later.
        search();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        searchView.setQueryHint("Search for a User.");

        if (onCreate){
            mSearchMenuItem.expandActionView();
            // Passing false sets the text without submitting, since onCreateView has already
            // searched for it.
            searchView.setQuery(query, false);
            onCreate = false;
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                try {
                    if (!query.isEmpty() || query != null){
                        ((MainActivity) getBaseActivity()).passthrough = query;
                        SearchFragment.this.query = ((MainActivity) getBaseActivity()).passthrough;

                        search();
                    }
                }

                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                try {
                    String search = ((MainActivity) getBaseActivity()).passthrough;

                    // Going back to view 0 needs both an empty box and this fragment's query being
                    // the same String object as passthrough, because == compares references, not
                    // contents.
                    if (query.isEmpty() && SearchFragment.this.query == search){
                        ((MainActivity) getBaseActivity()).displayView(0);
                    }
                }

                catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void search() {
        try {
            // Every '@' is removed before UTF-8 URL-encoding, so "@name" searches for "name" and a
            // space is sent as "+". A null query throws here and the empty catch below sends no
            // request.
            StringRequest strReq = new StringRequest(Request.Method.GET,
                    AppConfig.URL_SEARCH + "?query=" + URLEncoder.encode(query.replace("@", ""), "UTF-8"), new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    generateList(response, rootView);
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    String message;
                    if (error.networkResponse != null) {
                        int statusCode = error.networkResponse.statusCode;
                        // 401 and 403 show "Invalid Login" and return early; any other status gets
                        // the generic text, and a missing response gets the device message.
                        switch (statusCode) {

                            case 401:

                                message = "Invalid Login";
                                Toast.makeText(getBaseActivity(),
                                        "Invalid Login", Toast.LENGTH_LONG)
                                        .show();

                                return;

                            case 403:

                                message = "Invalid Login";
                                Toast.makeText(getBaseActivity(),
                                        "Invalid Login", Toast.LENGTH_LONG)
                                        .show();

                                return;

                            default:
                                message = "Unknown Network Error, Please Try Again Later.";
                        }
                    }else{
                        message = "Device network error";
                    }
                    Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Volley adds every entry of this map as an HTTP header on the GET.
                    params.put("User-Agent", "com.renribex.droid.renribex");
                    return params;
                }

            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(strReq, "req_search_" + query);
        }
        catch (Exception e) {}
    }

    /**
     * Parses {"results": [...]}. A non-empty array replaces the list rows; an empty array clears
     * them and shows the notice; a parse failure only logs.
     */
    private void generateList(String response, View rootView) {
        try {
            JSONObject jObj = new JSONObject(response);

            // getJSONArray throws if "results" is missing or not an array; the outer catch only
            // logs it, so the rows already shown stay.
            if (jObj.getJSONArray("results").length() != 0) {
                LinearLayout entry = (LinearLayout) rootView.findViewById(R.id.favourites);
                // Earlier rows and the no-results notice go before the new rows are added.
                entry.removeAllViews();
                rootView.findViewById(R.id.notice).setVisibility(View.GONE);
                // Density is rounded: 1.5 becomes 2 and 2.75 becomes 3. All pixel sizes below are
                // multiples of it, e.g. the row height is 75 * 3 = 225 px at density 3.
                Integer scale = Math.round(rootView.getContext().getResources().getDisplayMetrics().density);

                for (int i = 0; i < jObj.getJSONArray("results").length(); i++) {

                    RelativeLayout row = new RelativeLayout(entry.getContext());
                    Drawable border = rootView.getContext().getResources().getDrawable(R.drawable.menu_border);
                    row.setBackground(border);
                    // Each row is 75 dp tall, expressed in pixels through the rounded scale.
                    row.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 75 * scale));
                    // A failure inside one result is logged and the partly built row is still
                    // added, so the list keeps one row per result. For example, a missing
                    // "displayname" throws after the avatar and count views are in, leaving a row
                    // with an avatar and empty texts.
                    try {
                        ImageButton avatar = new ImageButton(entry.getContext());

                        try {
                            // If BitMapper throws, for example because "avatar" is missing, the
                            // catch gives the button the default avatar drawable instead.
                            new BitMapper(jObj.getJSONArray("results").getJSONObject(i).getString("avatar"), avatar, null);
                        } catch (Exception e) {
                            avatar.setImageDrawable(rootView.getContext().getResources().getDrawable(R.drawable.yt_default_avi));
                            Log.e(TAG, e.toString());
                        }
                        avatar.setBackgroundColor(Color.WHITE);
                        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        avatar.setPadding(0, 0, 0, 0);
                        RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams(50 * scale, 50 * scale);
                        row.addView(avatar, avatarParams);

                        TextView displayName = new TextView(entry.getContext());
                        displayName.setTypeface(null, Typeface.BOLD);
                        displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        displayName.setSingleLine(true);
                        displayName.setHorizontallyScrolling(false);
                        displayName.setEllipsize(TextUtils.TruncateAt.END);
                        // The children carry no placement rules, so they sit at the row's
                        // top-left; the 70 dp left padding clears the 50 dp avatar, and top
                        // paddings of 5 and 25 dp put the name above the count.
                        displayName.setPadding(70 * scale, 5 * scale, 0, 0);
                        displayName.setId(R.id.display_name);
                        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50 * scale);
                        row.addView(displayName, nameParams);

                        TextView countText = new TextView(entry.getContext());
                        // The single-argument setTextSize takes sp, which the system scales by
                        // density.
                        countText.setTextSize(12);
                        countText.setPadding(70 * scale, 25 * scale, 0, 0);
                        countText.setSingleLine(true);
                        RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 50 * scale);
                        row.addView(countText, countParams);

                        displayName.setText(jObj.getJSONArray("results").getJSONObject(i).getString("displayname"));
                        // id stays empty when the type matches none of the four branches, and the
                        // click then takes the default case in onResultClick.
                        String id = "";
                        ImageView sectionIcon = new ImageView(entry.getContext());
                        // For an unknown type no branch runs, so the count text stays blank and
                        // the icon view gets no image.
                        if (jObj.getJSONArray("results").getJSONObject(i).getString("type").equals("youtube")) {
                            countText.setText(NumberFormat.comma(jObj.getJSONArray("results").getJSONObject(i).getString("subscribers")) + " Subscribers");
                            Drawable drawable = rootView.getContext().getResources().getDrawable(R.drawable.youtube);
                            sectionIcon.setImageDrawable(drawable);
                            id = jObj.getJSONArray("results").getJSONObject(i).getString("channelid");
                        } else if (jObj.getJSONArray("results").getJSONObject(i).getString("type").equals("twitter")) {
                            countText.setText(NumberFormat.comma(jObj.getJSONArray("results").getJSONObject(i).getString("followers")) + " Followers");
                            Drawable drawable = rootView.getContext().getResources().getDrawable(R.drawable.twitter);
                            sectionIcon.setImageDrawable(drawable);
                            id = jObj.getJSONArray("results").getJSONObject(i).getString("username");
                        } else if (jObj.getJSONArray("results").getJSONObject(i).getString("type").equals("twitch")) {
                            countText.setText(NumberFormat.comma(jObj.getJSONArray("results").getJSONObject(i).getString("followers")) + " Followers");
                            Drawable drawable = rootView.getContext().getResources().getDrawable(R.drawable.twitch);
                            sectionIcon.setImageDrawable(drawable);
                            id = jObj.getJSONArray("results").getJSONObject(i).getString("username");
                        } else if (jObj.getJSONArray("results").getJSONObject(i).getString("type").equals("instagram")) {
                            countText.setText(NumberFormat.comma(jObj.getJSONArray("results").getJSONObject(i).getString("followers")) + " Followers");
                            Drawable drawable = rootView.getContext().getResources().getDrawable(R.drawable.instagram);
                            sectionIcon.setImageDrawable(drawable);
                            id = jObj.getJSONArray("results").getJSONObject(i).getString("username");
                        }
                        RelativeLayout.LayoutParams sectionIconParams = new RelativeLayout.LayoutParams(20 * scale, 20 * scale);
                        // Places the icon at the row's end edge, opposite the avatar.
                        sectionIconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                        sectionIcon.setLayoutParams(sectionIconParams);
                        String type = jObj.getJSONArray("results").getJSONObject(i).getString("type");

                        try {
                            // Only the count text gets the click listener, not the whole row; if
                            // this call throws, the type icon is not added to the row.
                            onResultClick(countText, type, id);
                            row.addView(sectionIcon, sectionIconParams);
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                    entry.addView(row);
                }
                // Returning here skips the no-results block that follows.
                return;
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return;
        }
        // No results: show the notice
        try {
            Log.d(TAG, "Search Response: " + response);
            // Reached only when the results array is empty. The earlier rows go too.
            ((LinearLayout) rootView.findViewById(R.id.favourites)).removeAllViews();
            TextView notice = (TextView) rootView.findViewById(R.id.notice);
            // The notice is the only content left once the rows are removed.
            notice.setVisibility(View.VISIBLE);
        }
        catch (Exception e){}
    }

    private void onResultClick(TextView view, final String type, final String id) {
        // The type picks the view number: youtube 201, twitter 301, twitch 401, instagram 501 and
        // any other type 411. In every case passthrough is set to the result's id before
        // displayView is called.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // passes the result id as payload to the matching view
                        switch(type) {
                            case "youtube":
                                ((MainActivity) getBaseActivity()).passthrough = id;
                                ((MainActivity) getBaseActivity()).displayView(201);
                                break;
                            case "twitter":
                                ((MainActivity) getBaseActivity()).passthrough = id;
                                ((MainActivity) getBaseActivity()).displayView(301);
                                break;
                            case "twitch":
                                ((MainActivity) getBaseActivity()).passthrough = id;
                                ((MainActivity) getBaseActivity()).displayView(401);
                                break;
                            case "instagram":
                                ((MainActivity) getBaseActivity()).passthrough = id;
                                ((MainActivity) getBaseActivity()).displayView(501);
                                break;
                            default:
                                ((MainActivity) getBaseActivity()).passthrough = id;
                                ((MainActivity) getBaseActivity()).displayView(411);
                                break;
                        }
                    }
                }
        );
    }
}

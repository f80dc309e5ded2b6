/*
 * Shows a home screen listing top channels by subscriber count, and lets the user search or tap a
 * channel to open its detail screen. onCreateView inflates the layout and reads the stored user
 * record and session, signing out when not logged in. It then shows or hides the ad banner from a
 * stored "ads" setting, wires the search box and calls topChannels. topChannels sends a Volley GET
 * carrying either login email and token or a guest value, and fills the table from the reply; 401
 * and 403 replies call logoutUser. Search and row taps both set MainActivity.passthrough to a
 * string and then call displayView(201).
 */
package com.renribex.droid.statistics.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppConstatnt;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.helper.NumberFormat;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YouTubeFragment extends BaseFragment{
    private String TAG = "YotubeFragment";
    private View rootView;
    private SQLiteHandler db;
    private SessionManager session;
    /**
     * Stored user row from SQLiteHandler; topChannels reads its "key" and "value" entries, where
     * key "login" means value holds email and token joined by "::".
     */
    private HashMap<String, String> user;
    private EditText search;
    /**
     * Assigned only when ads are shown and null otherwise, which is why onPause and onResume check
     * it before use.
     */
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        rootView = inflater.inflate(R.layout.fragment_youtube_home, container, false);

        db = new SQLiteHandler(getBaseActivity());
        user = db.getUserDetails();

        // session manager
        session = new SessionManager(getBaseActivity().getApplicationContext());
        // logoutUser starts LoginActivity and finishes the activity, but does not return from
        // here, so the rest of onCreateView still runs and queues the request below.
        if (!session.isLoggedIn()) {
            logoutUser();
        }

        // Ads default to on. Any exception while reading the stored "ads" row, such as a missing
        // row or value, leaves them on; when the row is read, only the exact string "true" keeps
        // them on.
        Boolean ads = true;
        try{
            ads = db.getDetails("ads").get("value").equals("true");
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }

        // A missing view or a failure while loading the ad is only logged, so the rest of the
        // screen is still set up.
        try {
            LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.ad);
            if (ads) {
                adContainer.setVisibility(View.VISIBLE);
                mAdView = (AdView) rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().addTestDevice(AppConstatnt.ADS_TESTING_DEVICE).build();
                mAdView.loadAd(adRequest);
            } else {
                adContainer.setVisibility(View.GONE);
            }
        } catch(Exception e){
            Log.e(TAG, e.toString());
            e.printStackTrace();
        }

        ((MainActivity) getBaseActivity()).passthrough = null;
        search = (EditText) rootView.findViewById(R.id.search_box);
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // On Enter key-down with non-empty text, the keyboard is hidden and the text is
                // handed to MainActivity before opening screen 201. Enter is consumed (true) even
                // when the box is empty, so nothing else handles it; any other key returns false.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if(!search.getText().toString().isEmpty() && search.getText() != null) {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        ((MainActivity) getBaseActivity()).passthrough = search.getText().toString();
                        ((MainActivity) getBaseActivity()).displayView(201);
                    }
                    return true;
                }
                return false;
            }
        });

        // Runs on each onCreateView, so returning to this fragment queues a fresh request and
        // fills the newly inflated table.
        topChannels();
        return rootView;
    }

    private void topChannels(){
        try{
            StringBuilder builder = new StringBuilder();
            builder.append("?query=top");
            builder.append("&top_type=mostsubscribers");

            if (user.get("key").equals("login")){
                String[] split_val = user.get("value").split("::");
                builder.append("&email=" + URLEncoder.encode(split_val[0], "UTF-8"));
                builder.append("&token=" + URLEncoder.encode(split_val[1], "UTF-8"));
            }else{
                // Any key other than "login" is treated as a guest, and the whole stored value is
                // sent encoded.
                builder.append("&guest=" + URLEncoder.encode(user.get("value"), "UTF-8"));
            }

            StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    AppConfig.URL_YOUTUBE + builder.toString(), new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // Volley delivers this on the main thread; rootView is the view inflated in
                    // onCreateView.
                    TableLayout table = (TableLayout) rootView.findViewById(R.id.users);
                    // These sizes are in dp and are multiplied by scale to get pixels. Scale is
                    // density rounded to an int, so 1.5 gives 2 and 2.75 gives 3. For example,
                    // width 15 at density 3 is 45 px.
                    Integer height = 10;
                    Integer width = 15;
                    Integer row_height = 5;
                    Integer font_size = 12;
                    Integer scale = Math.round(rootView.getContext().getResources().getDisplayMetrics().density);

                    try {
                        // Expects a "result" array whose items carry displayname, subscribers,
                        // vidviews and channelid. A parse error or missing field stops the loop at
                        // that item, keeps the rows already added and shows the failure toast.
                        JSONObject jObj = new JSONObject(response);

                        for(int i = 0; i < jObj.getJSONArray("result").length(); i++) {
                            TableRow tr = new TableRow(table.getContext());
                            // Both branches do the same thing: Context.getDrawable needs API 21,
                            // so older devices use the Resources method. Each row starts with the
                            // odd border, and even indexes (0, 2, 4...) switch to the even one, so
                            // the first row uses the even style.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                tr.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_odd));

                                //Row colors and borders
                                if (i % 2 == 0) {
                                    tr.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_even));
                                }
                            }else{
                                tr.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_odd));

                                //Row colors and borders
                                if (i % 2 == 0) {
                                    tr.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_even));
                                }
                            }

                            TextView name = new TextView(table.getContext());
                            name.setText(jObj.getJSONArray("result").getJSONObject(i).getString("displayname"));
                            name.setPadding(width * scale, height * scale, 0, height * scale);
                            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
                            name.setTypeface(null, Typeface.BOLD);
                            name.setSingleLine(true);
                            name.setEllipsize(TextUtils.TruncateAt.END);
                            // Name column is capped at 175 dp, for example 525 px at scale 3;
                            // longer names stay on one line ending in an ellipsis.
                            name.setMaxWidth(175 * scale);
                            try {
                                // parseColor throws only on a malformed color string; the catch
                                // keeps the row with the default color if that happens.
                                name.setTextColor(Color.parseColor("#ae2628"));
                            }catch (Exception e){
                                Log.e("YouTube", "Colors are angry at me again :(");
                            }
                            TextView subscribers = new TextView(table.getContext());
                            subscribers.setText(NumberFormat.comma(jObj.getJSONArray("result").getJSONObject(i).getString("subscribers")));
                            subscribers.setPadding(width * scale, row_height * scale, row_height * scale, row_height * scale);
                            subscribers.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);

                            TextView avg_views = new TextView(table.getContext());
                            avg_views.setText(NumberFormat.comma(jObj.getJSONArray("result").getJSONObject(i).getString("vidviews")));
                            if(avg_views.getText().equals("0")){
                                avg_views.setText("--");
                            }
                            avg_views.setPadding(width * scale, row_height * scale, row_height * scale, row_height * scale);
                            avg_views.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);

                            tr.addView(name);
                            tr.addView(subscribers);
                            tr.addView(avg_views);
                            // Each row gets its own listener capturing this item's channelid.
                            onClick(tr, jObj.getJSONArray("result").getJSONObject(i).getString("channelid"));

                            table.addView(tr);

                            // Caps the table at 50 rows: after index 49 is added, i is set to the
                            // array length, so the loop test fails. For example, a 120-item result
                            // shows items 0 to 49.
                            if(i == 50 - 1){
                                i =  jObj.getJSONArray("result").length();
                            }
                        }

                    } catch (Exception e) {
                        Toast.makeText(getBaseActivity(), "Failed to load Top Users :(", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    String errorMsg;

                    // A null networkResponse means no HTTP reply was received. 401 and 403 are
                    // both treated as bad credentials and sign the user out after their own
                    // toast.
                    if(error.networkResponse != null)
                    {
                        switch (error.networkResponse.statusCode) {
                            case 401:
                                Toast.makeText(getBaseActivity(),
                                        "Invalid Login", Toast.LENGTH_LONG).show();
                                errorMsg = "Invalid Login";
                                logoutUser();
                                return;
                            case 403:
                                Toast.makeText(getBaseActivity(),
                                        "Invalid Login", Toast.LENGTH_LONG).show();
                                errorMsg = "Invalid Login";
                                logoutUser();
                                return;
                            default:
                                // Other HTTP codes fall through to the shared log and toast below;
                                // only 401 and 403 return early.
                                errorMsg = "Unknown Network Error, Please Try Again Later.";
                                break;
                        }
                    }
                    else { errorMsg = "Device network error"; }

                    Log.e("YouTube", "Account Error: " + errorMsg);
                    Toast.makeText(getBaseActivity(),
                            errorMsg, Toast.LENGTH_LONG).show();

                }
            })
            {
                @Override
                public Map<String, String> getHeaders() {
                    // Volley sends these headers with the request. Only a fixed User-Agent is set,
                    // because the credentials travel in the query string.
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("User-Agent", "com.renribex.droid.renribex");
                    return params;
                }
            };

            // The request is queued under its own tag, which onDetach cancels.
            AppController.getInstance().addToRequestQueue(stringRequest, "req_top_channels");
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A reply that lands after the screen has gone has no activity to show it on.
        AppController.getInstance().getRequestQueue().cancelAll("req_top_channels");
    }

    /**
     * Does the same hand-off as search, but passes the channel id instead of typed text, so screen
     * 201 can receive either kind of string in passthrough.
     */
    private void onClick(TableRow tableRow, final String channel_id){
        tableRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((MainActivity) getBaseActivity()).passthrough = channel_id;
                ((MainActivity) getBaseActivity()).displayView(201);
            }
        });
    }

    /**
     * Clears the login flag and the stored users, then opens LoginActivity and finishes the host
     * activity. Needs session and db set, which onCreateView does before its check and before
     * queuing the request.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(getBaseActivity(), LoginActivity.class);
        startActivity(intent);
        getBaseActivity().finish();
    }

    /**
     * The ad is paused before the fragment pauses and resumed after it resumes.
     */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }
}

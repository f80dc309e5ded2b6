/*
 * Shows a table of top Twitter accounts loaded from the server, with an optional banner ad and a
 * search box. onCreateView reads the stored user record and session, logs out when not logged in,
 * sets ad visibility from the stored "ads" flag, wires the search box and calls topTweeters, which
 * queues one tagged GET request. The reply fills the table with up to 50 tappable rows showing
 * display name, followers and statuses. A search or a row tap writes a name into the host
 * MainActivity's passthrough field, then asks it to show view 301. onDetach cancels the tagged
 * request, and the ad follows the fragment's pause and resume.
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
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.helper.NumberFormat;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitterFragment extends BaseFragment {
    private View rootView;
    private String TAG = TwitterFragment.class.getSimpleName();
    /**
     * Stays null when ads are off or the ad setup throws before assignment, so the lifecycle
     * methods check it first.
     */
    private AdView mAdView;
    private SessionManager session;
    /**
     * Stored user record: a "key" of "login" means "value" is email and token joined by "::"; any
     * other key sends "value" as a guest id.
     */
    private HashMap<String, String> user;
    private SQLiteHandler db;
    private EditText search;
    public TwitterFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Setup must be complete before the reply arrives, because the reply handler finds the table
     * through rootView and topTweeters reads user.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_twitter_home, container, false);
        db = new SQLiteHandler(getBaseActivity());
        user = db.getUserDetails();
        session = new SessionManager(getBaseActivity().getApplicationContext());

        // logoutUser clears the login flag and stored users, opens the login screen and finishes
        // the host activity.
        if (!session.isLoggedIn()) {
            logoutUser();
        }

        // Ads default to shown. A missing flag row or value throws, only the stack trace is
        // printed, and ads stay on; once the flag is read, only the exact string "true" keeps them
        // on.
        Boolean ads = true;
        try{
            HashMap<String, String> flags = this.db.getDetails("ads");
            ads = flags.get("value").equals("true");
        }catch(Exception e){ e.printStackTrace(); }
        // An exception during ad setup is logged, and the screen is still built.
        try {
            LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.ad);
            if (ads) {
                layout.setVisibility(View.VISIBLE);
                mAdView = (AdView) rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("17A0731153D3A56DBC11F77613F854D4")
                        .build();
                mAdView.loadAd(adRequest);
            }else{
                layout.setVisibility(View.GONE);
            }
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }

        ((MainActivity) getActivity()).passthrough = null;

        search = (EditText) rootView.findViewById(R.id.search_box);
        // Only Enter's key-down is handled, and the other events return false so the EditText
        // keeps processing them. Enter on an empty box is consumed and does nothing.
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int key, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (key == KeyEvent.KEYCODE_ENTER)) {
                    if (!search.getText().toString().isEmpty() && search.getText() != null) {
                        // The keyboard is hidden, and the typed text is stored as passthrough
                        // before displayView is called.
                        InputMethodManager imm =
                                (InputMethodManager) v.getContext()
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        ((MainActivity) getActivity()).passthrough = search.getText().toString();
                        ((MainActivity) getActivity()).displayView(301);
                    }
                    return true;
                }
                return false;
            }
        });

        topTweeters();
        return rootView;
    }

    /**
     * Builds the query string and queues a GET to AppConfig.URL_TWITTER. Everything, including the
     * encoding and the split, sits inside one try, so a failure there is logged and no request is
     * queued.
     */
    private void topTweeters() {
        try {
            StringBuilder url = new StringBuilder();
            url.append("?query=top");

            if (this.user.get("key").equals("login")) {
                // The value must hold email then token separated by "::".
                String[] login = this.user.get("value").split("::");
                url.append("&email=" + URLEncoder.encode(login[0], "UTF-8")).append("&token=" + URLEncoder.encode(login[1], "UTF-8"));
            } else {
                url.append("&guest=" + this.user.get("value"));
            }
            StringRequest stringReq = new StringRequest(Request.Method.GET, AppConfig.URL_TWITTER + url.toString(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // New rows are appended after whatever the table layout already holds.
                    TableLayout table = (TableLayout) rootView.findViewById(R.id.users);
                    // Density is kept as it is, so the 175 max width is 262 px at 1.5 and 350 px
                    // at 2.0.
                    final float scale = rootView.getContext().getResources().getDisplayMetrics().density;
                    // Sized in sp, so the text follows the user's font scale as well as density.
                    Integer fontSize = 12;

                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing key or a non-object entry throws, which ends the loop with the
                        // failure toast while keeping the rows already added.
                        for (int i = 0; i < jsonResponse.getJSONArray("result").length(); i++) {
                            final TableRow row = new TableRow(table.getContext());

                            // Each row starts with the odd border, and even indexes switch to the
                            // even one, giving alternating stripes from row 0. The drawable getter
                            // is chosen by API level.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                row.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_odd));
                                if (i % 2 == 0) {
                                    row.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_even));
                                }
                            } else {
                                row.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_odd));
                                if (i % 2 == 0) {
                                    row.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_even));
                                }
                            }

                            TextView nick = new TextView(table.getContext());
                            // The name column shows the "name" field, while the row tap below uses
                            // "username", so the shown text and the value passed on can differ.
                            nick.setText(jsonResponse.getJSONArray("result").getJSONObject(i).getString("name"));
                            // No right padding on the name column, and the 175 max width with an
                            // end ellipsis keeps it on one line.
                            nick.setPadding(((int) (15 * scale)), ((int) (10 * scale)), ((int) (0 * scale)), ((int) (10 * scale)));
                            nick.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                            nick.setTypeface(null, Typeface.BOLD);
                            nick.setSingleLine(true);
                            nick.setEllipsize(TextUtils.TruncateAt.END);
                            nick.setMaxWidth((int) (175 * scale));

                            // A parse failure only logs, and the default text color is kept.
                            try {
                                nick.setTextColor(Color.parseColor("#ae2628"));
                            } catch (Exception e) {
                                Log.e("Twitter", "Colors are angry at me again :(");
                            }

                            TextView follow = new TextView(table.getContext());
                            // Followers and statuses arrive as strings and are formatted by
                            // NumberFormat.comma.
                            follow.setText(NumberFormat.comma(jsonResponse.getJSONArray("result").getJSONObject(i).getString("followers")));
                            follow.setPadding(((int) (15 * scale)), ((int) (5 * scale)), ((int) (5 * scale)), ((int) (5 * scale)));
                            follow.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                            TextView statuses = new TextView(table.getContext());
                            statuses.setText(NumberFormat.comma(jsonResponse.getJSONArray("result").getJSONObject(i).getString("statuses")));
                            statuses.setPadding(((int) (15 * scale)), ((int) (5 * scale)), ((int) (5 * scale)), ((int) (5 * scale)));
                            statuses.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                            // The order of these calls sets the column order: name, followers,
                            // statuses.
                            row.addView(nick);
                            row.addView(follow);
                            row.addView(statuses);
                            onClick(row, jsonResponse.getJSONArray("result").getJSONObject(i).getString("username"));
                            table.addView(row);

                            // Setting i to the length ends the loop after its increment, so at
                            // most 50 rows appear; an 80-entry result shows rows 0 to 49.
                            if (i == 49) {
                                i = jsonResponse.getJSONArray("result").length();
                            }
                        }
                    } catch (Exception e) {
                        String errorMessage = "Failed to load Top Users :(";
                        Toast.makeText(getBaseActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no HTTP reply came back, which gives the device
                    // message. Unlike the other branches, nothing here is logged.
                    String errorMessage = null;
                    if (error.networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            // Both 401 and 403 send the user to login and finish the host
                            // activity, after their own toast.
                            case 401:
                                errorMessage = "Invalid Login";
                                Toast.makeText(getBaseActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                logoutUser();
                                return;
                            case 403:
                                errorMessage = "Invalid Login";
                                Toast.makeText(getBaseActivity(), errorMessage, Toast.LENGTH_LONG).show();
                                logoutUser();
                                return;
                            // This branch and the no-response branch leave the toast to the line
                            // after the if.
                            default:
                                errorMessage = "Unknown Network Error, Please Try Again Later.";
                                break;
                        }
                    } else {
                        errorMessage = "Device network error";
                    }
                    Toast.makeText(getBaseActivity(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }) {

                // Sends a fixed User-Agent as the request's only header.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headerss = new HashMap<String, String>();
                    headerss.put("User-Agent", "com.renribex.droid.renribex");
                    return headerss;
                }

            };

            // Queued under the tag that onDetach cancels.
            AppController.getInstance().addToRequestQueue(stringReq, "req_top_tweeters");
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A reply that lands after the screen has gone has no activity to show it on.
        AppController.getInstance().getRequestQueue().cancelAll("req_top_tweeters");
    }

    /**
     * The listener captures this row's username and reads getActivity at tap time, so each row
     * opens view 301 with its own name in passthrough.
     */
    private void onClick(TableRow row, final String username) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).passthrough = username;
                ((MainActivity) getActivity()).displayView(301);
            }
        });
    }

    /**
     * The session flag and stored users are cleared before the login screen starts. Finishing the
     * host afterward keeps back navigation from returning to it.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();
        Intent intent = new Intent(getBaseActivity(), LoginActivity.class);
        startActivity(intent);
        getBaseActivity().finish();
    }

    /**
     * Pauses the ad before the base pause, while onResume resumes it after the base resume; both
     * skip when no ad exists.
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

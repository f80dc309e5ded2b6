/*
 * Shows a table of top Twitch streamers loaded from the server, with an optional banner ad and a
 * search box. onCreateView reads the stored user record and session, logs out when the session is
 * not logged in, sets ad visibility from the stored "ads" flag, wires the search box and then
 * calls topStreamers, which queues one tagged GET request. The reply fills the table with up to 50
 * tappable rows. A search or a row tap writes a name into the host MainActivity's passthrough
 * field before asking it to show view 401. onDetach cancels the tagged request, and the ad is
 * paused and resumed along with the fragment.
 */
package com.renribex.droid.statistics.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TwitchFragment extends BaseFragment {
    private View rootView;
    private String TAG = TwitchFragment.class.getSimpleName();
    /**
     * Stays null when ads are off or the ad setup throws before assignment, which is why onPause
     * and onResume check it.
     */
    private AdView mAdView;
    private SessionManager session;
    /**
     * Stored user record: when "key" is "login", "value" holds email and token joined by "::";
     * otherwise "value" is sent as a guest id.
     */
    private HashMap<String, String> user;
    private SQLiteHandler db;
    private EditText search;
    public TwitchFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must finish its setup before the reply arrives, because the reply handler finds the table
     * through rootView and topStreamers builds its URL from user.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_twitch_home, container, false);
        db = new SQLiteHandler(getBaseActivity());
        user = db.getUserDetails();
        session = new SessionManager(getBaseActivity().getApplicationContext());

        // logoutUser clears the login flag and stored users, starts the login screen and finishes
        // the host activity.
        if (!session.isLoggedIn()) {
            logoutUser();
        }

        // Ads default to shown. A missing row or value throws and is caught, leaving them on, and
        // once the flag is read only the exact string "true" keeps them on.
        Boolean ads = true;
        try{
            HashMap<String, String> flags = this.db.getDetails("ads");
            ads = flags.get("value").equals("true");
        }catch(Exception e){
            e.printStackTrace();
            Log.e(TAG, e.toString());
        }
        // Any exception while setting up the ad is logged, and the rest of the screen is still
        // built.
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
            e.printStackTrace();
        }

        ((MainActivity) getActivity()).passthrough = null;

        search = (EditText) rootView.findViewById(R.id.search_box);
        // Only the key-down of Enter is handled. Other keys and the key-up return false so the
        // EditText still processes them, and Enter on an empty box is consumed without effect.
        search.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int key, KeyEvent keyEvent) {
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (key == KeyEvent.KEYCODE_ENTER)) {
                    if (!search.getText().toString().isEmpty() && search.getText() != null) {
                        // With text present, the keyboard is hidden and the text is stored as
                        // passthrough before displayView is called.
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        ((MainActivity) getActivity()).passthrough = search.getText().toString();
                        ((MainActivity) getActivity()).displayView(401);
                    }
                    return true;
                }
                return false;
            }
        });
        topStreamers();
        return rootView;
    }

    private void topStreamers() {
        StringBuilder url = new StringBuilder();
        url.append("?query=top");

        if (this.user.get("key").equals("login")) {
            // The value must hold both parts separated by "::", with the email first and the token
            // second.
            String[] login = this.user.get("value").split("::");
            url.append("&email=" + Uri.encode(login[0])).append("&token=" + Uri.encode(login[1]));
        } else {
            url.append("&guest=" + this.user.get("value"));
        }
        StringRequest stringReq = new StringRequest(Request.Method.GET, AppConfig.URL_TWITCH + url.toString(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Rows are appended after whatever children the table layout already holds.
                TableLayout table = (TableLayout) rootView.findViewById(R.id.users);
                // Density is kept as it is, so a padding of 15 is 22 px on a 1.5 device and
                // 30 px on a 2.0 device.
                final float scale = rootView.getContext().getResources().getDisplayMetrics().density;
                // Used with COMPLEX_UNIT_SP, so the text scales with the user's font setting as
                // well as density.
                Integer fontSize = 12;

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // The result array is looked up again on each use. A missing key or a
                    // non-object entry throws, which ends the load with the failure toast while
                    // keeping the rows already added.
                    for (int i = 0; i < jsonResponse.getJSONArray("result").length(); i++) {
                        final TableRow row = new TableRow(table.getContext());

                        // Each row first gets the odd border, and even indexes then replace it, so
                        // rows 0, 2 and 4 are even-styled. Lollipop and later use the Context
                        // drawable getter; older releases use the Resources one.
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
                        nick.setText(jsonResponse.getJSONArray("result").getJSONObject(i).getString("username"));
                        // The name column has no right padding, and the 175 max width with an end
                        // ellipsis keeps long names on one line.
                        nick.setPadding(((int) (15 * scale)), ((int) (10 * scale)), ((int) (0 * scale)), ((int) (10 * scale)));
                        nick.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                        nick.setTypeface(null, Typeface.BOLD);
                        nick.setSingleLine(true);
                        nick.setEllipsize(TextUtils.TruncateAt.END);
                        nick.setMaxWidth((int) (175 * scale));

                        // A parse failure only logs and leaves the default text color.
                        try {
                            nick.setTextColor(Color.parseColor("#ae2628"));
                        } catch (Exception e) {
                            Log.e("Twitch", "Colors are angry at me again :(");
                        }

                        TextView follow = new TextView(table.getContext());
                        // Followers and views arrive as strings and go through NumberFormat.comma
                        // for display.
                        follow.setText(NumberFormat.comma(jsonResponse.getJSONArray("result").getJSONObject(i).getString("followers")));
                        follow.setPadding(((int) (15 * scale)), ((int) (5 * scale)), ((int) (5 * scale)),  ((int) (5 * scale)));
                        follow.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                        TextView views = new TextView(table.getContext());
                        views.setText(NumberFormat.comma(jsonResponse.getJSONArray("result").getJSONObject(i).getString("views")));
                        views.setPadding(((int) (15 * scale)), ((int) (5 * scale)), ((int) (5 * scale)),  ((int) (5 * scale)));
                        views.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                        // The order of these calls fixes the column order: name, followers, views.
                        row.addView(nick);
                        row.addView(follow);
                        row.addView(views);
                        // The tap target is the same username shown in the name column.
                        onClick(row, jsonResponse.getJSONArray("result").getJSONObject(i).getString("username"));
                        table.addView(row);

                        // Setting i to the length makes the loop test fail after the increment, so
                        // at most 50 rows appear. A 120-entry result shows rows 0 to 49.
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
                // message. Any other status, for example 500, gives the generic message, which is
                // logged and shown.
                String errorMessage = null;
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        // Both 401 and 403 end the session after their own toast.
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
                        default:
                            errorMessage = "Unknown Network Error, Please Try Again Later.";
                            break;
                    }
                } else {
                    errorMessage = "Device network error";
                }
                Log.e("Twitch", "Account Error: " + errorMessage);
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
        AppController.getInstance().addToRequestQueue(stringReq, "req_top_streamers");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A reply that lands after the screen has gone has no activity to show it on.
        AppController.getInstance().getRequestQueue().cancelAll("req_top_streamers");
    }

    /**
     * The listener captures this row's username and reads getActivity at tap time, so each row
     * opens view 401 with its own name in passthrough.
     */
    private void onClick(TableRow row, final String username) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).passthrough = username;
                ((MainActivity) getActivity()).displayView(401);
            }
        });
    }

    /**
     * The login flag and stored users are cleared before the login screen starts. The host is then
     * finished, so going back does not return to it.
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
     * skip the ad when none was set up.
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

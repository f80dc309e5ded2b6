/*
 * Home screen that lists the top accounts from the remote statistics service and lets the user
 * search for one. onCreateView checks the session, shows or hides an ad banner based on a stored
 * "ads" flag, wires up the search box and starts the top-list request; the reply fills a table row
 * by row. Pressing Enter in the search box and tapping a row both hand a name to MainActivity
 * through its passthrough field and switch to view 501. Credential errors from the service log the
 * user out, and the request is tagged so onDetach can cancel it.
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

import com.android.volley.NetworkResponse;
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

public class InstagramFragment extends BaseFragment {

    private View rootView;
    private String TAG = "InstagramFragment";
    private EditText search;
    private SQLiteHandler db;
    private SessionManager session;
    /**
     * User row read once in onCreateView; its "key" says whether it holds login credentials or a
     * guest value, and topPosters builds its query from it.
     */
    private HashMap<String, String> user;
    private AdView mAdView;

    public InstagramFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_instagram_home, container, false);
        db = new SQLiteHandler(getBaseActivity()); //localize sqlite db
        user = db.getUserDetails(); //fetch user details
        session = new SessionManager(getBaseActivity()); //localize session manager
        // A logged-out session goes straight to the login screen, but the rest of this setup still
        // runs, because finish does not stop the current method.
        if(!session.isLoggedIn()){
            logoutUser();
        }
        // Ads default to shown: if the "ads" detail can't be read or has no value, the exception
        // is logged and ads stays true. Only a stored value other than "true" hides them.
        Boolean ads = true;

        try{
            HashMap<String, String> details = db.getDetails("ads");
            ads = details.get("value").equals("true");
        }catch(Exception e) {
            Log.e(TAG,e.toString());
        }
        try {
                LinearLayout adContainer = (LinearLayout) rootView.findViewById(R.id.ad);
                // mAdView is assigned only on this branch, so onPause and onResume skip the banner
                // when ads are hidden.
                if (ads) {
                    adContainer.setVisibility(View.VISIBLE);
                    //Regular Ad Banner
                    mAdView = rootView.findViewById(R.id.adView);
                    AdRequest adRequestBanner = new AdRequest.Builder().addTestDevice("17A0731153D3A56DBC11F77613F854D4").build();
                    mAdView.loadAd(adRequestBanner);
                }else{
                    adContainer.setVisibility(View.GONE);
                }
        }catch (Exception e){
            Log.e(TAG,e.toString());
        }

        ((MainActivity) getActivity()).passthrough = null;

        // Just before this, passthrough is cleared; the search box and the table rows are the two
        // places that set it again.
        search = (EditText) rootView.findViewById(R.id.search_box);
        search.setOnKeyListener(new View.OnKeyListener() {
            // Handles only the key-down of Enter; the up event and all other keys return false and
            // reach the EditText as usual. An empty box consumes the Enter and does nothing;
            // otherwise the keyboard is hidden and the text becomes the passthrough for view 501.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    if(!search.getText().toString().isEmpty() && search.getText() != null){
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        ((MainActivity) getActivity()).passthrough = search.getText().toString();
                        ((MainActivity) getActivity()).displayView(501);
                    }
                    return true;
                }
                return false;
            }
        });

        topPosters();

        return rootView;
    }

    private void topPosters() {
        try {
            StringBuilder url = new StringBuilder();
            url.append("?query=top");
            if (user.get("key").equals("login")) {
                String[] creds = user.get("value").split("::");
                url.append("&email=" + URLEncoder.encode(creds[0], "UTF-8"));
                url.append("&token=" + URLEncoder.encode(creds[1], "UTF-8"));
            } else {
                url.append("&guest=" + user.get("value"));
            }

            StringRequest request = new StringRequest(Request.Method.GET, AppConfig.URL_INSTAGRAM + url.toString(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            TableLayout table = (TableLayout) rootView.findViewById(R.id.users);
                            // Density is rounded to a whole number: 2.75 becomes 3 and 1.5
                            // becomes 2. Every padding and width below is a multiple of it, in
                            // pixels.
                            Integer scale = Math.round(rootView.getContext().getResources().getDisplayMetrics().density);
                            Integer size =12;
                            // Expects an object whose "result" array holds objects with username,
                            // followers and media. Any parse or view error stops the loop and
                            // shows a toast, and the rows already added stay in the table.
                            try {
                                JSONObject jsonObject = new JSONObject(response);

                                for(int i = 0; i<jsonObject.getJSONArray("result").length(); i++) {
                                    // Rows alternate backgrounds by index: rows 0, 2 and 4 get the
                                    // even border, rows 1, 3 and 5 the odd one. The odd drawable
                                    // is set first and then replaced on even rows.
                                    TableRow row = new TableRow(table.getContext());
                                    // Context.getDrawable exists only from API 21, so older
                                    // devices go through Resources.getDrawable.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                        row.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_odd));
                                        if(i%2 == 0)
                                            row.setBackground(rootView.getContext().getDrawable(R.drawable.table_border_even));
                                    }else{
                                        row.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_odd));
                                        if(i%2 == 0)
                                            row.setBackground(rootView.getContext().getResources().getDrawable(R.drawable.table_border_even));

                                    }

                                    TextView nick = new TextView(table.getContext());
                                    nick.setText(jsonObject.getJSONArray("result").getJSONObject(i).getString("username"));
                                    nick.setPadding(scale * 15, scale * 10, 0, scale * 10);
                                    nick.setTextSize(TypedValue.COMPLEX_UNIT_SP, size); // Need to be customizable
                                    nick.setTypeface(null, Typeface.BOLD);
                                    nick.setSingleLine(true); // prevent line breaks
                                    nick.setEllipsize(TextUtils.TruncateAt.END); // truncate if exceeded
                                    // Long usernames are cut at scale*175 pixels, for example 525
                                    // px at density 3.
                                    nick.setMaxWidth(scale*175);
                                    try {
                                        // A failed colour parse is only logged, and the name keeps
                                        // its default colour.
                                        nick.setTextColor(Color.parseColor("#ae2628"));
                                    } catch (Exception e) {
                                        Log.e("instagram", "Colors are angry at me again :(");
                                    }
                                    TextView followers = new TextView(table.getContext());
                                    // Counts arrive as strings and are shown through
                                    // NumberFormat.comma.
                                    followers.setText(NumberFormat.comma(jsonObject.getJSONArray("result").getJSONObject(i).getString("followers")));
                                    followers.setPadding(scale * 15, scale * 5, (scale * 5), scale * 5);
                                    followers.setTextSize(TypedValue.COMPLEX_UNIT_SP, size); // Need to be customizable

                                    TextView media = new TextView(table.getContext());
                                    media.setText(NumberFormat.comma(jsonObject.getJSONArray("result").getJSONObject(i).getString("media")));
                                    media.setPadding(scale * 15, scale * 5, (scale * 5), scale * 5);
                                    media.setTextSize(TypedValue.COMPLEX_UNIT_SP, size); // Need to be customizable

                                    row.addView(nick);
                                    row.addView(followers);
                                    row.addView(media);
                                    // Ties the row to its username, so a tap opens view 501 for
                                    // that account.
                                    onClick(row,jsonObject.getJSONArray("result").getJSONObject(i).getString("username"));
                                    table.addView(row);

                                    // Caps the table at 50 rows: after index 49 is added, i jumps
                                    // to the array length and the loop's i++ ends it.
                                    if (i==49)
                                        i = jsonObject.getJSONArray("result").length();
                                }

                            } catch (Exception e) {
                                Toast.makeText(getBaseActivity(), "Failed to load Top Users :(", Toast.LENGTH_LONG).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // networkResponse is null when no reply reached the device, as with a timeout
                    // or a missing connection.
                    NetworkResponse networkResponse = error.networkResponse;
                    String message = "Invalid Login";
                    // 401 and 403 both log the user out after their own toast. Any other status
                    // gives the generic message, and no response at all gives the device message.
                    if (networkResponse != null) {
                        switch (error.networkResponse.statusCode) {
                            case 401: //invalid login
                                Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                                logoutUser();
                                return;
                            case 403: //invalid login
                                Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                                logoutUser();
                                return;
                            default:
                                message = "Unknown Network Error, Please Try Again Later.";

                        }
                    } else {
                        message = "Device network error";
                    }
                    Log.e("instagram", "Account Error: " + message);
                    Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Requests from this fragment send this fixed User-Agent instead of the
                    // library's default.
                    params.put("User-Agent", "com.renribex.droid.renribex");
                    return params;
                }

            };

            AppController.getInstance().addToRequestQueue(request, "req_top_posters");
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // A reply that lands after the screen has gone has no activity to show it on.
        AppController.getInstance().getRequestQueue().cancelAll("req_top_posters");
    }

    /**
     * Named like a listener but only installs one: tapping the row stores the captured name as
     * passthrough and switches to view 501, the same as a search.
     */
    private void onClick(TableRow row,final String name) {
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((MainActivity) getActivity()).passthrough = name;
                ((MainActivity) getActivity()).displayView(501);

            }
        });
    }
    /**
     * Clears the session flag and the local user rows, then opens LoginActivity and finishes the
     * host activity, so Back does not return here.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();

        // Launching the login activity
        Intent intent = new Intent(getBaseActivity(), LoginActivity.class);
        startActivity(intent);
        getBaseActivity().finish();
    }

    @Override
    public void onPause() {
        // Pauses the banner while the fragment is off screen and resumes it on return; both calls
        // are skipped when no ad was loaded.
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

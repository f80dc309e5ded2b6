/*
 * Loads one user's statistics from a network's endpoint and draws them. onCreateView reads the
 * stored login row, then lookupUser queues a GET carrying either the guest id or the email and
 * token. processResponse fills the header, starts a favourite check and builds the table through
 * fillTable. Every request is tagged req_user_ plus the section, so leaving the screen cancels
 * lookup and favourite calls together. A 401 or 403 on any of them clears the stored login and
 * returns to LoginActivity.
 */
package com.renribex.droid.statistics.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.helper.BitMapper;
import com.renribex.droid.statistics.helper.Misc;
import com.renribex.droid.statistics.helper.NumberFormat;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's screen on one network, as UserTwitterFragment is for Twitter: the header with name,
 * picture and favourite heart, and the daily statistics table of the network's counts. Tapping the
 * table switches every row between totals and changes. The user is MainActivity.passthrough.
 */
public abstract class UserNetworkFragment extends BaseFragment {

    private static final String TAG = UserNetworkFragment.class.getSimpleName();
    /**
     * The network name is sent as the favourite section and forms part of the request tag.
     */
    private final String section;
    private final String url;
    /**
     * These are the JSON keys read from each statistics entry, in column order; each one also
     * becomes a column label.
     */
    private final String[] counts;
    private View rootView;
    private SQLiteHandler db;
    private SessionManager session;
    /**
     * This is the stored login row. Its key is guest for guests, and its value is either the guest
     * id or an email and token joined by '::'.
     */
    private HashMap<String, String> user;
    /**
     * False while totals show and true while changes show; it is reset each time the table is
     * rebuilt.
     */
    private boolean tableState;

    protected UserNetworkFragment(String section, String url, String... counts) {
        this.section = section;
        this.url = url;
        this.counts = counts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user, container, false);
        db = new SQLiteHandler(getBaseActivity());
        session = new SessionManager(getBaseActivity());
        user = db.getUserDetails();

        if (!session.isLoggedIn()) {
            logoutUser();
        }
        // The passthrough value is the username to look up.
        lookupUser(((MainActivity) getBaseActivity()).passthrough);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Replies that come after the screen is left are dropped.
        AppController.getInstance().getRequestQueue().cancelAll("req_user_" + section);
    }

    private void lookupUser(final String query) {
        StringBuilder params = new StringBuilder();
        params.append("?query=statistics");
        params.append("&username=" + Uri.encode(query));
        // A guest sends only its id. An account row's value is split on '::' into email and token,
        // and both are URL-encoded.
        if (user.get("key").equals("guest")) {
            params.append("&guest=" + user.get("value"));
        } else {
            String[] login = user.get("value").split("::");
            params.append("&email=" + Uri.encode(login[0]));
            params.append("&token=" + Uri.encode(login[1]));
        }

        StringRequest strReq = new StringRequest(Request.Method.GET, url + params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                processResponse(response);
            }
        }, new ErrorListener(query)) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", "com.renribex.droid.renribex");
                return headers;
            }
        };
        // This shares the req_user_ tag with favourite requests, so onDestroyView cancels both.
        AppController.getInstance().addToRequestQueue(strReq, "req_user_" + section);
    }

    /**
     * 401 and 403 log out. With a query, 404 (an unknown user) goes to the search screen with it.
     */
    private class ErrorListener implements Response.ErrorListener {
        private final String query;

        ErrorListener(String query) {
            this.query = query;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // With no HTTP response at all, such as no connection, only a toast is shown and the
            // session is kept.
            if (error.networkResponse == null) {
                Toast.makeText(getBaseActivity(), "Device network error", Toast.LENGTH_LONG).show();
                return;
            }
            switch (error.networkResponse.statusCode) {
                case 401:
                case 403:
                    Toast.makeText(getBaseActivity(), "Invalid Login", Toast.LENGTH_LONG).show();
                    logoutUser();
                    break;
                // A null query, which favourite requests pass, makes 404 fall through to the
                // generic toast.
                case 404:
                    if (query != null) {
                        ((MainActivity) getBaseActivity()).passthrough = query;
                        ((MainActivity) getBaseActivity()).displayView(411);
                        break;
                    }
                default:
                    Toast.makeText(getBaseActivity(), "Unknown Network Error, Please Try Again Later.", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void processResponse(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONObject status = jObj.getJSONObject("status");
            // The body carries its own status; anything but 200 shows the server's message and
            // leaves the screen unfilled.
            if (status.getInt("response") != 200) {
                Toast.makeText(getBaseActivity(), status.getString("message"), Toast.LENGTH_LONG).show();
                return;
            }
            JSONObject userData = jObj.getJSONObject("user");
            JSONObject design = userData.getJSONObject("design");

            // The click listener is set before the check request, so the heart responds even
            // before its state arrives.
            ImageView imageFavourite = (ImageView) rootView.findViewById(R.id.favourite_user);
            onFavouriteClick(imageFavourite, userData.getString("username"));
            favourite(imageFavourite, userData.getString("username"), "check");

            ((TextView) rootView.findViewById(R.id.username)).setText(userData.getString("full_name"));
            ImageButton image = (ImageButton) rootView.findViewById(R.id.user_profile_photo);
            // An empty picture or banner URL keeps the layout's default image.
            if (!design.getString("picture").isEmpty()) {
                new BitMapper(design.getString("picture"), image, null);
            }
            // The color from design is used for the profile band and, when there is no banner, for
            // the header background through Misc.colorDarker with factor 0.8.
            int color = Color.parseColor(design.getString("color"));
            ImageView imagebg = (ImageView) rootView.findViewById(R.id.user_profile_header);
            if (!design.getString("banner").isEmpty()) {
                new BitMapper(design.getString("banner"), null, imagebg);
            } else {
                imagebg.setBackgroundColor(Misc.colorDarker(color, 0.8f));
            }
            ((RelativeLayout) rootView.findViewById(R.id.profile_layout)).setBackgroundColor(color);

            fillTable(jObj.getJSONArray("statistics"));
        } catch (JSONException error) {
            Toast.makeText(getBaseActivity(), "JSON error: " + error.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One row a day, oldest first, for the newest 31 days; each count has a total cell and a
     * change cell (against the day before), of which one is shown, and so has the header.
     */
    private void fillTable(JSONArray statistics) throws JSONException {
        final TableLayout table = (TableLayout) rootView.findViewById(R.id.dataTable);
        // The table is cleared first, so a second response does not append its rows twice.
        table.removeAllViews();
        TableRow header = new TableRow(table.getContext());
        header.addView(cell(table, "Date"));
        for (String count : counts) {
            // Capitalises the key for the header: followers gives the labels Followers and +/-
            // Followers.
            String label = count.substring(0, 1).toUpperCase() + count.substring(1);
            pair(header, cell(table, label), cell(table, "+/- " + label));
        }
        table.addView(header);

        // Capped at 32 entries, with the newest at index 0, to make 31 rows, since each row needs
        // the entry after it. With 40 entries k runs from 30 down to 0; with one entry or none
        // only the header is drawn.
        int days = Math.min(statistics.length(), 32);
        for (int k = days - 2; k >= 0; k--) {
            JSONObject day = statistics.getJSONObject(k);
            JSONObject before = statistics.getJSONObject(k + 1);
            TableRow row = new TableRow(table.getContext());
            // Alternates by k, so the newest row, k 0, uses the even border.
            row.setBackground(getResources().getDrawable(k % 2 == 0 ? R.drawable.table_border_even : R.drawable.table_border_odd));
            row.addView(cell(table, day.getString("date")));
            for (String count : counts) {
                TextView total = cell(table, NumberFormat.comma(day.getString(count)));
                // The change is this day's count minus the older entry's count; for example, 1500
                // after 1200 gives 300, passed to NumberFormat.growth as text. The result is used
                // as prefix, magnitude and color, and -- is shown when the magnitude is zero.
                String[] parts = NumberFormat.growth(String.valueOf(Long.parseLong(day.getString(count)) - Long.parseLong(before.getString(count))));
                TextView change = cell(table, parts[0] + (Long.parseLong(parts[1]) != 0 ? NumberFormat.comma(parts[1]) : "--"));
                change.setTextColor(Color.parseColor(parts[2]));
                pair(row, total, change);
            }
            table.addView(row);
        }

        // Each build starts on totals, matching pair, which hides every change cell.
        tableState = false;
        table.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tableState = !tableState;
                for (int i = 0; i < table.getChildCount(); i++) {
                    TableRow row = (TableRow) table.getChildAt(i);
                    // Child 0 is the date and is never hidden. Totals sit at odd indices and
                    // changes at even ones. For YouTube's three counts, the first tap shows 2, 4
                    // and 6 and hides 1, 3 and 5; the header row follows the same layout.
                    for (int c = 1; c < row.getChildCount(); c++) {
                        row.getChildAt(c).setVisibility((c % 2 == 0) == tableState ? View.VISIBLE : View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Adds the total before the change so that totals land on odd indices, which the click handler
     * relies on.
     */
    private void pair(TableRow row, TextView total, TextView change) {
        change.setVisibility(View.GONE);
        row.addView(total);
        row.addView(change);
    }

    private TextView cell(TableLayout table, String text) {
        TextView cell = new TextView(table.getContext());
        // A width of 0 with weight 1 gives every column an equal share of the row.
        cell.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1f));
        cell.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        cell.setText(text);
        return cell;
    }

    private void onFavouriteClick(final ImageView imageFavourite, final String username) {
        imageFavourite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Guests cannot store favourites: the heart takes them to the login screen.
                if (user.get("key").equals("guest")) {
                    logoutUser();
                } else {
                    favourite(imageFavourite, username, "toggle");
                }
            }
        });
    }

    /**
     * Checks or toggles the favourite; the heart shows the server's answer.
     */
    private void favourite(final ImageView imageFavourite, final String username, String action) {
        // A check action asks for the current state, and any other action goes to the toggle
        // endpoint. Errors pass no query, so a 404 here shows the generic toast rather than
        // opening search.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                action.equals("check") ? AppConfig.URL_FAVOURITE_CHECK : AppConfig.URL_FAVOURITE_TOGGLE, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The heart shows the server's favorite flag after either call, not a local
                    // flip.
                    imageFavourite.setImageResource(new JSONObject(response).getBoolean("favorite")
                            ? R.drawable.ic_favorite_white_24dp : R.drawable.ic_favorite_border_white_24dp);
                } catch (JSONException e) {
                    // A malformed reply is only logged and leaves the heart as it was.
                    Log.e(TAG, e.toString());
                }
            }
        }, new ErrorListener(null)) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("username", username);
                params.put("section", section);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // The raw stored value becomes the Authorization header: the guest id, or the
                // email and token string.
                headers.put("Authorization", user.get("value"));
                headers.put("User-Agent", "com.renribex.droid.renribex");
                return headers;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, "req_user_" + section);
    }

    /**
     * Clears the session flag and all stored rows before going to login, and finishes the host
     * activity so that back cannot return to it.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();
        startActivity(new Intent(getBaseActivity(), LoginActivity.class));
        getBaseActivity().finish();
    }
}

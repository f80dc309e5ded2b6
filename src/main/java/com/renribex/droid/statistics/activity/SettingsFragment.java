/*
 * Shows and edits account settings for a logged-in user: it reads the stored login value (two
 * parts joined by "::") from the local SQLite store, asks the server for the account through
 * checkAccount, and fills the account tier, greeting and report switch from processResponse. The
 * ads switch, currency spinner and report switch each write back, locally through the db details
 * table, remotely through Volley requests, or both. A missing login, or a 401 or 403 from the
 * report or currency requests, goes through logoutUser, which clears local state and replaces the
 * activity with the login screen. The static BaseActivity.hasAnySubsciption flag, set from the
 * premium tiers, decides whether a tap on the ads switch is kept or opens the subscription dialog.
 */
package com.renribex.droid.statistics.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppConstatnt;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.app.AppSharedPrefs;
import com.renribex.droid.statistics.helper.Misc;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Log tag, taken from MainActivity's simple name rather than this class's.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private Button btnLogout,Upgrade;
    private Switch ads;
    private LinearLayout ad;
    private SQLiteHandler db;
    private SessionManager session;
    private Spinner currency;
    private TextView welcome,help, txtAccountType, txtDebug;
    private View rootView;
    private Switch reports;
    private ArrayAdapter<CharSequence> staticAdapter;
    private Boolean isAds = false;
    /**
     * Starts false because isAds is false; the spinner listener sets it true after its first call,
     * so only later selections reach the server.
     */
    private Boolean notifyChange = isAds;
    private WebView urlWebView;
    /**
     * Login parts for the report PUT's Authorization header, filled in onCreateView only when the
     * stored key is "login"; otherwise they keep their empty defaults.
     */
    private  String email= "",token="";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both must exist before the login check, since logoutUser uses session and db.
        db = new SQLiteHandler(getBaseActivity().getApplicationContext());
        session = new SessionManager(getBaseActivity().getApplicationContext());

        if (!session.isLoggedIn()) {
            logoutUser();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Without a login, onCreate has already logged out and opened the login screen, and there
        // is no user row to read.
        if (!session.isLoggedIn()) {
            return rootView;
        }
        HashMap<String, String> user = db.getUserDetails();
        HashMap<String, String> details   = new HashMap<String, String>();
        // The stored value holds two parts joined by "::", so "a::b" splits into ["a","b"]; the
        // first part is passed to checkAccount as its cache key.
        final String[] tocken           = user.get("value").split("::");
        help = (TextView) rootView.findViewById(R.id.help);
        reports = (Switch ) rootView.findViewById(R.id.reports);
        welcome = (TextView) rootView.findViewById(R.id.welcome);
        currency = (Spinner) rootView.findViewById(R.id.currency);
        txtAccountType = (TextView) rootView.findViewById(R.id.txtAccountType);
        ads = (Switch) rootView.findViewById(R.id.ads);
        ad = (LinearLayout) rootView.findViewById(R.id.ad);


        btnLogout = (Button) rootView.findViewById(R.id.btnLogout);

        btnLogout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logoutUser();
            }

        });

        // Asynchronous: the tier, greeting and report switch are filled later by processResponse,
        // after this view has already been returned.
        checkAccount(tocken[0]);


        Boolean adsEnabled = null;
        try {

            // A missing "ads" row leaves value null, so equals throws, the catch swallows it and
            // adsEnabled stays null.
            details = db.getDetails("ads");
            String adsResult = details.get("value");
            adsEnabled = adsResult.equals("true");

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            details = db.getUserDetails();
            String key = details.get("key");
            String value = details.get("value");

            // Rereads the user row; only a "login" key fills the email and token fields used by
            // the report PUT.
            if (key.equals("login")) {
                String[] tockenData = value.split("::");
                Log.e("!_@_@Email_Token",tockenData[0]);
                email = tockenData [0];
                token = tockenData[1];
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // A missing "ads" setting counts as disabled
        if (adsEnabled != null && adsEnabled) {

            ads.setChecked(true);
            ad.setVisibility(View.VISIBLE);
            try {

                // Failures while loading the ad are caught so the rest of the screen still sets
                // up.
                AdView adView = (AdView) rootView.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice(AppConstatnt.ADS_TESTING_DEVICE)
                        .build();

                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ads.setChecked(false);
            ad.setVisibility(View.GONE);
        }

        // Routes taps to onClick, which checks the subscription flag before keeping the new switch
        // state.
        ads.setOnClickListener(this);

        final Intent helpsAvtivity = new Intent(getBaseActivity(), HelpAvtivity.class);

        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getBaseActivity().startActivity(helpsAvtivity);
            }

        });

      reports.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The report switch toggles locally before this PUT. Its final state is then taken
                // from the "frequency" in the response, and a response without that field leaves
                // the toggled state as it is. A failed request toggles it back.
                StringRequest strReq = new StringRequest(StringRequest.Method.PUT, AppConfig.URL_EMAIL_REPORT, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        Log.e("!_@_@REPS  : >",response);
                        String frenquencyValue = null;

                        try {
                            JSONObject data  = new JSONObject(response);
                            if (data.has("frequency")) {

                                try {
                                    // getString turns a JSON null into the text "null", so
                                    // {"frequency": null} unchecks the switch while any other
                                    // string checks it.
                                    frenquencyValue =data.getString("frequency");
                                    if (frenquencyValue != null && !frenquencyValue.equalsIgnoreCase("null")) {
                                        Log.e("!_@@_BB: > ", "---not null--");
                                        reports.setChecked(true);
                                    }else {
                                        Log.e("!_@@_AA: > ", "---null 6--");
                                        reports.setChecked(false);
                                    }

                                    Log.e("!_@@_ValueFreq: > ", "---"+frenquencyValue);
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The server kept its setting, so the local toggle is undone.
                        reports.setChecked(!reports.isChecked());
                        String message = "Invalid Login";
                        error.printStackTrace();
                        if (error.networkResponse != null) {
                            // 401 and 403 both log out after their own toast. The toast after the
                            // switch runs for every other branch.
                            switch (error.networkResponse.statusCode) {
                                case 401:
                                    message = "Invalid Login";
                                    Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
                                    logoutUser();
                                    return;
                                case 403:
                                    message = "Invalid Login";
                                    Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
                                    logoutUser();
                                    return;
                                default:
                                    message = "Unknown Network Error, Please Try Again Later.";
                            }
                        } else {
                            message = "Device network error";
                        }
                        Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        // Built from the fields filled above, so it has the same "::" joined form
                        // the db stores.
                        params.put("Authorization", email + "::" + token);
                        params.put("User-Agent", "com.renribex.droid.renribex");
                        return params;
                    }

                };
                // There is no getParams override, so only the headers identify the user.
                AppController.getInstance().addToRequestQueue(strReq);

            }

        });




        // Populate currency spinner
        staticAdapter = ArrayAdapter.createFromResource(getContext(), R.array.currencies, R.layout.spinner_item);
        staticAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currency.setAdapter(staticAdapter);
        // A first run has no "currency" row, so "1" is stored and read back; parseInt then gives
        // 1, which Misc.ID2Currency turns into the name whose position the spinner selects.
        details = db.getDetails("currency");
        if( details.get("value") == null )
        {
            db.addDetails("currency", "1", "null");
            details = db.getDetails("currency");
        }
        // parseInt throws on a non-numeric stored value, and nothing here catches it.
        Integer currencyId = Integer.parseInt( details.get("value") );
        currency.setSelection(staticAdapter.getPosition(Misc.ID2Currency(currencyId)));
        currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call comes from the initial selection and is skipped
                if (notifyChange) {
                    String selected = (String) parent.getItemAtPosition(position);
                    // The server call runs asynchronously while the local row is written at once,
                    // so the local choice stands even if the request fails; a 401 or 403 there
                    // logs out.
                    changeCurrency(Misc.Currency2ID(selected));
                    db.changeDetails("currency", String.valueOf(Misc.Currency2ID(selected)), "null");
                    Toast.makeText(getContext(), "Currency changed to " + selected, Toast.LENGTH_LONG).show();

                    ((MainActivity)getActivity()).displayView(9001);
                }
                notifyChange = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        // Only defers to the superclass.
        super.onDetach();
    }

    /**
     * Fills the screen from the account JSON that checkAccount receives. A JSONException from a
     * required field, such as a missing tier object, jumps to the final catch, shows its text as a
     * toast and skips every later step; the report, currency and premium steps have their own
     * catches, so a failure in one does not stop the rest.
     */
    private void processResponse(String response) {


        try {
            JSONObject jObj  = new JSONObject(response);


            JSONObject premiumData = jObj.getJSONObject("premium");
            // Set true up front and cleared only when no tier is active. Tiers are checked bronze,
            // silver, gold, platinum, and the first active one wins; toString lets both a JSON
            // true and the string "true" match.
            BaseActivity.hasAnySubsciption = true;
            if (premiumData.getJSONObject("bronze").get("active").toString().equals("true"))
            {
                txtAccountType.setText("bronze");
            }
            else if (premiumData.getJSONObject("silver").get("active").toString().equals("true"))
            {
                txtAccountType.setText("silver");
            }

            else if (premiumData.getJSONObject("gold").get("active").toString().equals("true"))
            {
                txtAccountType.setText("gold");
            }

            else  if (premiumData.getJSONObject("platinum").get("active").toString().equals("true"))
            {
                txtAccountType.setText("platinum");
            }

            else  {
                txtAccountType.setText("free");
                BaseActivity.hasAnySubsciption = false;
            }
            // The full response, indented four spaces, is kept in a hidden view.
            txtDebug = (TextView) rootView.findViewById(R.id.debug);
            txtDebug.setText(jObj.toString(4));
            txtDebug.setVisibility(View.GONE);
            // Uses settings.display_name unless it is empty, then id.email; both paths require the
            // id and settings objects to exist.
            String name = jObj.getJSONObject("id").getJSONObject("settings").getString("display_name").isEmpty() ? jObj.getJSONObject("id").getString("email") : jObj.getJSONObject("id").getJSONObject("settings").getString("display_name");


            try {
                // Same "null" text rule as the report PUT: a JSON null reads as "null" and
                // unchecks, while a missing field throws into the catch and leaves the switch as
                // it was.
                String frenquencyValue =jObj.getJSONObject("id").getJSONObject("settings").getString("email_progress");

                if (frenquencyValue != null && !frenquencyValue.equalsIgnoreCase("null")) {
                    Log.e("!_@@_B: > ", "---not null--");
                    reports.setChecked(true);
                }else {
                    Log.e("!_@@_A: > ", "---null 6--");
                    reports.setChecked(false);
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

            try {
                // The rate is looked up in conversions.rates under the name Misc.ID2Currency
                // returns for the server's currency id; USD needs no lookup and stores 1.0. The
                // local "currency" row is not touched here.
                if (jObj.getJSONObject("id").getJSONObject("settings").has("currency")) {
                    String currency = Misc.ID2Currency(jObj.getJSONObject("id").getJSONObject("settings").getInt("currency"));
                    if (!currency.equals("USD")) {
                        db.changeDetails("currency_convert", jObj.getJSONObject("conversions").getJSONObject("rates").getString(currency), "null");
                    } else {
                        db.changeDetails("currency_convert", "1.0", "null");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            welcome.setText("Hello, " + name);





            try {
                // Stores the whole premium object as text under "premium".
                db.changeDetails("premium", jObj.getJSONObject("premium").toString(), "null");
            }catch (Exception e)
            {
                 e.printStackTrace();
            }


            TextView membership = (TextView) rootView.findViewById(R.id.membership_current);

            // The membership link becomes clickable only once a response has been parsed this far.
            membership.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openMemberShipPage();

                }

            });


        } catch (JSONException e) {
            Toast.makeText(rootView.getContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the upgrade page inside this screen rather than a browser. File URL access is turned
     * off on API 16 and up, where those settings first exist. The stored login value must have a
     * second "::" part, or indexing credentials[1] throws.
     */
    private void openMemberShipPage() {
        urlWebView  = (WebView) rootView.findViewById(R.id.upgrade_membership);
        // AppWebViewClients keeps every link inside the WebView and watches for the return URL.
        urlWebView.setWebViewClient(new AppWebViewClients());
        WebSettings webSettings = urlWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        HashMap<String, String> user = db .getUserDetails();

        final String[] credentials = user.get("value").split("::");

        // Both login parts go into the query string exactly as they are stored.
        final String url = "https://renribex.com/mobile-upgrade"+"?email="+credentials[0]+"&token="+credentials[1];
        urlWebView.loadUrl(url);
        urlWebView.setVisibility(View.VISIBLE);
        // The ad container and logout button are hidden while the page is open; AppWebViewClients
        // later hides only the WebView.
        ad.setVisibility(View.GONE);

        btnLogout.setVisibility(View.GONE);

    }

    /**
     * Posts the login parts, read from the db at send time by getParams, to URL_LOGIN with
     * cache_email as the _cache query parameter, and hands a successful body to processResponse.
     * Unlike the report and currency requests, an error here only shows a toast: 403 gives
     * "Invalid Login", any other status, 401 included, the unknown-error text, and no response at
     * all the device error.
     */
    private void checkAccount(final String cache_email) {
        // Tag used to cancel the request
        String tag_string_req = "req_account";
        StringRequest strReq = new StringRequest(StringRequest.Method.POST, AppConfig.URL_LOGIN+"?_cache="+cache_email, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.e("!_@_@_checkAccount", response);
                processResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Invalid Login";
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {

                        case 403:
                            message = "Invalid Login";
                            break;
                        default:
                            message = "Unknown Network Error, Please Try Again Later.";
                    }
                } else {
                    message = "Device network error";
                }
                Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                db = new SQLiteHandler(getBaseActivity());
                HashMap<String,String> user = db.getUserDetails();
                Map<String, String> params = new HashMap<>();
                String[] tocken = user.get("value").split("::");
                params.put("email", tocken[0]);
                params.put("token", tocken[1]);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "com.renribex.droid.renribex");
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Sends the chosen currency id to the server and ignores the response body. The tag carries
     * the id, so for id 3 it is "req_change_currency_3".
     */
    private void changeCurrency(final Integer cId){
        // Tag used to cancel the request
        String tag_string_req = "req_change_currency_"+cId;
        StringRequest strReq = new StringRequest(StringRequest.Method.POST, AppConfig.URL_SETTINGS_CURRENCY, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = "Invalid Login";
                if (error.networkResponse != null) {
                    switch (error.networkResponse.statusCode) {
                        case 401:
                            message = "Invalid Login";
                            Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
                            logoutUser();
                            return;
                        case 403:
                            message = "Invalid Login";
                            Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();
                            logoutUser();
                            return;
                        default:
                            message = "Unknown Network Error, Please Try Again Later.";
                    }
                } else {
                    message = "Device network error";
                }
                Toast.makeText(getBaseActivity(), message, Toast.LENGTH_LONG).show();

            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to url
                Map<String, String> params = new HashMap<>();
                params.put("currency", cId.toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // Runs on Volley's thread, often after the picker has replaced this screen, so the
                // user is read through the db this fragment already holds.
                HashMap<String,String> user = db.getUserDetails();
                Map<String, String> params = new HashMap<>();

                // The whole stored value, in the same "::" form the report PUT builds from its
                // fields.
                params.put("Authorization", user.get("value"));
                Log.i(TAG, String.valueOf(user.get("key")));
                params.put("User-Agent", "com.renribex.droid.renribex");

                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * The session flag and user rows are cleared first, then the subscription flag and, when
     * BaseActivity.storeOrCheckSharedPrefs is set, the shared prefs; the login screen is started
     * before this activity is finished.
     */
    private void logoutUser() {
        session.setLogin(false);
        db.deleteUsers();
        try {
            BaseActivity.hasAnySubsciption = false;
            if (BaseActivity.storeOrCheckSharedPrefs) {
                AppSharedPrefs.clearAppPrefs(getBaseActivity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Launching the login activity
        Intent intent = new Intent(getBaseActivity(), LoginActivity.class);
        startActivity(intent);
        getBaseActivity().finish();
    }

    /**
     * shouldOverrideUrlLoading always returns true, so no link is followed. A URL containing
     * AppConstatnt.MemberShip_Redirect_KeyWord hides the page and reruns checkAccount, so the tier
     * and switches refresh; any other link is ignored.
     */
    private class AppWebViewClients extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Log.e("!_@@_URL->", url);

            if (url.contains(AppConstatnt.MemberShip_Redirect_KeyWord)) {
                try {

                    urlWebView.setVisibility(View.GONE);

                    HashMap<String, String> userLogin = db.getUserDetails();
                    final String[] tocken = userLogin.get("value").split("::");
                    checkAccount(tocken[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }



    }

    @Override
    public void onClick(final View v) {

        // A Switch toggles itself before its click listener runs, so isChecked already holds the
        // new state here.
        if(v.getId() == R.id.ads){

            if(BaseActivity.hasAnySubsciption) {
                try {
                    if (ads.isChecked()) {
                        ads.setChecked(true);

                        // Checked: the choice is stored as "true" and an ad is requested into the
                        // container, which is now visible.
                        db.changeDetails("ads", "true", "null");
                        ad.setVisibility(View.VISIBLE);
                        try {

                            AdView adView = (AdView) rootView.findViewById(R.id.adView);
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice(AppConstatnt.ADS_TESTING_DEVICE)
                                    .build();

                            adView.loadAd(adRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            AdView adView = (AdView) rootView.findViewById(R.id.adView);
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice(AppConstatnt.ADS_TESTING_DEVICE)
                                    .build();

                            adView.loadAd(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Unchecked: the container is hidden, and "false" is stored.
                        ad.setVisibility(View.GONE);
                        ads.setChecked(false);

                        db.changeDetails("ads", "false", "null");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // Without a subscription the new state is not stored; the dialog's buttons flip
                // the switch back.
                showSubsciptionDialog();
            }
        }

    }


    /**
     * Shown when a user without any active tier taps the ads switch.
     */
    private void showSubsciptionDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Subscribers Only");
            builder.setMessage("This feature is for Subscription members only.");
            // Not cancellable, so the dialog closes only through one of the two buttons. Both
            // buttons put the switch back to the state it had before the tap.
            builder.setCancelable(false);
            builder.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                            // Only the switch is put back. The stored "ads" value is left
                            // unchanged.
                            ads.setChecked(!ads.isChecked());
                        }
                    });
            builder.setPositiveButton("View Subscriptions",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            ads.setChecked(!ads.isChecked());
                            // The upgrade page opens in this screen's WebView after the switch is
                            // reset.
                            openMemberShipPage();
                        }
                    });

            final AlertDialog alertDialog = builder.create();
            // getButton returns the buttons only once the dialog is shown, so the styling runs
            // from the show listener.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    try {

                        //Customizing positive and negative buttons
                        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        // Both buttons get the same colour, a bold face and a 15sp size.
                        negativeButton.setTextColor(Color.parseColor("#ae2628"));
                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setTextColor(Color.parseColor("#ae2628"));
                        negativeButton.setTypeface(null, Typeface.BOLD);
                        positiveButton.setTypeface(null, Typeface.BOLD);
                        negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);
                        positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,  15);


                    } catch (Exception e) {
                        Log.e(TAG, "Style error on dialog buttons");
                    }
                }
            });

            alertDialog.show();

        }catch (Exception e) {
            e.printStackTrace();
        }
    }


}

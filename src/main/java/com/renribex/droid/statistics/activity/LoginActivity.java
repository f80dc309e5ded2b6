/*
 * Signs the user in and hands off to MainActivity. onCreate first checks SessionManager; if a
 * session exists it opens MainActivity at once and wires no buttons. Otherwise login posts the
 * credentials and guest asks for an id. Both store the result through SQLiteHandler, mark the
 * session logged in and open MainActivity, finishing this screen. Both requests share
 * ErrorListener and one progress dialog, shown before queuing and hidden on the reply or the
 * error.
 */
package com.renribex.droid.statistics.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renribex.droid.statistics.R;
import com.renribex.droid.statistics.app.AppConfig;
import com.renribex.droid.statistics.app.AppController;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: logs in with email and password, or continues as a guest. A stored session goes
 * straight to MainActivity.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private Button btnLogin;
    private Button btnGuest;
    private Button btnLinkToReset;
    private EditText inputEmail;
    private EditText inputPassword;
    private ProgressDialog pDialog;
    private SessionManager session;
    private SQLiteHandler db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        inputEmail = (EditText) findViewById(R.id.email);
        inputPassword = (EditText) findViewById(R.id.password);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnGuest = (Button) findViewById(R.id.btnGuest);
        btnLinkToReset = (Button) findViewById(R.id.btnLinkToReset);

        // One dialog is reused by both requests; it is not cancelable, so the user cannot dismiss
        // it while a request is in flight.
        pDialog = new ProgressDialog(this);
        pDialog.setCancelable(false);

        // Both use the application context, so they do not hold on to this activity.
        db = new SQLiteHandler(getApplicationContext());
        session = new SessionManager(getApplicationContext());

        // User is already logged in. Take him to main activity
        if (session.isLoggedIn()) {
            // Returning here skips the button wiring, since openMain has already finished this
            // activity.
            openMain();
            return;
        }

        btnLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both fields are trimmed, so input of only spaces counts as empty and shows the
                // toast instead of sending a request.
                String email = inputEmail.getText().toString().trim();
                String password = inputPassword.getText().toString().trim();

                if (!email.isEmpty() && !password.isEmpty()) {
                    checkLogin(email, password);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Please enter the credentials!", Toast.LENGTH_LONG)
                            .show();
                }
            }
        });

        btnGuest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                registerGuest();
            }
        });

        btnLinkToReset.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The login screen is finished, so back from the reset screen does not return
                // here.
                startActivity(new Intent(getApplicationContext(), ResetActivity.class));
                finish();
            }
        });
    }

    /**
     * Posts email and password to the bridge. The token that comes back is stored with the email
     * as the login row.
     */
    private void checkLogin(final String email, final String password) {
        pDialog.setMessage("Logging in ...");
        showDialog();

        // The email is also appended to the URL as _cache; the credentials themselves go in the
        // form body built by getParams.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_LOGIN + "?_cache=" + email, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // The dialog is hidden before parsing, so a JSON error leaves it closed and shows
                // only the toast.
                hideDialog();
                try {
                    // A reply without a token string throws JSONException, so nothing is stored
                    // and the session stays logged out. UserNetworkFragment later reads this row
                    // back and splits its value on '::' into email and token.
                    db.addUser(email, new JSONObject(response).getString("token"));
                    session.setLogin(true);
                    openMain();
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new ErrorListener()) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("email", email);
                params.put("password", password);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "com.renribex.droid.renribex");
                return params;
            }
        };

        // The req_login tag lets the queue cancel this request by tag.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Asks for a new guest id and stores it as the guest row.
     */
    private void registerGuest() {
        pDialog.setMessage("Continuing as guest ...");
        showDialog();

        // No form body is sent, only the User-Agent header.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_GUEST_REGISTER, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                hideDialog();
                try {
                    // The id is stored as the guest row; UserNetworkFragment sends it as the guest
                    // parameter when the row's key is guest.
                    db.addGuest(new JSONObject(response).getString("id"));
                    session.setLogin(true);
                    openMain();
                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new ErrorListener()) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "com.renribex.droid.renribex");
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, "req_guest");
    }

    /**
     * Maps failures to toasts. A 401 or 403 becomes Invalid Login, any other status the generic
     * message, and no HTTP response at all, as with no connection or a timeout, Device network
     * error. It hides the dialog afterwards in every case.
     */
    private class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            String message;
            if (error.networkResponse != null) {
                switch (error.networkResponse.statusCode) {
                    case 401:
                    case 403:
                        message = "Invalid Login";
                        break;
                    default:
                        message = "Unknown Network Error, Please Try Again Later.";
                }
            } else {
                message = "Device network error";
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            hideDialog();
        }
    }

    /**
     * Finishing this screen means back from MainActivity leaves the app instead of returning to
     * login.
     */
    private void openMain() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }

    /**
     * The isShowing checks make repeated show or hide calls harmless.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}

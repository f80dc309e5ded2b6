/*
 * Screen that asks for an email address and posts it to the password-reset endpoint through
 * Volley. onCreate wires the views and sends a logged-in user straight to MainActivity. The reset
 * button calls resetPassword only for a non-empty trimmed email, and the other button opens
 * LoginActivity. resetPassword shows the progress dialog and queues a POST, and both callbacks
 * hide the dialog. On success it toasts and moves to LoginActivity; on failure it toasts and stays
 * on this screen so the user can retry.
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

public class ResetActivity extends BaseActivity {

    private static final String TAG = ResetActivity.class.getSimpleName();
    private Button btnReset;
    private Button btnLinkToLogin;
    private EditText inputEmail;
    private ProgressDialog pDialog;
    private SessionManager session;
    private SQLiteHandler db;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset);

        inputEmail = (EditText) findViewById(R.id.email);
        btnReset = (Button) findViewById(R.id.Reset);
        btnLinkToLogin = (Button) findViewById(R.id.Login);

        // Progress dialog
        pDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a request is pending; only
        // hideDialog closes it.
        pDialog.setCancelable(false);

        // SQLite database handler
        db = new SQLiteHandler(getApplicationContext());

        // Session manager
        session = new SessionManager(getApplicationContext());

        // Check if user is already logged in or not
        if (session.isLoggedIn()) {
            // User is already logged in. Take him to main activity
            Intent intent = new Intent(ResetActivity.this,
                    MainActivity.class);
            startActivity(intent);
            // finish removes this screen from the back stack, so Back from MainActivity does not
            // return to the reset form.
            finish();
        }

        // Reset button Click Event
        btnReset.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Trimming makes input of only spaces count as empty, so it gets the prompt
                // instead of sending a request.
                String email = inputEmail.getText().toString().trim();

                // Check for empty data in the form
                if (!email.isEmpty()) {
                    // reset password
                    resetPassword(email);
                } else {
                    // Prompt user to enter email
                    Toast.makeText(getApplicationContext(),
                            "Please enter your email!", Toast.LENGTH_LONG)
                            .show();
                }
            }

        });

        // Link to Login Screen
        btnLinkToLogin.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(),
                        LoginActivity.class);
                startActivity(i);
                // Finishing here means Back from the login screen leaves the app flow rather than
                // reopening this form.
                finish();
            }
        });

    }

    private void resetPassword(final String email) {
        pDialog.setMessage("Sending Password Reset...");
        // The dialog stays up until one of the two Volley callbacks calls hideDialog.
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_RESET, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The body is only logged, not parsed, so any successful HTTP response is treated
                // as the email having been sent.
                Log.d(TAG, "Login Response: " + response);
                hideDialog();

                Toast.makeText(getApplicationContext(),
                        "Password reset email sent.", Toast.LENGTH_LONG)
                        .show();

                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();

                return;

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message;
                // Volley leaves networkResponse null when no HTTP response arrived, such as no
                // connection or a timeout.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    // Each listed status and the default give the same text, so the user sees one
                    // message for any HTTP error status.
                    switch (statusCode) {

                        case 401:
                            message = "Unknown Network Error, Please Try Again Later.";
                            break;

                        case 403:
                            message = "Unknown Network Error, Please Try Again Later.";
                            break;

                        case 400:
                            message = "Unknown Network Error, Please Try Again Later.";
                            break;

                        default:
                            message = "Unknown Network Error, Please Try Again Later.";
                    }
                }else{
                    message = "Device network error";
                }

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to reset url
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams for a POST and form-encodes the map into the body, so the
                // email is sent under the key dashboard_email.
                params.put("dashboard_email", email);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_reset");
    }

    private void showDialog() {
        // The isShowing check keeps a repeated call from showing the dialog again.
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        // The guard lets both callbacks call this even if the dialog is already gone.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }
}

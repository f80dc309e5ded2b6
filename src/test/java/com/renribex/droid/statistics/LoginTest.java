/*
 * Covers LoginActivity and the session it leaves behind. The launcher shows the form, and a stored
 * session skips straight to MainActivity. A good login stores email and token through
 * SQLiteHandler and marks SessionManager logged in. Bad input is refused with a toast, and guest
 * mode opens the main screen with a Login button in the drawer.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.renribex.droid.statistics.activity.HomeFragment;
import com.renribex.droid.statistics.activity.LoginActivity;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    @Test
    public void launcherShowsLoginAndAStoredSessionGoesToHome() {
        LoginActivity first = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(texts(first).contains("Login"));
        assertTrue(first.findViewById(R.id.password).isShown());

        login(EMAIL, PASSWORD);
        // Once a session exists, a fresh LoginActivity finishes itself and starts MainActivity,
        // which opens on HomeFragment.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(again.isFinishing());
        MainActivity main = open(MainActivity.class, nextStarted());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof HomeFragment);
    }

    @Test
    public void loginStoresTheTokenAndOpensHome() {
        MainActivity main = login(EMAIL, PASSWORD);

        // The stored value is the email and token joined by ::, so splitting gives exactly two
        // parts.
        String[] stored = new SQLiteHandler(main).getUserDetails().get("value").split("::");
        assertEquals(EMAIL, stored[0]);
        assertEquals(2, stored.length);
        assertTrue(new SessionManager(main).isLoggedIn());
        // Favourites load after login, so settle runs before a row name is looked for.
        settle();
        assertTrue(texts(main).contains("Pixel Harbor"));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldIsRefused() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText email = login.findViewById(R.id.email);
        EditText password = login.findViewById(R.id.password);

        email.setText(EMAIL);
        login.findViewById(R.id.btnLogin).performClick();
        // With the password empty the click is refused with a toast at once, so no settle is
        // needed before the check.
        assertEquals("Please enter the credentials!", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // A wrong password needs settle for the reply, and it must start no activity and leave no
        // session.
        settle();
        assertEquals("Invalid Login", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    @Test
    public void aGuestGetsTheMainScreenAndTheDrawerButtonLogsIn() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Guest mode stores the key guest instead of credentials and leaves the session logged
        // out.
        login.findViewById(R.id.btnGuest).performClick();
        MainActivity main = open(MainActivity.class, nextStarted());
        assertEquals("guest", new SQLiteHandler(main).getUserDetails().get("key"));

        TextView button = main.findViewById(R.id.nav_settings_btn);
        // For a guest the settings button reads Login. It starts LoginActivity without creating a
        // session.
        assertEquals("Login", button.getText().toString());
        button.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(new SessionManager(main).isLoggedIn());
    }
}

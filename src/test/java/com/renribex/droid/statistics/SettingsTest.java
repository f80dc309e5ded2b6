/*
 * Tests SettingsFragment, opened through displayView(9001) after login. It covers the greeting and
 * account type, and logout clearing the stored user, the session and the last section. It also
 * covers the reports switch and currency picker round-tripping through the server, the
 * subscriber-only ads switch with its upgrade page, and the help link. Stored values are read back
 * through SQLiteHandler and AppSharedPrefs. Billing.pay changes the plan before settings is
 * reopened.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;

import com.renribex.droid.statistics.activity.HelpAvtivity;
import com.renribex.droid.statistics.activity.LoginActivity;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.activity.SettingsFragment;
import com.renribex.droid.statistics.app.AppSharedPrefs;
import com.renribex.droid.statistics.helper.SQLiteHandler;
import com.renribex.droid.statistics.helper.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Billing;

public class SettingsTest extends AppTestCase {

    MainActivity settings() {
        MainActivity main = login(EMAIL, PASSWORD);
        settle();
        main.displayView(9001);
        shown(main, SettingsFragment.class);
        settle();
        return main;
    }

    @Test
    public void settingsGreetTheUserAndLogoutClearsTheSession() {
        MainActivity main = settings();
        assertEquals("Hello, Demo User", text(main, R.id.welcome));
        assertEquals("free", text(main, R.id.txtAccountType));
        // A non-default last section is set first so the test can see logout reset it to all.
        AppSharedPrefs.setString(main, "lastSection", "twitch");

        main.findViewById(R.id.btnLogout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(new SessionManager(main).isLoggedIn());
        assertTrue(new SQLiteHandler(main).getUserDetails().isEmpty());
        assertEquals("all", AppSharedPrefs.getSelectedVal(main, "lastSection"));
    }

    @Test
    public void settingsOpenedAfterTheSessionEndedGoToTheLoginScreen() {
        MainActivity main = login(EMAIL, PASSWORD);
        settle();
        // The session is ended directly while MainActivity stays open. Settings itself must then
        // start LoginActivity and finish the activity.
        new SessionManager(main).setLogin(false);
        main.findViewById(R.id.nav_settings_btn).performClick();
        shown(main, SettingsFragment.class);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theReportsSwitchFollowsTheServer() {
        MainActivity main = settings();
        Switch reports = main.findViewById(R.id.reports);
        // The switch starts off and a click turns it on after settle. Reopening settings must show
        // the saved state, which comes from the server and not from the old widget.
        assertFalse(reports.isChecked());
        reports.performClick();
        settle();
        assertTrue(reports.isChecked());

        main.displayView(9001);
        settle();
        Switch reloaded = main.findViewById(R.id.reports);
        assertTrue(reloaded.isChecked());
        reloaded.performClick();
        settle();
        assertFalse(reloaded.isChecked());
    }

    @Test
    public void aPickedCurrencyIsStoredSentAndComesBack() {
        MainActivity main = settings();
        ((Spinner) main.findViewById(R.id.currency)).setSelection(2);
        // Selection 2 is EUR, stored as ID 3, the same numbering Misc uses, and a toast confirms
        // the change.
        settle();
        assertEquals("Currency changed to EUR", ShadowToast.getTextOfLatestToast());
        SQLiteHandler db = new SQLiteHandler(main);
        assertEquals("3", db.getDetails("currency").get("value"));
        // Once the server has the pick, opening settings reads it back and stores its rate. (The
        // picker's own reload can reach the server before its POST does.)
        main.displayView(9001);
        settle();
        // currency_convert then holds the rate read back for EUR, here 0.92, and the spinner shows
        // EUR again.
        assertEquals("0.92", db.getDetails("currency_convert").get("value"));
        assertEquals("EUR", ((Spinner) main.findViewById(R.id.currency)).getSelectedItem());
    }

    @Test
    public void adsAreForSubscribersOnly() {
        MainActivity main = settings();
        String stored = new SQLiteHandler(main).getDetails("ads").get("value");
        // On a free account the ads switch opens a dialog and leaves the stored ads value
        // unchanged.
        main.findViewById(R.id.ads).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Subscribers Only", shadowOf(dialog).getTitle().toString());
        assertEquals(stored, new SQLiteHandler(main).getDetails("ads").get("value"));
        // The positive button shows the upgrade WebView, loaded with the email and a token in its
        // query.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        WebView page = main.findViewById(R.id.upgrade_membership);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://renribex.com/mobile-upgrade?email=" + EMAIL + "&token="));

        // Once the plan is gold, reopened settings show it, and the switch then toggles both the
        // stored value and the ad view.
        Billing.pay(server, EMAIL, "gold");
        main.displayView(9001);
        settle();
        assertEquals("gold", text(main, R.id.txtAccountType));
        Switch ads = main.findViewById(R.id.ads);
        // The starting state is read instead of assumed, so the check holds either way: turning
        // the switch off hides the ad.
        boolean was = ads.isChecked();
        ads.performClick();
        assertEquals(String.valueOf(!was), new SQLiteHandler(main).getDetails("ads").get("value"));
        assertEquals(was ? View.GONE : View.VISIBLE, main.findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void helpOpensTheHelpScreen() {
        MainActivity main = settings();
        // Help starts HelpAvtivity, whose text must mention Favourites.
        main.findViewById(R.id.help).performClick();
        HelpAvtivity help = open(HelpAvtivity.class, nextStarted());
        assertTrue(text(help, R.id.help_text).contains("Favourites"));
    }
}

/*
 * Tests ResetActivity, reached through the login screen's reset link. A filled email is sent and
 * leads back to LoginActivity. A blank email is refused with a toast and no screen change.
 */
package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.renribex.droid.statistics.activity.LoginActivity;
import com.renribex.droid.statistics.activity.ResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ResetTest extends AppTestCase {

    @Test
    public void resetSendsTheEmailAndReturnsToLogin() {
        Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.btnLinkToReset).performClick();
        ResetActivity reset = open(ResetActivity.class, nextStarted());

        ((EditText) reset.findViewById(R.id.email)).setText(EMAIL);
        reset.findViewById(R.id.Reset).performClick();
        // settle lets the reply arrive before the toast and the return to login are checked.
        settle();
        assertEquals("Password reset email sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void anEmptyEmailIsNotSent() {
        ResetActivity reset = Robolectric.setupActivity(ResetActivity.class);
        ((EditText) reset.findViewById(R.id.email)).setText("  ");
        // Two spaces are refused just as an empty field would be.
        reset.findViewById(R.id.Reset).performClick();
        assertEquals("Please enter your email!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reset).getNextStartedActivity());
    }
}

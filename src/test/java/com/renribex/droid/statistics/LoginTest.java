package com.renribex.droid.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.renribex.droid.statistics.activity.HomeFragment;
import com.renribex.droid.statistics.activity.LoginActivity;
import com.renribex.droid.statistics.activity.MainActivity;
import com.renribex.droid.statistics.helper.SQLiteHandler;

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
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        assertTrue(again.isFinishing());
        MainActivity main = open(MainActivity.class, nextStarted());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof HomeFragment);
    }
}

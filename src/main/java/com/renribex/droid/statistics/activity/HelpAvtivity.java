/*
 * Shows the help layout under a toolbar titled Help, whose up arrow closes the screen.
 */
package com.renribex.droid.statistics.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.renribex.droid.statistics.R;

/**
 * Help screen: how to use the app.
 */
public class HelpAvtivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Help");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Finishing returns to whichever screen opened help, with no new screen started.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

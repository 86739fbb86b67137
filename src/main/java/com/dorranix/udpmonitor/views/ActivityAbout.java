/*
 * Shows the about screen and fills its version label with the app's name and MainApp.getVersion,
 * joined by one space.
 */
package com.dorranix.udpmonitor.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.dorranix.udpmonitor.MainApp;
import com.dorranix.udpmonitor.R;

public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        TextView lbl_version = findViewById(R.id.lbl_version);
        lbl_version.setText(getString(R.string.app_name) + " " + MainApp.getVersion(this));
    }

}

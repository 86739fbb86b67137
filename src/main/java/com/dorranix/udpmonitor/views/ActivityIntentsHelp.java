/*
 * Help screen that shows the intents help layout and makes the links in its intents_link text view
 * clickable.
 */
package com.dorranix.udpmonitor.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.dorranix.udpmonitor.R;

public class ActivityIntentsHelp extends AppCompatActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intents_help);

        TextView href = findViewById(R.id.intents_link);
        // Without LinkMovementMethod, links in the text are drawn but do nothing when tapped.
        href.setMovementMethod(LinkMovementMethod.getInstance());
    }

}

/*
 * Queues the alert passed in the "title" and "message" extras, then either closes at once when the
 * app already has running screens or starts the splash screen first. It sets no layout of its own.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alrotec.AppContext;

public class DummyActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Intent dummy = getIntent();
        String baseTitle = dummy.getStringExtra("title");
        String baseMessage = dummy.getStringExtra("message");
        // Before the app has a screen, the alert waits for the first one to start.
        AppContext.simpleAlertWithTitleAndMessageDelayed(
                baseTitle, baseMessage, AppContext.baseContext == null);

        // A live base context and at least one started screen mean the app is resuming, so it is
        // flagged as coming from background instead of restarting the splash.
        if (AppContext.baseContext != null && AppContext.getActivityCount() > 0) {
            Log.e("Alrotec Count", "Count " + AppContext.getActivityCount());
            AppContext.setCameFromBackground();
            finish();
        } else {
            Intent i = new Intent();
            i.setClass(this, DefaultImageView.class);

            startActivity(i);
            finish();
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}

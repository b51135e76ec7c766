/*
 * Shows AppContext.currentStatus under an indeterminate progress bar on a transparent layout and
 * stores itself in AppContext.statusActivity.
 */
package com.alrotec.activities;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;

public class CurrentStatusActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.transparent_activity);

		TextView loadingText = (TextView) findViewById(R.id.loadingText);
		// The status text is read once here; later changes to currentStatus do not update this
		// label.
		loadingText.setText(AppContext.currentStatus);
		

		AppContext.statusActivity = this;

		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setIndeterminate(true);
	}

}

/*
 * Composes a message to share to Facebook and/or Twitter, prefilled from the launching intent. A
 * counter shows how many of the 140 characters are left. The share button is enabled only while a
 * network is checked and the text is not empty. Checking a network that is not yet active opens
 * OauthActivity, names the network through its static field and unchecks the box. When the result
 * comes back, the box is checked again only if AppContext now reports that network as active.
 * Sharing goes through RewardrWebService: success closes the screen and failure shows a toast.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.RewardrWebService;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.widget.MonitoredEditText;

public class SharingView extends BaseActivity 
	implements WebServiceDelegate, TextWatcher, CompoundButton.OnCheckedChangeListener,
		MonitoredEditText.OnMonitorEventListener
{
	
	/** Maximum character count for a shared message. */
	private static final int MAX_CHARS = 140;
	/** Constant used for the Oauth Authorization processing. */
	private static final int REQ_AUTH = 100;

	private MonitoredEditText mShareText;
	private Button mShareButton;
	private TextView mLocationName;
	private TextView mCounter;
	private CheckBox mFacebookSelect;
	private CheckBox mTwitterSelect;
	private String mMessage;
	private String mImageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharing);
		setupCustomTitle();
		
		mShareText = (MonitoredEditText) this.findViewById(R.id.text_sharing);
		mShareText.setSingleLine(false);
		mShareText.setOnMonitorChangeListener(this);
		mShareText.addTextChangedListener(this);
		
		mLocationName = (TextView) this.findViewById(R.id.text_location);
		
		mCounter = (TextView) this.findViewById(R.id.text_counter);
		
		mFacebookSelect = (CheckBox) this.findViewById(R.id.checkbox_facebook);
		mFacebookSelect.setOnCheckedChangeListener(this);
		
		mTwitterSelect = (CheckBox) this.findViewById(R.id.checkbox_twitter);
		mTwitterSelect.setOnCheckedChangeListener(this);
		
		mShareButton = (Button) this.findViewById(R.id.button_share);
		// This has to run after the share button and both checkboxes are assigned, because it
		// reads all three. With no text yet, it leaves the button disabled.
		updateShareButton();
		
		// Prefill
		mMessage = this.getIntent().getStringExtra(Intent.EXTRA_TEXT);
		mImageUrl = this.getIntent().getStringExtra(Intent.EXTRA_STREAM);
		// The location name is shown unless the caller passes ShowLocation as false.
		boolean showLocation = this.getIntent().getBooleanExtra("ShowLocation", true);
		
		if(showLocation)
		{
			mLocationName.setText(AppContext.selectedMerchant.name);
		}
		else
		{
			mLocationName.setVisibility(View.GONE);
		}
		
		// setText fires afterTextChanged, which sets the counter and the button state for the
		// prefilled message.
		mShareText.setText(mMessage); 

		// Move the pointer to the end.
		if (mShareText.getText().length() > 0)
			mShareText.setSelection(mShareText.getText().length());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQ_AUTH)
		{
			// The network is taken from the static field set in authorizeShareNetwork, not from
			// the result. The result code is ignored, and only whether AppContext now reports the
			// network active decides the outcome.
			String service = OauthActivity.service;
			
			boolean active = AppContext.isServiceActive(service);
			
			if ("facebook".equals(service) && active)
			{
				// setChecked fires onCheckedChanged again. That call now passes the active check
				// and refreshes the share button.
				mFacebookSelect.setChecked(true);
			}
			else if ("twitter".equals(service) && active)
			{
				mTwitterSelect.setChecked(true);
			}
		}
	}
	
	public void onShareClick(View v)
	{
		RewardrWebService service = new RewardrWebService();
		service.delegate = this;
		service.shareOrder(mShareText.getText().toString(), mImageUrl, mFacebookSelect.isChecked(), mTwitterSelect.isChecked());
	}
	
	public void serviceSucceededWithObject(com.alrotec.api.WebService service, Object data)
	{
		this.finish();
	}
	
	public void serviceFailedWithObject(Object data)
	{
		Toast.makeText(this, "Unable to share.  Please try again later.",
				Toast.LENGTH_SHORT).show();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	public void afterTextChanged(Editable s)
	{
		// The counter is not clamped, so a 150-character message shows -10.
		mCounter.setText(String.valueOf(MAX_CHARS-s.length()));
		updateShareButton();
	}

	public void onEditBackPressed(TextView v)
	{
		finish();
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (buttonView.getId() == R.id.checkbox_facebook)
		{
			if (isChecked && !AppContext.isServiceActive("facebook"))
			{
				// The box is unchecked straight away, so it stays unchecked if authorization is
				// abandoned. The nested onCheckedChanged call for the uncheck does nothing except
				// refresh the button.
				authorizeShareNetwork("facebook");
				mFacebookSelect.setChecked(false);
			}
		}
		else if (buttonView.getId() == R.id.checkbox_twitter)
		{
			if (isChecked && !AppContext.isServiceActive("twitter"))
			{
				authorizeShareNetwork("twitter");
				mTwitterSelect.setChecked(false);
			}
		}
		
		updateShareButton();
	}
	
	private void setupCustomTitle()
	{
		this.setActionBarTitle("Sharing");
	}
	
	private void authorizeShareNetwork(String service)
	{
		Intent intent = new Intent(this, OauthActivity.class);
		// The static field must be set before the activity starts, because OauthActivity and
		// onActivityResult both read it.
		OauthActivity.service = service;
		startActivityForResult(intent, REQ_AUTH);
	}
	
	private void updateShareButton()
	{
		boolean socialEnabled = mFacebookSelect.isChecked() || mTwitterSelect.isChecked();
		
		if (socialEnabled && !TextUtils.isEmpty(mShareText.getText()))
			mShareButton.setEnabled(true);
		else
			mShareButton.setEnabled(false);
	}

}

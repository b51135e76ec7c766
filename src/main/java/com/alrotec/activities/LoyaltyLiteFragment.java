/*
 * Shows the session's loyalty number in an editable field and saves edits through updateUser under
 * the key "loyalty_number". The shared webService is created with the fragment and gets this
 * fragment as delegate in onStart, so a save reports back here. Success shows a confirmation
 * alert, and failure shows nothing.
 */
package com.alrotec.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;

import java.util.HashMap;

public class LoyaltyLiteFragment extends BaseFragment implements WebServiceDelegate {

	private TextView loyaltyNumberField;
	private Button button;
	private WebService webService = new WebService();
	
	public LoyaltyLiteFragment(){
		super();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.loyalty_lite_fragment, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		webService.delegate = this;
		
		loyaltyNumberField = (TextView) getView().findViewById(R.id.loyalty_lite_field);
		// The field shows whatever the session holds when the fragment starts, so edits that were
		// not saved are overwritten on each onStart.
		loyaltyNumberField.setText(AppContext.getSession().loyaltyNumber);
		button = (Button) getView().findViewById(R.id.updateLoyaltyNumberButton);
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				saveLoyaltyNumber();
			}
		});
	}
	
	private void saveLoyaltyNumber(){
		String loyaltyNumber = loyaltyNumberField.getText().toString();
		// Only the loyalty number is sent; the map holds that single entry.
		HashMap<String, Object> dictionary = new HashMap<String, Object>();
		dictionary.put("loyalty_number",loyaltyNumber);

		AppContext.setCurrentStatus("Saving loyalty number.");
		webService.updateUser(dictionary);
	}

	@Override
	public void serviceSucceededWithObject(WebService service, Object object) {
		AppContext.simpleAlertWithTitleAndMessage("Success!", "Your loyalty number has been saved.");
	}

	@Override
	public void serviceFailedWithObject(Object object) {

	}
}

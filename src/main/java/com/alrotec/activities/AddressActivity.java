/*
 * Provides the form for entering a new delivery address and saving it to the server. The user
 * types into seven text fields, then taps the save button or presses Enter in the last field;
 * either way sendCreateRequest copies every field into a SiDeliveryLocation and passes it to
 * WebService. When the server answers with a saved location, that location is added to AppContext,
 * made the selected one, and the screen closes. The Back key is blocked while AppContext has no
 * selected delivery location. The activity registers with AppContext in onCreate and unregisters
 * in onDestroy.
 */
package com.alrotec.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.SiDeliveryLocation;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddressActivity extends BaseActivity {

    private EditText       address1;
    private EditText      address2;
    private EditText      city;
    private EditText      zip;
    private EditText      state;
    private EditText      phoneNo;
    private EditText      instructions;
    /**
     * Holds the fields in form order so that one loop can attach the shared key listener to each
     * of them.
     */
    ArrayList<EditText>     fields = new ArrayList<EditText>();

    private View           saveButton;
    
    WebService service;

    /**
     * Returning true consumes Back while no delivery location is selected, so the user cannot
     * leave without one. Every other key, and Back once a location exists, goes to the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && AppContext.getSelectedDeliveryLocation() == null) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setupTitleView() {
        setActionBarTitle("Delivery Address");
    }

    /**
     * Every field shares this listener, but only an Enter key-down in the instructions field
     * starts a save. It always returns false, so the field still handles the key itself.
     */
    protected OnKeyListener onEnterFocusDown = new OnKeyListener() {
        public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
            final int action = event.getAction();
            if (action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (v == instructions) {
                        sendCreateRequest();
                    }
                }
            }
            return false;
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        service = new WebService();
        
        AppContext.track("CREATE_SCREEN");
        this.setContentView(R.layout.add_address);
        setupTitleView();
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.YUM_BACKGROUND_COLOR)));

        address1 = (EditText) this.findViewById(R.id.address1);
        address1.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(address1);

        address2 = (EditText) this.findViewById(R.id.address2);
        address2.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(address2);

        city = (EditText) this.findViewById(R.id.city);
        city.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(city);

        zip = (EditText) this.findViewById(R.id.zip);
        zip.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(zip);

        state = (EditText) this.findViewById(R.id.state);
        state.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(state);

        phoneNo = (EditText) this.findViewById(R.id.phoneNo);
        phoneNo.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        fields.add(phoneNo);

        instructions = (EditText) this.findViewById(R.id.instructions);
        // Instructions is the last field, so its keyboard action is GO instead of NEXT.
        instructions.setImeOptions(EditorInfo.IME_ACTION_GO);
        fields.add(instructions);
        
        // This must run after all seven fields are in the list; a field added later would get no
        // Enter handling.
        for (final EditText field : fields) {
            field.setOnKeyListener(onEnterFocusDown);
        }
        
        AppContext.activityStarted(this);
        saveButton = findViewById(R.id.saveAddressButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
                sendCreateRequest();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppContext.activityStopped(this);
    }

    /**
     * Field text is copied as typed, with no trimming or checks, so an empty field gives an empty
     * string. Each call builds a new location object.
     */
    private void sendCreateRequest() {
        SiDeliveryLocation location = new SiDeliveryLocation();

        location.address1 = address1.getText().toString();
        location.address2 = address2.getText().toString();
        location.city = city.getText().toString();
        location.state = state.getText().toString();
        location.zip = zip.getText().toString();
        location.phoneNo = phoneNo.getText().toString();
        location.instructions = instructions.getText().toString();
        
        service.activityContext = this;
        service.saveDeliveryLocation(location);
        service.delegate = new WebServiceDelegate() {
            
            public void serviceSucceededWithObject(WebService service, Object object) {
                // The selected location is the one rebuilt from the server reply, not the local
                // object. Selecting it also lifts the Back-key block in onKeyDown.
                SiDeliveryLocation savedLocation = SiDeliveryLocation.fromJSONObject((JSONObject)object);
                AppContext.addDeliveryLocation(savedLocation);
                AppContext.setSelectedDeliveryLocation(savedLocation);
                finish();
            }
            
            public void serviceFailedWithObject(Object object) {
            }
        };
    }
}

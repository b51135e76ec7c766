/*
 * Preference screen built from the settings XML. Each time it starts, it shows the stored card's
 * last four digits and attaches intents that open the card screen and the profile editor.
 */
package com.alrotec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.alrotec.AppContext;
import com.alrotec.R;

public class SettingsFragment extends PreferenceFragment {

    private LandingPageActivity context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }

    /**
     * This runs in onStart rather than onCreate, so the card summary is rebuilt whenever the
     * fragment becomes visible again, for example after returning from CreditCard.
     */
    public void onStart() {
        super.onStart();
        // The cast requires the host activity to be a LandingPageActivity, and any other host
        // throws ClassCastException.
        context = (LandingPageActivity) getActivity();

        // The first twelve digits are masked. The middle gap is a non-breaking space, so the
        // summary cannot wrap at that point.
        String ccFormatString = "•••• ••••\u00A0•••• %s";
        String ccRepresentation = String.format(ccFormatString,
                AppContext.getSession().lastFour);

        Preference ccPusher = findPreference("cc");
        ccPusher.setSummary(ccRepresentation);

        // Attach the intent for the credit card activity.
        Intent i = new Intent();
        i.setClass(context, CreditCard.class);
        ccPusher.setIntent(i);

        // Attach the intent for profile updates.
        Preference profilePusher = findPreference("profile");

        i = new Intent();
        i.setClass(context, CreateAccount.class);
        i.putExtra("actuallyDoingUpdate", true);

        profilePusher.setIntent(i);
    }
}

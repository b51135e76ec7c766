/*
 * Saves a card from settings, picking its expiry on ExpirationActivity. It checks that the server
 * stores the last four digits and that the settings entry masks all but those digits. It also
 * checks that the checkout's payment screen shows the saved card and lets the user add another
 * one.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;

import com.alrotec.activities.ChangeCheckoutPayment;
import com.alrotec.activities.CreditCard;
import com.alrotec.activities.ExpirationActivity;
import com.alrotec.activities.LandingPageActivity;
import com.alrotec.models.SiPaymentType;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SaveCardTest extends AccountSteps {

	@Test
	public void cardSavedFromSettingsShowsItsLastFour() throws Exception {
		LandingPageActivity landing = startAsGuest();
		signIn(landing, "demo@example.com", "demo1234");
		clickSetting(landing, "cc");
		CreditCard card = next(CreditCard.class);
		type(card, R.id.ccNum, "4111111111111111");
		pressEnter(card.findViewById(R.id.ccNum));
		ExpirationActivity expiration = next(ExpirationActivity.class);
		// Index 11 of the first list gives month 12; index 3 of the second list gives the year
		// three after the current one, written as two digits.
		shadowOf((ListView) expiration.findViewById(R.id.passw_1)).performItemClick(11);
		shadowOf((ListView) expiration.findViewById(R.id.passw_2)).performItemClick(3);
		click(expiration.findViewById(R.id.btn_mix));
		// The expiration screen's result is handed back to the card screen by hand, because
		// Robolectric does not deliver activity results on its own.
		shadowOf(card).receiveResult(expiration.getIntent(), shadowOf(expiration).getResultCode(), shadowOf(expiration).getResultIntent());
		// The two-digit year is the current year minus 2000, plus the 3 chosen above.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2000 + 3);
		assertEquals("12", text(card, R.id.month));
		assertEquals(year, text(card, R.id.year));

		type(card, R.id.cvv, "123");
		type(card, R.id.zip, "80202");
		click(card.findViewById(R.id.updateCard));
		waitFor(card::isFinishing);
		// A successful save finishes the card screen and leaves this alert.
		assertEquals("Credit Card: Update Succeeded", alert());
		assertEquals("1111", server.user("demo@example.com").getString("last_four"));
		openDrawer(landing);
		click(landing.findViewById(R.id.settingsButton));
		PreferenceFragment settings = (PreferenceFragment) landing.getFragmentManager().findFragmentById(R.id.fragment_container);
		// The mask uses a no-break space before its third group.
		assertEquals("•••• ••••\u00A0•••• 1111", settings.findPreference("cc").getSummary().toString());

		// The payment screen, as the checkout opens it for a store that takes cards.
		ArrayList<SiPaymentType> types = new ArrayList<SiPaymentType>();
		types.add(new SiPaymentType("", "", "Credit Card", SiPaymentType.CREDIT_CARD_PAYMENT_TYPE));
		// The screen is built directly, with credit card as its only accepted type.
		Intent intent = new Intent(landing, ChangeCheckoutPayment.class).putExtra(ChangeCheckoutPayment.PAYMENT_TYPE_KEY, 2000)
				.putParcelableArrayListExtra(ChangeCheckoutPayment.ACCEPTED_PAYMENT_TYPES_KEY, types);
		ChangeCheckoutPayment payment = Robolectric.buildActivity(ChangeCheckoutPayment.class, intent).setup().get();
		assertEquals(View.VISIBLE, payment.findViewById(R.id.creditCardRow).getVisibility());
		assertEquals("Card ending in 1111", text(payment, R.id.creditCardText));
		// Add card opens the card screen again.
		click(payment.findViewById(R.id.addCardRow));
		next(CreditCard.class);
	}
}

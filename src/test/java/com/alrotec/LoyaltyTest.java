/*
 * Signs in the seeded user, whose card is linked, and checks the Loyalty screen:
 * PayWithPointsFragment with the points and cash balances, then the card side after
 * payWithCardButton. The card's code image is decoded with ZXing's QRCodeReader and must read back
 * the card number. The history then has a single row.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotec.activities.LandingPageActivity;
import com.alrotec.activities.PayWithPointsFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;

public class LoyaltyTest extends LoyaltySteps {
	@Test
	public void loyaltyShowsBalanceHistoryAndCard() throws Exception {
		LandingPageActivity landing = start();
		signIn(landing, "demo@example.com", "demo1234");
		assertTrue(openLoyalty(landing) instanceof PayWithPointsFragment);
		assertEquals(View.VISIBLE, landing.findViewById(R.id.loyaltyBalance).getVisibility());
		assertEquals("250", text(landing, R.id.pointsBalance));
		// The cash line shows 250 points as $25.00.
		assertEquals("$25.00", text(landing, R.id.cashBalance));
		assertEquals("250 Snarfs Rewards", text(landing, R.id.shorePointsLabel));

		click(landing.findViewById(R.id.payWithCardButton));
		// The card turns over to its code side.
		waitFor(() -> landing.findViewById(R.id.hasLoyalty).getVisibility() == View.VISIBLE);
		assertEquals("7001000100", text(landing, R.id.barcodeNumber));
		// The ImageView's drawable must be a BitmapDrawable. Its pixels are copied into an array
		// of width times height, one row after another with a stride of width.
		Bitmap qr = ((BitmapDrawable) ((ImageView) landing.findViewById(R.id.barcode)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// RGBLuminanceSource turns the ARGB ints into luminance, and HybridBinarizer turns that
		// into black and white. decode throws if it finds no QR code, so a blank image fails the
		// test.
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
		assertEquals("7001000100", new QRCodeReader().decode(image).getText());

		click(landing.findViewById(R.id.historyButton));
		ViewGroup history = landing.findViewById(R.id.historyTable);
		// The history holds only the linking entry, worth +250.
		assertEquals(1, history.getChildCount());
		assertEquals("Card 7001000100 linked", ((TextView) history.getChildAt(0).findViewById(R.id.description)).getText().toString());
		assertEquals("+250", ((TextView) history.getChildAt(0).findViewById(R.id.points)).getText().toString());
	}
}

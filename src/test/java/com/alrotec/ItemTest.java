/*
 * Opens the Turkey Sandwich from its menu group into MerchantModifyItemView, whose price button
 * both shows the running price and adds the item to AppContext.currentCart. The first test goes
 * through a refused required group, a size change, a bread choice, a doubled extra and a nested
 * cheese choice in ChildModifiersView, each of which moves the price, and then checks the cart
 * entry. The second test opens the same cheese choices from the review list of both item screens.
 */
package com.alrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alrotec.activities.ChildModifiersView;
import com.alrotec.activities.MerchantModifyItemView;
import com.alrotec.activities.ModifyItemView;
import com.alrotec.models.OrderedItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ItemTest extends AppRunner {
	@Test
	public void customiseAnItemAndAddIt() {
		OrderSteps.tap(OrderSteps.toMenuGroup("Sandwiches"), "Turkey Sandwich");
		MerchantModifyItemView item = next(MerchantModifyItemView.class);
		TextView price = item.findViewById(R.id.priceButton);
		assertEquals("$5.50", price.getText().toString());

		// No bread chosen: the required group is refused and nothing goes in the cart.
		click(price);
		// The refusal is the latest alert dialog; it is dismissed so that the cart check and later
		// dialogs start from a clean state.
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sorry, item not complete.", shadowOf(refused).getTitle().toString());
		assertTrue(shadowOf(refused).getMessage().toString().contains("Bread"));
		refused.dismiss();
		assertTrue(AppContext.currentCart.isEmpty());

		Spinner size = item.findViewById(R.id.sizeSpinner);
		// Choosing the second size moves the price from $5.50 to $8.95; the price label updates
		// later, so the test waits on it.
		size.setSelection(1);
		waitFor(() -> "$8.95".equals(price.getText().toString()));
		OrderSteps.tap(item, "Wheat");
		click(OrderSteps.row(item, "Bacon").findViewById(R.id.addButtonImage));
		// Two taps on the same add image raise Bacon's quantity to 2x rather than toggling it off.
		click(OrderSteps.row(item, "Bacon").findViewById(R.id.addButtonImage));
		assertEquals("2x", ((TextView) OrderSteps.row(item, "Bacon").findViewById(R.id.quantity)).getText().toString());

		// The cheese row does not toggle in place but opens a separate ChildModifiersView; Done
		// finishes that screen, and back returns to the item.
		OrderSteps.tap(item, " Cheese");
		ChildModifiersView cheese = next(ChildModifiersView.class);
		OrderSteps.tap(cheese, "Swiss");
		OrderSteps.tap(cheese, "Done");
		assertTrue(cheese.isFinishing());
		back(item);
		// Worked price: $8.95 for the chosen size, plus $3.75 from the bread, the two bacons and
		// Swiss, gives $12.70.
		assertEquals("$12.70", price.getText().toString());
		OrderSteps.<EditText>field(item, R.id.notes).setText("No tomato");

		// With every required group filled, the same click adds the item and finishes the screen.
		click(price);
		assertTrue(item.isFinishing());
		assertEquals(1, AppContext.currentCart.size());
		OrderedItem added = AppContext.currentCart.get(0);
		assertEquals("Whole", added.getSizePrice().sizeName);
		assertEquals("No tomato", added.note);
		// priceAsString(false) gives the price without the dollar sign, "12.70" where the button
		// shows "$12.70".
		assertEquals("12.70", added.priceAsString(false));
	}

	@Test
	public void inReviewACheeseRowOpensTheCheeseChoices() {
		OrderSteps.tap(OrderSteps.toMenuGroup("Sandwiches"), "Turkey Sandwich");
		MerchantModifyItemView item = next(MerchantModifyItemView.class);
		OrderSteps.tap(item, " Cheese");
		ChildModifiersView cheese = next(ChildModifiersView.class);
		OrderSteps.tap(cheese, "Swiss");
		OrderSteps.tap(cheese, "Done");
		back(item);

		// Review lists Bread (none chosen yet), then the current selections with the cheese.
		click(item.findViewById(R.id.toggleButton));
		// In the review, a chosen child reads "group - choice", and tapping it opens that group's
		// choices titled with the group name.
		OrderSteps.tap(item, "Cheese - Swiss");
		assertEquals("Cheese", next(ChildModifiersView.class).getTitleText());

		// The same on the item screen the menu's rows open.
		ModifyItemView edit = Robolectric.buildActivity(ModifyItemView.class).setup().get();
		click(edit.findViewById(R.id.toggleButton));
		OrderSteps.tap(edit, "Cheese - Swiss");
		assertEquals("Cheese", next(ChildModifiersView.class).getTitleText());
	}
}

/*
 * Shows the child modifiers of one parent modifier of the current item as a single-section list.
 * It reuses ModifyItemView but replaces the add-to-cart button with a Done button that just closes
 * the screen. The parent name, group name and group id come from intent extras. Taps on
 * single-choice modifiers toggle them directly on AppContext.currentItem.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.models.SiModifierItem;

import java.util.ArrayList;

public class ChildModifiersView extends ModifyItemView {

	String parentName;
	String groupName;
	String modifierGroupId;
	
	@Override
	protected void setupHeaderView(ExpandableListView listview) {
	}
	
	@Override
	protected void setupBottomButton() {
		// Done only finishes the screen, since taps already changed AppContext.currentItem
		// directly.
		addToCartButton = getLayoutInflater().inflate(R.layout.done_button, null);
		
		addToCartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mainpanel.addView(addToCartButton);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras are read before the inherited onCreate, so the title and adapter find them
		// set if it builds the list.
		parentName = getIntent().getStringExtra("PARENT_NAME");
		groupName = getIntent().getStringExtra("GROUP_NAME");
		modifierGroupId = getIntent().getStringExtra("MODIFIER_GROUP_ID");

		super.onCreate(savedInstanceState);
	}

	@Override
	public String getTitleText() {
		return groupName;
	}

	@Override
	protected void bindListViewToAdapter(Activity ctx, ListView listview) {
		expandableAdapter = new ChildModifierListAdapter((ModifyItemView)ctx, (ExpandableListView)listview);
	    ((ExpandableListView)listview).setOnChildClickListener(this);
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		SiModifierItem modifierItem = expandableAdapter.modifierItemForSectionAndRow(groupPosition, childPosition);
		
		// Only items whose own maximum or group maximum is below 2 toggle on tap. Example: at
		// maximum 1, one tap adds the item and the next removes it once it can no longer
		// increment.
		if (modifierItem.getMaximum() < 2 || modifierItem.groupMaxAllowed() < 2) 
		{
			if (AppContext.currentItem.canIncrementModifierItem(modifierItem)) {
				AppContext.currentItem.incrementModifierItem(modifierItem);
			} else {
				AppContext.currentItem.decrementModifierItem(modifierItem);
			}
		
			expandableAdapter.notifyDataSetChanged();
		}
		
		return true;
	}

	/**
	 * Always one section, labelled with the parent name, listing the current item's modifiers
	 * under that parent.
	 */
	public class ChildModifierListAdapter extends ModifierItemListAdapter {
		public ChildModifierListAdapter(ModifyItemView activity, ExpandableListView listview) {
			super(activity, listview);
		}
		
		@Override
		protected String getLabelText(SiModifierItem modifierItem) {
			// The empty-string concatenation turns a null child name into the text "null" rather
			// than failing.
			return "" + modifierItem.childModifierName;
		}

		@Override
		protected CellRendererView getCellRendererView() {
			return new CellRendererView();
		}
		
		@Override
		protected String getLabelNameForSection(int section) {
			return parentName;
		}
		
		@Override
		public int getGroupCount() {
			return 1;
		}
		
		@Override
		protected ArrayList<SiModifierItem> itemsForSection(int section) {
			return AppContext.currentItem.getModifierItemsWithParentNamed(parentName);
		}
	}
}

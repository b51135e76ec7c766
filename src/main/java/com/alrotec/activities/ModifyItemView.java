/*
 * Shows the item held in AppContext.currentItem so the user can configure it and then add it to
 * the cart, update it there, or remove it. The screen has a header with a photo, description, size
 * spinner and a customize/review toggle, an expandable list of modifier groups, a notes footer and
 * bottom buttons. Row buttons change the shared currentItem directly. Every row is then redrawn
 * through the cells list, and each redraw calls priceUpdated. The advanced flag switches the
 * adapter between showing every allowed group and a review view. The review view lists only the
 * groups that fail validation, followed by a "Current Selections" section.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiAllowedModifierGroup;
import com.alrotec.models.SiModifierGroup;
import com.alrotec.models.SiModifierItem;
import com.alrotec.models.SiModifierSizeMap;
import com.alrotec.models.SiPhoto;
import com.alrotec.models.SiSizePrice;
import com.alrotec.widget.WebImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class ModifyItemView extends SiBaseActivityListView implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    /**
     * Spinner positions match indices in currentItem.item.sizePrices one to one, because getSizes
     * builds the adapter in that order; the selection listener and addToCart both index sizePrices
     * by the spinner position.
     */
    Spinner sizeSpinner;

    /**
     * Holds either the update/delete bar or the add-to-cart button, chosen once in
     * setupBottomButton by whether the item was already in the cart.
     */
    View addToCartButton;
    TextView priceText;
    EditText notes;
    /**
     * Collects every CellRendererView that getChildView creates. Recycled rows are not added
     * again, so the list grows only when a new view is made. It is walked after any size or
     * quantity change so that every row redraws; entries are cast to CellRendererView.
     */
    public ArrayList cells = new ArrayList();
    /**
     * Panel holding the cash and points buttons; it starts hidden and onClick shows or hides it.
     */
    private View paywithPointsButtons;
    private Button priceButton;
    private Button pointsButton;

    /**
     * When true, every allowed modifier group is listed with its controls. When false, the adapter
     * lists only groups failing validation, then a final "Current Selections" section.
     * getGroupCount, itemsForSection and getLabelNameForSection all branch on it.
     */
    protected boolean advanced = false;
    private View toggleButton;
    private TextView toggleButtonText;
    private View iconCheck;
    private View iconEdit;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before createList so that the list and adapter built there start in customize mode,
        // which matches the "Review Item" label that setupHeaderView shows.
        advanced = true;

        setContentView(createList(this));

        setupTitleView();

        AppContext.track("VIEW_ITEM_DETAIL");

        // Runs after setContentView because priceText and the points buttons are only created
        // during createList.
        priceUpdated();

        // An item with nothing to configure is added to the cart as soon as the screen opens,
        // unless it is already in the cart. addToCart reads the spinner and notes built above and
        // then finishes the activity, so the toast is shown as the screen closes.
        if (AppContext.currentItem.item.hasNoConfigurationOptions() && !AppContext.currentItemIsInCart()) {
            addToCart(false);
            Toast.makeText(this, AppContext.currentItem.item.itemName + " added to cart", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the price and rows when the user comes back, for example from
        // ChildModifiersView, which can change currentItem's modifiers.
        priceUpdated();
        expandableAdapter.notifyDataSetChanged();
    }

    protected ModifierItemListAdapter expandableAdapter;

    @Override
    protected void bindListViewToAdapter(Activity activity, ListView listview) {
        // The adapter constructor attaches itself to the list and expands every group. Its rows
        // call back into this activity through _context.
        expandableAdapter = new ModifierItemListAdapter((ModifyItemView) activity, (ExpandableListView) listview);
        ((ExpandableListView) listview).setOnChildClickListener(this);
    }

    @Override
    public ListView getListView(Activity activity) {
        final ExpandableListView listview = new ExpandableListView(activity);

        // use the YUM background for now
        listview.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));

        // keep every group expanded
        listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Returning true consumes the click, so the list's default expand/collapse toggle
            // never runs.
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                Log.d("Alrotec MenuList", "On Group Click");
                listview.expandGroup(groupPosition);
                return true;
            }
        });
        // Re-expands any group that collapses anyway, so every group stays open.
        listview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            public void onGroupCollapse(int groupPosition) {
                Log.d("Alrotec MenuList", "On Group Collapse");
                listview.expandGroup(groupPosition);
            }
        });

        setupHeaderView(listview);

        listview.setDivider(null);
        advanced = true;
        return listview;
    }

    /**
     * Builds the header and footer and fills the fields that other methods use later:
     * toggleButton, its icons, sizeSpinner and notes. It must run before priceUpdated or addToCart
     * are called, since both read these views.
     */
    protected void setupHeaderView(final ExpandableListView listview) {
        View header = getLayoutInflater().inflate(R.layout.order_detail_headerx, null);

        WebImageView menuItemImageView = (WebImageView) header.findViewById(R.id.menuItemImageView);
        SiPhoto photo = null;
        // largePhoto is only asked for when the photo list is non-empty. With no photo, the image
        // view is removed from the layout.
        if (AppContext.currentItem.item.photos != null && AppContext.currentItem.item.photos.size() > 0) {
            photo = AppContext.currentItem.item.largePhoto();
        }
        if (photo != null) {
            menuItemImageView.setPlaceholderImage(R.drawable.menu_item_placeholder_large);
            menuItemImageView.setImageUrl(photo.url);
            menuItemImageView.setVisibility(View.VISIBLE);
        } else {
            menuItemImageView.setVisibility(View.GONE);
        }

        TextView description = (TextView) header.findViewById(R.id.description);
        description.setText(AppContext.currentItem.item.description);

        listview.addHeaderView(header);

        View footer = getLayoutInflater().inflate(R.layout.order_detail_footer, null);
        listview.addFooterView(footer);

        toggleButton = header.findViewById(R.id.toggleButton);
        toggleButtonText = (TextView) toggleButton.findViewById(R.id.toggleButtonText);
        iconEdit = header.findViewById(R.id.iconEdit);
        iconCheck = header.findViewById(R.id.iconCheck);

        toggleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Flipping the mode changes what getGroupCount returns, so the filtered lists are
                // rebuilt and the list is notified below.
                advanced = !advanced;

                if (advanced) {
                    AppContext.track("BUTTON_CUSTOMIZE");

                    toggleButtonText.setText("Review Item");
                    iconCheck.setVisibility(View.VISIBLE);
                    iconEdit.setVisibility(View.GONE);
                } else {
                    AppContext.track("BUTTON_REVIEW");

                    toggleButtonText.setText("Customize this item");
                    iconCheck.setVisibility(View.GONE);
                    iconEdit.setVisibility(View.VISIBLE);
                }

                // Recomputes which groups currently fail validation from the live item state and
                // re-expands every group under the new group count.
                expandableAdapter.setupFilteredList();
                expandableAdapter.notifyDataSetChanged();

            }
        });

        setupSizeSpinner(header);

        notes = (EditText) footer.findViewById(R.id.notes);

        notes.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // When an item from the cart is being edited, its saved note is restored into the footer.
        if (AppContext.currentItem.note != null) notes.setText(AppContext.currentItem.note);

        // The initial label and icons match advanced being true when the screen first opens.
        toggleButtonText.setText("Review Item");
        iconCheck.setVisibility(View.VISIBLE);
        iconEdit.setVisibility(View.GONE);
    }

    private void setupSizeSpinner(View header) {
        sizeSpinner = (Spinner) header.findViewById(R.id.sizeSpinner);
        String[] sizes = getSizes();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sizeSpinner.setAdapter(adapter);
        sizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Applies the chosen size to the current item, then redraws every row, because
                // modifier prices are looked up per size id in CellRendererView.reDisplay.
                SiSizePrice sizePrice = AppContext.currentItem.item.sizePrices.get(sizeSpinner.getSelectedItemPosition());
                AppContext.currentItem.setSizePrice(sizePrice);

                priceUpdated();
                for (Object object : cells) {
                    ModifierItemListAdapter.CellRendererView cell = (ModifierItemListAdapter.CellRendererView) object;
                    cell.reDisplay();
                }

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Restores the item's current size. Android normally reports an initial selection once the
        // spinner is laid out, and that writes the same size back through the listener.
        sizeSpinner.setSelection(getCurrentSizePosition());
        // With one size, the wrapper is hidden but the spinner still holds position 0, which
        // addToCart reads.
        if (sizes.length == 1) header.findViewById(R.id.sizeSpinnerWrapper).setVisibility(View.GONE);
    }

    private int getCurrentSizePosition() {
        // indexOf returns -1 when the item's size price is not in the list; that case falls back
        // to position 0, the first size.
        int i = AppContext.currentItem.item.sizePrices.indexOf(AppContext.currentItem.getSizePrice());
        if (i < 0) i = 0;
        return i;
    }

    /**
     * Builds the spinner labels in sizePrices order, and a null size name becomes "Default". For
     * example, sizes named Small and null give ["Small", "Default"]; an empty list gives an empty
     * array.
     */
    private String[] getSizes() {
        String[] sizes = new String[AppContext.currentItem.item.sizePrices.size()];

        int i = 0;
        for (SiSizePrice sizePrice : AppContext.currentItem.item.sizePrices) {
            String name = sizePrice.sizeName;
            if (name == null) name = "Default";

            sizes[i++] = name;
        }

        return sizes;
    }

    /**
     * Adds the hidden pay-with-points panel and then the bottom button to mainpanel. Both buttons
     * in the panel call addToCart directly, with usePoints false or true.
     */
    public View createList(Activity activity) {
        View v = super.createList(activity);

        paywithPointsButtons = getLayoutInflater().inflate(R.layout.pay_with_points_buttons_modify_item, null);
        priceButton = (Button) paywithPointsButtons.findViewById(R.id.priceButton);
        priceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart(false);
            }
        });
        pointsButton = (Button) paywithPointsButtons.findViewById(R.id.pointsButton);
        pointsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart(true);
            }
        });
        paywithPointsButtons.setVisibility(View.GONE);
        mainpanel.addView(paywithPointsButtons);

        setupBottomButton();
        return v;
    }

    /**
     * Chosen once when the screen is created. An item already in the cart gets delete and update
     * controls; otherwise it gets a single add-to-cart button that also shows the price.
     */
    protected void setupBottomButton() {
        if (AppContext.currentItemIsInCart()) {
            addToCartButton = getLayoutInflater().inflate(R.layout.update_or_delete_from_cart_button, null);
            priceText = (TextView) addToCartButton.findViewById(R.id.priceBox);
            View delete = addToCartButton.findViewById(R.id.delete);
            View update = addToCartButton.findViewById(R.id.update);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete removes the item from the cart and closes the screen without running
                    // any validation.
                    AppContext.removeCurrentItem();
                    finish();
                }
            });
            // Update goes through the same validation in onClick as a first-time add.
            update.setOnClickListener(this);
        } else {
            addToCartButton = getLayoutInflater().inflate(R.layout.add_to_cart_button, null);
            priceText = (TextView) addToCartButton.findViewById(R.id.priceBox);
            addToCartButton.setOnClickListener(this);
        }
        mainpanel.addView(addToCartButton);
    }

    /**
     * Handles the add or update button. It validates every allowed modifier group and shows all
     * failures in one alert. When points can be used, the first tap reveals the cash/points choice
     * and a second tap hides it. Otherwise it adds the item straight away.
     */
    public void onClick(View v) {
        ArrayList<String> errorMessages = new ArrayList<String>();
        for (SiAllowedModifierGroup allowedModifierGroup : AppContext.currentItem.item.allowedModifierGroups) {
            String errorMessage = AppContext.currentItem.validationErrorMessageForAllowedModifierGroup(allowedModifierGroup);
            if (errorMessage != null) errorMessages.add(errorMessage);
        }

        if (errorMessages.size() > 0) {
            // Joins the messages, each followed by a blank line. For example, errors "A" and "B"
            // give "A\n\nB\n\n".
            String listString = "";
            for (String s : errorMessages) {
                listString += s + "\n\n";
            }

            AppContext.track("ITEM_ERROR");
            AppContext.simpleAlertWithTitleAndMessage("Sorry, item not complete.", listString, this);
        } else if (shouldOfferPayWithPoints()) {
            if (paywithPointsButtons.getVisibility() == View.GONE) {
                paywithPointsButtons.setVisibility(View.VISIBLE);
            } else {
                paywithPointsButtons.setVisibility(View.GONE);
            }
        } else {
            addToCart(false);
        }
    }

    /**
     * Reads the spinner again so the saved size is the one shown on screen, and saves the note
     * text. Then it hands the item to the cart with the chosen payment mode and closes the screen.
     * sizeSpinner and notes must already exist.
     */
    private void addToCart(boolean usePoints) {
        SiSizePrice sizePrice = AppContext.currentItem.item.sizePrices.get(sizeSpinner.getSelectedItemPosition());
        AppContext.currentItem.setSizePrice(sizePrice);

        AppContext.currentItem.note = notes.getText().toString();

        AppContext.track("ADD_ITEM");
        AppContext.addCurrentItemToCart(usePoints);

        this.finish();
    }

    /**
     * Called by every row's reDisplay and on resume, so it can run many times per change.
     * priceText is null-checked, but priceButton and the add-on views are only touched when points
     * are offered.
     */
    public void priceUpdated() {
        if (priceText != null) priceText.setText("$" + AppContext.currentItem.priceAsString(false));
        if (shouldOfferPayWithPoints()) {
            // Two-decimal dollar format; for example, a total of 4.5 shows as "$4.50".
            priceButton.setText(String.format("$%1.2f", AppContext.currentItem.totalPrice(false)));
            pointsButton.setText(AppContext.currentItem.pointsWords());
            TextView addOn = (TextView) findViewById(R.id.addOnAmount);
            if (addOn != null) {
                // Switches the item to points mode only long enough to price what is still owed in
                // cash, then restores the saved flag so the item's real payment mode is unchanged.
                boolean saved = AppContext.currentItem.getUsingPoints();
                AppContext.currentItem.setUsingPoints(true);
                addOn.setText(String.format("+ $%1.2f (Add-on)", AppContext.currentItem.totalPrice(false)));
                AppContext.currentItem.setUsingPoints(saved);
            }

            // The add-on row is shown only when the item has add-ons. Unlike addOnAmount, this
            // view is used without a null check.
            View addOnView = findViewById(R.id.addOns);
            if (AppContext.currentItem.hasAddons()) {
                addOnView.setVisibility(View.VISIBLE);
            } else {
                addOnView.setVisibility(View.GONE);
            }
        }
    }

    public String getTitleText() {
        return AppContext.currentItem.item.itemName;
    }

    /**
     * True only when pay-with-points is supported, a brand loyalty session exists, the selected
     * size costs more than zero points and the balance covers it. For example, an item costing 150
     * points with a balance of 120 gives false; with a balance of 150 it gives true. The size
     * comes from currentItem.sizePrice, so changing size can change the answer.
     */
    private boolean shouldOfferPayWithPoints() {
        boolean ret = false;
        int itemPoints = AppContext.currentItem.sizePrice.getPoints();
        if (AppContext.supportsPayWithPoints() && AppContext.getSession().brandLoyalty != null) {
            if (itemPoints > 0 && AppContext.getSession().brandLoyalty.getLoyaltyPoints() >= itemPoints) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Supplies the modifier sections in either mode. In advanced mode, section i is
     * allowedModifierGroups[i]. In review mode, sections 0 to n-1 are the n invalid groups and
     * section n is "Current Selections".
     */
    public class ModifierItemListAdapter extends BaseExpandableListAdapter {

        private ModifyItemView _context;
        /**
         * Items with quantity above zero in groups that pass validation; it backs the "Current
         * Selections" section.
         */
        protected ArrayList<SiModifierItem> filteredList = new ArrayList<SiModifierItem>();

        /**
         * Ids of groups failing validation, kept in allowedModifierGroups order; review-mode
         * section indices below its size map into it.
         */
        protected ArrayList<String> invalidModifierGroups = new ArrayList<String>();
        /**
         * Every ordered modifier item of each invalid group, whatever its quantity, keyed by group
         * id.
         */
        protected Hashtable<String, ArrayList<SiModifierItem>> invalidModifierItems = new Hashtable<String, ArrayList<SiModifierItem>>();
        protected HashMap<String, ArrayList<SiModifierItem>> parentToChildModifiers = new HashMap<String, ArrayList<SiModifierItem>>();
        private ExpandableListView expandableListView;

        public ModifierItemListAdapter() {
        }

        /**
         * setAdapter comes before setupFilteredList because that method expands groups on the
         * list.
         */
        public ModifierItemListAdapter(ModifyItemView activity, final ExpandableListView listview) {
            this._context = activity;
            this.expandableListView = listview;
            listview.setAdapter(this);
            listview.setGroupIndicator(null);
            setupFilteredList();

            for (int i = 0; i < getGroupCount(); i++) {
                listview.expandGroup(i);
            }
        }

        /**
         * Rebuilds the review-mode lists from currentItem. It runs only at construction and on
         * each mode toggle, so quantity changes made from the rows do not move items between
         * sections until the next toggle.
         */
        private void setupFilteredList() {
            filteredList = new ArrayList<SiModifierItem>();

            invalidModifierGroups = new ArrayList<String>();
            invalidModifierItems = new Hashtable<String, ArrayList<SiModifierItem>>();
            parentToChildModifiers = new HashMap<String, ArrayList<SiModifierItem>>();

            //filter list
            OrderedItem orderedItem = AppContext.currentItem;

            for (SiAllowedModifierGroup group : AppContext.currentItem.item.allowedModifierGroups) {
                String errorMessage = orderedItem.validationErrorMessageForAllowedModifierGroup(group);
                if (errorMessage != null) {
                    invalidModifierGroups.add(group.modifierGroupId);
                }
            }

            // For example, an item with quantity 2 in a valid group joins filteredList, an item
            // with quantity 0 in a valid group is dropped, and an item of any quantity in an
            // invalid group is filed under that group's id.
            for (SiModifierItem modifierItem : orderedItem.modifierItems) {
                if (modifierItem.getQuantity() > 0 && !invalidModifierGroups.contains(modifierItem.modifierGroupId)) {
                    filteredList.add(modifierItem);
                } else {
                    if (invalidModifierGroups.contains(modifierItem.modifierGroupId)) {
                        ArrayList<SiModifierItem> items = invalidModifierItems.get(modifierItem.modifierGroupId);
                        if (items == null) {
                            items = new ArrayList<SiModifierItem>();
                            invalidModifierItems.put(modifierItem.modifierGroupId, items);
                        }
                        items.add(modifierItem);
                    }
                }
            }

            for (int i = 0; i < getGroupCount(); i++) {
                expandableListView.expandGroup(i);
            }
        }

        /**
         * In review mode with two invalid groups, sections 0 and 1 return those groups' items and
         * section 2 returns filteredList. In advanced mode, the group's items are returned. If the
         * first item has a parent, the list is cut to the first item for each parentModifierName,
         * so each parent appears as one row. Only the first item is checked.
         */
        protected ArrayList<SiModifierItem> itemsForSection(int section) {
            ArrayList<SiModifierItem> items;

            if (!advanced) {
                if (section == invalidModifierGroups.size()) {
                    items = filteredList;
                } else {
                    items = invalidModifierItems.get(invalidModifierGroups.get(section));
                }
            } else {
                SiModifierGroup modifierGroup = modifierGroupForSection(section);
                items = modifierGroup.modifierItems;

                if (items.size() > 0) {
                    SiModifierItem firstItem = items.get(0);
                    if (firstItem.hasAParentModifierItem) {
                        ArrayList<SiModifierItem> trimedItems = new ArrayList<SiModifierItem>();
                        ArrayList<String> names = new ArrayList<String>();

                        for (SiModifierItem modifierItem : items) {
                            String name = modifierItem.parentModifierName;
                            if (!names.contains(name)) {
                                trimedItems.add(modifierItem);
                                names.add(name);
                            }
                        }

                        items = trimedItems;
                    }
                }
            }

            return items;
        }

        protected SiModifierGroup modifierGroupForSection(int section) {
            SiAllowedModifierGroup allowedModifierGroup = allowedModifierGroupForSection(section);

            return allowedModifierGroup.getModifierGroup();
        }

        /**
         * Turns a row into the entry in currentItem.modifierItems with the same group and item
         * ids. That entry is the object whose quantity the rows read and change. It returns null
         * when no entry matches.
         */
        protected SiModifierItem modifierItemForSectionAndRow(int section, int row) {
            ArrayList<SiModifierItem> items = itemsForSection(section);

            SiModifierItem modifierItem = items.get(row);

            for (SiModifierItem item : AppContext.currentItem.modifierItems) {
                if (item.modifierGroupId.equals(modifierItem.modifierGroupId) && item.modifierItemId.equals(modifierItem.modifierItemId)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Parent rows list the chosen children after the parent name. For "Sauce" with Ranch at 1
         * and BBQ at 2, the text builds as "Sauce -", then " Ranch,", then " BBQ (2),", and the
         * trailing comma is dropped, giving "Sauce - Ranch, BBQ (2)". With nothing chosen, the row
         * shows a space followed by the parent name.
         */
        protected String getLabelText(SiModifierItem modifierItem) {
            String labelText;
            if (modifierItem.hasAParentModifierItem) {
                int quantity = AppContext.currentItem.getQuantityForParentsWithName(modifierItem.parentModifierName);
                if (quantity > 0) {
                    StringBuffer text = new StringBuffer();
                    text.append(modifierItem.parentModifierName + " -");
                    for (SiModifierItem modItem : AppContext.currentItem.getModifierItemsWithParentNamed(modifierItem.parentModifierName)) {
                        if (modItem.getQuantity() > 0) {
                            if (modItem.getQuantity() == 1) {
                                text.append(" " + modItem.childModifierName + ",");
                            } else {
                                text.append(String.format(" %s (%d),", modItem.childModifierName, modItem.getQuantity()));
                            }
                        }
                    }
                    labelText = text.toString();
                    // Strips the final character, which is the comma left by the last appended
                    // child.
                    labelText = labelText.substring(0, labelText.length() - 1);
                } else {
                    labelText = " " + modifierItem.parentModifierName;
                }
            } else {
                labelText = modifierItem.modifierItemName;
            }

            return labelText;
        }

        private SiAllowedModifierGroup allowedModifierGroupForSection(int section) {
            return AppContext.currentItem.item.allowedModifierGroups.get(section);
        }

        /**
         * Unused by the rows, which resolve their item through modifierItemForSectionAndRow.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return itemsForSection(groupPosition).size();
        }

        /**
         * plainMode makes parent rows show only a quantity instead of buttons; tapping such a row
         * opens the child screen instead.
         */
        protected CellRendererView getCellRendererView() {
            CellRendererView cell = new CellRendererView();
            cell.plainMode = true;
            return cell;
        }

        /**
         * New views are registered in cells so that later changes can redraw them. Rows of invalid
         * groups always get controls, even in review mode, so the user can fix them there.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CellRendererView cell;

            if (convertView == null) {
                cell = getCellRendererView();
                _context.cells.add(cell);
            } else {
                cell = (CellRendererView) convertView;
            }

            SiModifierItem modifierItem = modifierItemForSectionAndRow(groupPosition, childPosition);
            if (invalidModifierGroups.contains(modifierItem.modifierGroupId)) {
                cell.advanced = true;
            } else {
                cell.advanced = advanced;
            }
            cell.display(groupPosition, childPosition, false);

            return cell;
        }

        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * Advanced mode has one section per allowed group; review mode has one per invalid group
         * plus the selections section.
         */
        public int getGroupCount() {
            int sections;
            if (advanced) {
                sections = AppContext.currentItem.item.allowedModifierGroups.size();
            } else {
                sections = invalidModifierGroups.size() + 1;
            }
            return sections;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = _context.getLayoutInflater().inflate(R.layout.section_row, null);
            } else {
                v = convertView;
            }

            TextView label = (TextView) v.findViewById(R.id.label);

            label.setText(getLabelNameForSection(groupPosition));

            return v;
        }

        /**
         * In review mode, the group id is matched against every allowed group, and the last match
         * supplies the name.
         */
        protected String getLabelNameForSection(int groupPosition) {
            String labelName = "";

            if (advanced) {
                labelName = allowedModifierGroupForSection(groupPosition).displayName;
            } else {
                if (groupPosition == invalidModifierGroups.size()) {
                    labelName = "Current Selections";
                } else {
                    String groupId = invalidModifierGroups.get(groupPosition);

                    for (SiAllowedModifierGroup group : AppContext.currentItem.item.allowedModifierGroups) {
                        if (groupId.equals(group.modifierGroupId)) {
                            labelName = group.displayName;
                        }
                    }
                }
            }

            return labelName;
        }

        /**
         * Rows must be selectable for onChildClick to receive taps.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public boolean hasStableIds() {
            return true;
        }

        /**
         * One modifier row: a label with an optional price suffix, a quantity, and either
         * add/delete buttons or a single check button. The item is bound in display and redrawn in
         * reDisplay.
         */
        public class CellRendererView extends LinearLayout {
            private TextView label;
            private TextView quantityLabel;

            private View addButton;
            private View deleteButton;
            private View checkButton;

            /**
             * Per-row copy of the mode, set by getChildView before display, so invalid groups can
             * show controls in review mode.
             */
            public boolean advanced;
            public boolean plainMode;

            private SiModifierItem item;

            public CellRendererView() {
                super(_context);
                _createUI();
            }

            private void _createUI() {
                View v = _context.getLayoutInflater().inflate(R.layout.modifier_item, null);
                this.addView(v);
            }

            /**
             * Rebuilds the row from live state: the label from current quantities, the price for
             * the current size, the quantity text and the button states. It then updates the
             * activity price, so redrawing N rows calls priceUpdated N times.
             */
            public void reDisplay() {
                boolean canIncrementModifierItem = AppContext.currentItem.canIncrementModifierItem(item);

                int labelStyle = R.style.LabelOnRowBackground_MODIFIERITEMTEXT;
                int extraStyle = R.style.LabelOnRowBackground_MODIFIERITEMEXTRA;
                if (checkButton.getVisibility() == View.VISIBLE) {
                    // Greys out an unchecked single-choice item that cannot be added, for example
                    // when its group has already reached its limit.
                    if (!canIncrementModifierItem && item.getQuantity() == 0 && item.getMaximum() == 1) {
                        labelStyle = R.style.LabelOnRowBackground_MODIFIERITEMTEXTUNAVAILABLE;
                        extraStyle = R.style.LabelOnRowBackground_MODIFIERITEMEXTRAUNAVAILABLE;
                    }
                }
                String labelText = ModifierItemListAdapter.this.getLabelText(item);
                String extraText = null;
                // Modifier prices depend on the selected size, which is why a size change redraws
                // every row.
                SiModifierSizeMap map = item.modSizePriceIdForSizeId(AppContext.currentItem.getSizePrice().sizeId);
                String modifierPrice = map.modifierPrice;
                try {
                    // A price suffix such as " + $0.50" appears only when the price parses to more
                    // than zero; a price that does not parse as a number is left off.
                    if (Double.parseDouble(modifierPrice) > 0) {
                        extraText = (new StringBuilder()).append(" + $").append(modifierPrice).toString();
                    }
                } catch (NumberFormatException e) {
                }

                // Compute the total length to help with setting the spans
                StringBuilder sb = new StringBuilder();
                if (labelText != null) {
                    sb.append(labelText);
                }
                if (extraText != null) {
                    sb.append(extraText);
                }

                // Create the spannable
                SpannableString text = new SpannableString(sb.toString());
                // Spans cover the label as [0, labelLength) and the suffix after it. For example,
                // "Cheese" plus " + $0.50" gives a label span of 0–6 and a suffix span of 6–14.
                int labelLength = 0;
                if (labelText != null) {
                    labelLength = labelText.length();
                    if (labelLength > 0)
                        text.setSpan(new TextAppearanceSpan(this.getContext(), labelStyle), 0, labelLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (extraText != null) {
                    int extraLength = extraText.length();
                    if (extraLength > 0) {
                        int extraStart = 0;
                        int extraEnd = extraLength;
                        if (labelLength > 0) {
                            extraStart = labelLength;
                            extraEnd += labelLength;
                        }
                        text.setSpan(new TextAppearanceSpan(this.getContext(), extraStyle), extraStart, extraEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }

                // Set the text for the label view
                label.setText(text, TextView.BufferType.SPANNABLE);
                label.invalidate();

                // Shows, for example, "2x" for quantity 2, and nothing when the quantity is zero.
                sb = new StringBuilder();
                if (item.getQuantity() > 0) {
                    sb.append(item.getQuantity());
                    sb.append("x");
                }
                quantityLabel.setText(sb.toString());
                quantityLabel.invalidate();

                if (item.getQuantity() > 0) {
                    checkButton.setSelected(true);
                } else {
                    checkButton.setSelected(false);
                }

                _context.priceUpdated();

                setupButtonToggle(canIncrementModifierItem);
            }

            /**
             * Binds the row to its item and picks its controls. Items whose own maximum or whose
             * group's maximum is below 2 get a check button instead of add/delete. Click listeners
             * are set again on each bind, so a recycled view acts on its current item.
             */
            public void display(int groupPosition, int childPosition, boolean selected) {
                label = (TextView) findViewById(R.id.label);
                quantityLabel = (TextView) findViewById(R.id.quantity);

                item = modifierItemForSectionAndRow(groupPosition, childPosition);

                // The buttons are looked up once per view and reused on later binds.
                if (addButton == null || deleteButton == null || checkButton == null) {
                    addButton = findViewById(R.id.addButtonImage);
                    deleteButton = findViewById(R.id.deleteButtonImage);
                    checkButton = findViewById(R.id.checkButtonImage);
                }

                if (advanced) {
                    addButton.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    quantityLabel.setVisibility(View.VISIBLE);

                    checkButton.setVisibility(View.GONE);

                    if (item.getMaximum() < 2 || item.groupMaxAllowed() < 2) {
                        addButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        checkButton.setVisibility(View.VISIBLE);
                        quantityLabel.setVisibility(View.GONE);

                        if (item.getQuantity() > 0) {
                            checkButton.setSelected(true);
                        } else {
                            checkButton.setSelected(false);
                        }
                    }

                    // Parent rows in plain mode show only a quantity; the tap is handled by
                    // onChildClick, which opens the child selection screen.
                    if (item.hasAParentModifierItem && plainMode) {
                        addButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        checkButton.setVisibility(View.GONE);
                        quantityLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    addButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    checkButton.setVisibility(View.GONE);
                }

                reDisplay();
                setupButtonToggle(AppContext.currentItem.canIncrementModifierItem(item));

                addButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Adds one only when the item allows it. Every row is then redrawn, since
                        // limits, labels and prices in other rows can change.
                        if (AppContext.currentItem.canIncrementModifierItem(item)) {
                            AppContext.currentItem.incrementModifierItem(item);
                            for (Object object : _context.cells) {
                                CellRendererView cell = (CellRendererView) object;
                                cell.reDisplay();
                            }
                        }
                    }
                });
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AppContext.currentItem.decrementModifierItem(item);
                        for (Object object : _context.cells) {
                            CellRendererView cell = (CellRendererView) object;
                            cell.reDisplay();
                        }
                    }
                });
                checkButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // A selected check removes one unit. An unselected check adds one only if
                        // allowed, so a full group leaves it unchecked.
                        if (v.isSelected()) {
                            v.setSelected(false);
                            AppContext.currentItem.decrementModifierItem(item);
                            for (Object object : _context.cells) {
                                CellRendererView cell = (CellRendererView) object;
                                cell.reDisplay();
                            }
                        } else if (AppContext.currentItem.canIncrementModifierItem(item)) {
                            v.setSelected(true);
                            AppContext.currentItem.incrementModifierItem(item);
                            for (Object object : _context.cells) {
                                CellRendererView cell = (CellRendererView) object;
                                cell.reDisplay();
                            }
                        }
                    }
                });
            }

            /**
             * Add is enabled only when another unit is allowed, and delete only when the quantity
             * is above zero. The check state follows the quantity.
             */
            private void setupButtonToggle(boolean canIncrementModifierItem) {
                addButton.setEnabled(canIncrementModifierItem);
                deleteButton.setEnabled(item.getQuantity() > 0);
                checkButton.setSelected(item.getQuantity() > 0);
            }
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        SiModifierItem modifierItem = expandableAdapter.modifierItemForSectionAndRow(groupPosition, childPosition);

        if (modifierItem.hasAParentModifierItem) {
            SiAllowedModifierGroup allowedModifierGroup = modifierItem.getAllowedModifierGroup();

            Intent intent = new Intent();
            intent.setClass(this, ChildModifiersView.class);

            intent.putExtra(GROUP_NAME, allowedModifierGroup.displayName);
            intent.putExtra(PARENT_NAME, modifierItem.parentModifierName);
            intent.putExtra(MODIFIER_GROUP_ID, allowedModifierGroup.modifierGroupId);
            startActivity(intent);

        }
        return true;
    }

    /**
     * Intent extra keys that onChildClick uses to pass context to ChildModifiersView.
     */
    static final String GROUP_NAME = "GROUP_NAME";
    protected static final String PARENT_NAME = "PARENT_NAME";
    protected static final String MODIFIER_GROUP_ID = "MODIFIER_GROUP_ID";
}

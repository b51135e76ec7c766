/*
 * Shows a list of either the items in one menu type of the selected menu or the user's saved
 * favorites, chosen by intent extras read in onCreate. createList builds the list, adds a checkout
 * button beneath it and makes this activity the handler for row taps, long presses and button
 * taps. Tapping an item wraps it in a new OrderedItem in AppContext and opens the item editor.
 * Tapping a favorite applies it and opens checkout, and a long press offers to delete it. The cart
 * badge and button follow AppContext.currentCart on resume and on cart changes, and the adapter
 * rereads AppContext data on every call, so notifyDataSetChanged is enough to show new data.
 */
package com.alrotec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.api.WebService;
import com.alrotec.api.WebServiceDelegate;
import com.alrotec.models.OrderedItem;
import com.alrotec.models.SiFavorite;
import com.alrotec.models.SiMenuItem;
import com.alrotec.models.SiMenuType;
import com.alrotec.models.SiPhoto;
import com.alrotec.models.SiSizePrice;
import com.alrotec.widget.IcomoonBackgroundTextView;
import com.alrotec.widget.WebImageView;

/**
 * Acts as the list's click and long-click listener, the checkout button's click listener and the
 * delegate of its own WebService.
 */
public class MenuGroupListView extends SiBaseActivityListView implements AdapterView.OnItemLongClickListener, View.OnClickListener,
        AdapterView.OnItemClickListener, WebServiceDelegate {

    /**
     * Int extra giving the index into AppContext.selectedMenu.menuTypes; it defaults to 0, the
     * first menu type, when absent.
     */
    public static final String MENU_TYPE_GROUP_POSITION_KEY = "com.alrotec.activities.groupPosition";
    /**
     * Boolean extra; when true the list shows favorites and the menu-type index is not used for
     * rows.
     */
    public static final String MENU_TYPE_FAVORITES_KEY = "com.alrotec.activities.isFavoritesMenu";

    /**
     * Count label inside the checkout button; shown only while the cart has items.
     */
    private TextView cartCount;
    /**
     * Action-bar cart view; it stays null until onCreateOptionsMenu runs with a non-empty cart,
     * which is why onResume checks it.
     */
    private IcomoonBackgroundTextView cartMenuItem;
    private View m_addToCartButton;
    private MenuListAdapter m_adapter;
    private int groupPosition;
    private boolean isFavoritesMenu;
    /**
     * Assigned at the end of onCreate and used as the context for the delete-favorite dialog.
     */
    private Activity m_context;
    protected WebService m_service;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        groupPosition = this.getIntent().getIntExtra(MENU_TYPE_GROUP_POSITION_KEY, 0);
        isFavoritesMenu = this.getIntent().getBooleanExtra(MENU_TYPE_FAVORITES_KEY, false);
        m_service = new WebService();

        View view = createList(this);

        view = handleMyAlrotecSupport(view, null);

        setContentView(view);

        setupTitleView();

        // Routes service results to serviceSucceededWithObject and serviceFailedWithObject below.
        m_service.delegate = this;
        m_service.activityContext = this;

        // getTitleText reads groupPosition and isFavoritesMenu, so both extras must be read before
        // this call.
        setActionBarTitle(this.getTitleText());
        m_context = this;
    }

    @Override
    public void onResume() {
        super.onResume();

        // With 3 items both the badge and cartCount show "3"; with 0 the badge is blanked and
        // cartCount hidden.
        int itemCount = AppContext.currentCart.size();

        if (itemCount > 0) {
            String countString = "" + itemCount;
            if ( cartMenuItem != null ) {
                cartMenuItem.foregroundView.setText(countString);
            }
            cartCount.setText(countString);
            cartCount.setVisibility(View.VISIBLE);
        } else {
            if ( cartMenuItem != null ) {
                cartMenuItem.foregroundView.setText("");
            }
            cartCount.setVisibility(View.GONE);

        }

        this.processInAppMessages();

        // Cart or favorites may have changed on another screen, and the adapter reads AppContext
        // live, so a redraw picks that up.
        m_adapter.notifyDataSetChanged();
        priceUpdated();

        //special case for background / foreground,
        // just revalidate the merchant's menu so we have the latest and greatest
        if (AppContext.cameFromBackground && AppContext.hasLoadedMenu()) {
            m_service.validateMenuStatus(AppContext.selectedMerchant);
        }
        // The flag is cleared on every resume, so a later resume without a background trip does
        // not revalidate.
        AppContext.unsetCameFromBackground();

    }

    @Override
    public boolean onCreateOptionsMenu ( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        int cartSize = AppContext.currentCart.size();
        // The cart action exists only while the cart has items; onCartChanged calls
        // invalidateOptionsMenu so this reruns when the count changes.
        if ( cartSize > 0 ) {
            inflater.inflate( R.menu.cart_menu_actions, menu );
            MenuItem shopping = menu.findItem(R.id.action_cart);
            if ( shopping != null ) {
                cartMenuItem = (IcomoonBackgroundTextView)shopping.getActionView();
                cartMenuItem.backgroundView.setText(getResources().getString(R.string.icon_uni63_bag));
                cartMenuItem.foregroundView.setTextColor(getResources().getColor(R.color.YUM_HEADER_BACKGROUND_COLOR));
                cartMenuItem.backgroundView.setTextColor(getResources().getColor(R.color.YUM_HEADER_FONT_COLOR));
                cartMenuItem.foregroundView.setText("" + cartSize);
                View.OnClickListener openCheckout = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent next = new Intent();
                        next.setClass(MenuGroupListView.this, CheckoutListView.class);
                        startActivity(next);
                    }
                };
                // Both stacked text views get the listener so a tap on either layer opens
                // checkout.
                cartMenuItem.backgroundView.setOnClickListener(openCheckout);
                cartMenuItem.foregroundView.setOnClickListener(openCheckout);

                // The cast assumes the count view sits in a FrameLayout; the 3-pixel top margin
                // shifts the count within the bag icon.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cartMenuItem.foregroundView.getLayoutParams();
                lp.setMargins(0,3,0,0);
                cartMenuItem.foregroundView.setLayoutParams(lp);
            }
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onPrepareOptionsMenu ( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected ( MenuItem item )
    {
        // Handle item selection
        boolean consumed = true;

        int itemId = item.getItemId();
        if ( itemId == android.R.id.home )
        {
            this.finish();
        }
        else if ( itemId == R.id.action_cart )
        {

        }
        else
        {
            consumed = super.onOptionsItemSelected( item );
        }

        return consumed;
    }

    @Override
    public void onCartChanged() {
        super.onCartChanged();

        priceUpdated();
        invalidateOptionsMenu();

    }

    public void priceUpdated() {

        // The button shows only when the cart is non-empty and the selected merchant has a menu;
        // the subtotal text is updated in either case.
        if (AppContext.currentCart.size() != 0 && AppContext.selectedMerchant != null && AppContext.selectedMerchant.menu != null) {
            m_addToCartButton.setVisibility(View.VISIBLE);
        } else {
            m_addToCartButton.setVisibility(View.GONE);
        }
        TextView priceText = (TextView) m_addToCartButton.findViewById(R.id.priceBox);
        priceText.setText(AppContext.getCartSubTotalWords());
    }

    @Override
    public ListView getListView(Activity context) {
        ListView listview = new ListView(context);
        listview.setBackgroundColor(getResources().getColor(R.color.YUM_BACKGROUND_COLOR));

        this.setupEmptyGrabsFocus();

        this.innerTitle();

        // Rows are drawn without dividers.
        listview.setDivider(null);
        return listview;
    }


    @Override
    public void serviceSucceededWithObject(WebService service, Object object) {
        m_adapter.notifyDataSetChanged();
        onCartChanged();
    }

    @Override
    public void serviceFailedWithObject(Object object) {
        m_adapter.notifyDataSetChanged();
    }

    @Override
    public String getTitleText() {
        String titleText;
        if (isFavoritesMenu) {
            titleText = "FAVORITES";
        } else {
            SiMenuType menuType = AppContext.selectedMenu.menuTypes.get(groupPosition);
            titleText = menuType.menuTypeName;
        }

        return titleText;

    }

    @Override
    protected void bindListViewToAdapter(Activity activity, ListView listview) {
        // The adapter attaches itself to the list in its constructor; groupPosition is 0 unless
        // the extra supplies another value.
        if (groupPosition >= 0) {
            m_adapter = new MenuListAdapter(activity, listview, groupPosition);

            // Selection only logs the selected view's class.
            listview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.w("Alrotec ", "Selected " + view.getClass());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });
        }
    }

    @Override
    public void onItemClick ( AdapterView<?> parent, View view, int position, long id )
    {
        if (isFavoritesMenu) {

            // The tapped row position picks which favorite is applied before checkout opens.
            AppContext.useFavoriteNumbered(position);

            Intent next = new Intent();
            next.setClass(this, CheckoutListView.class);
            startActivity(next);

        } else {

            // Outside favorites mode getView only creates MenuCell rows, so the cast holds; item
            // was set by the cell's last display call.
            SiMenuItem item = ((MenuListAdapter.MenuCell) view).item;

            // The editor screen takes the item to edit from AppContext.currentItem, so it must be
            // set before starting it.
            AppContext.currentItem = new OrderedItem(item);
            Intent next = new Intent();
            next.setClass(this, MerchantModifyItemView.class);
            startActivity(next);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean keepHandling = false;
        // Only a FavoriteCell with a bound favorite reacts; the exact class is compared, and
        // returning true consumes the press so no item click follows.
        if (view.getClass().equals(MenuListAdapter.FavoriteCell.class)) {
            MenuListAdapter.FavoriteCell favview = (MenuListAdapter.FavoriteCell) view;
            if (favview.favorite != null) {
                try {
                    // Held in a final local so the dialog listeners below can use it after this
                    // method returns.
                    final SiFavorite favorite = favview.favorite;
                    String favoriteName = favorite.favoriteName;
                    AlertDialog.Builder alert = AppContext.simpleAlertWithTitleAndMessage("Delete Favorite", "Are you sure you wish to delete the favorite named \n " + favoriteName, m_context, false);
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // unselect other cell
                            for (View view : cells) {
                                view.setSelected(false);
                            }
                            m_adapter.notifyDataSetChanged();
                        }
                    });
                    alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After deletion the redraw removes the row, because getCount rereads
                            // the favorites list.
                            AppContext.deleteFavorite(favorite);

                            // unselect other cell
                            for (View view : cells) {
                                view.setSelected(false);
                            }

                            m_adapter.notifyDataSetChanged();

                            // Puts focus back on the list once the dialog closes.
                            listview.requestFocus();
                        }
                    });
                    alert.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                keepHandling = true;
            }
        }
        return keepHandling;
    }

    @Override
    public void onClick(View view) {
        Intent next = new Intent();
        next.setClass(this, CheckoutListView.class);
        startActivity(next);
    }

    @Override
    public View createList(Activity activity) {
        // The base layout is built first, which provides the mainpanel and listview used below.
        View v = super.createList(activity);

        m_addToCartButton = getLayoutInflater().inflate(R.layout.checkout_now_button, null);
        cartCount = (TextView) m_addToCartButton.findViewById(R.id.cartCount);
        m_addToCartButton.setOnClickListener(this);
        // The button is added after the base layout, as the last child of mainpanel.
        mainpanel.addView(m_addToCartButton);

        // Keeps row children from taking focus so row taps reach the listeners set below.
        listview.setItemsCanFocus(false);
        listview.setOnItemClickListener(this);
        listview.setOnItemLongClickListener(this);

        return v;
    }

    // Adapter

    public class MenuListAdapter extends BaseAdapter {

        private Activity _context;
        /**
         * Set in getCount for the current menu type, then read by MenuCell.display to show or hide
         * thumbnails.
         */
        private boolean _has_menu_images;
        private int _position;
        private int _selectedIndex;

        public MenuListAdapter(Activity context, ListView listview, int groupPosition) {
            super();

            _context = context;
            _position = groupPosition;

            // The adapter binds itself here, so creating it is enough to populate the list.
            listview.setAdapter(this);
        }

        public void setSelected(int index) {
            _selectedIndex = index;
            this.notifyDataSetChanged();
        }

        /**
         * Shared base so getView can call display on either row type without knowing which it
         * holds.
         */
        public abstract class CellRendererView extends LinearLayout {

            public CellRendererView(Context context) {
                super(context);
            }

            public abstract void display(int index, boolean isSelected);
        }

        @Override
        public int getCount() {
            int size;
            if (isFavoritesMenu) {
                _has_menu_images = false;
                size = AppContext.getFavorites().size();
            } else {
                SiMenuType menuType = AppContext.selectedMenu.menuTypes.get(_position);
                _has_menu_images = menuType.hasPhotos();
                size = menuType.menuItems.size();
            }
            return size;
        }

        @Override
        public Object getItem(int i) {
            SiMenuType menuType = AppContext.selectedMenu.menuTypes.get(_position);
            return menuType.menuItems.get(i);
        }

        public Object getFavorite(int i) {
            return AppContext.getFavorites().get(i);
        }

        public boolean hasMenuImages() {
            return _has_menu_images;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View cellRenderer, ViewGroup parent) {
            // Only new views are created and recorded in cells; recycled views are re-bound by
            // display with the new index.
            if (cellRenderer == null) {
                if (isFavoritesMenu) {
                    cellRenderer = new FavoriteCell();
                } else {
                    cellRenderer = new MenuCell();
                }
                cells.add(cellRenderer);
            }

            ((CellRendererView) cellRenderer).display(index, (_selectedIndex == index));
            return cellRenderer;
        }

        private String validatePrice(String price) {
            // Only the exact text "$0.00" is blanked; "$4.50" passes unchanged, and "$0.0" would
            // also stay.
            return ((price).equals("$0.00"))
                    ? ""
                    : price;
        }

        public class MenuCell extends CellRendererView {
            public Object object;
            private WebImageView thumbnailImageView;
            private TextView name;
            private TextView price;
            private TextView description;
            private SiMenuItem item;

            public MenuCell() {
                super(MenuListAdapter.this._context);
                _createUI();
            }

            private void _createUI() {
                LayoutInflater inflater = _context.getLayoutInflater();
                View v = inflater.inflate(R.layout.merchant_menu_item, null);

                thumbnailImageView = (WebImageView) v.findViewById(R.id.thumbnailImageView);
                name = (TextView) v.findViewById(R.id.name);
                description = (TextView) v.findViewById(R.id.description);
                price = (TextView) v.findViewById(R.id.price);

                addView(v);
            }

            @Override
            public void display(int index, boolean isSelected) {
                // Stored so onItemClick can read the item behind the tapped row.
                item = (SiMenuItem) getItem(index);

                // The photo flag covers the whole menu type, so every row hides its thumbnail when
                // the type has no photos.
                if (!hasMenuImages()) {
                    thumbnailImageView.setVisibility(View.GONE);
                } else {
                    thumbnailImageView.setPlaceholderImage(R.drawable.menu_item_placeholder);

                    SiPhoto photo = item.smallPhoto();
                    // A URL is applied only when present and non-empty; otherwise only the
                    // placeholder set above is requested.
                    if (photo != null && photo.url != null && photo.url.length() > 0) {
                        thumbnailImageView.setImageUrl(photo.url);
                    }
                    thumbnailImageView.setVisibility(View.VISIBLE);
                }
                name.setText(item.itemName);

                description.setText(item.description);

                // Only the first size's price is shown, prefixed with "$"; an item with no sizes
                // shows an empty price.
                if (item.sizePrices.size() > 0) {
                    SiSizePrice sizePrice = item.sizePrices.get(0);
                    price.setText(validatePrice("$" + sizePrice.price));
                } else {
                    price.setText("");
                }
            }
        }

        public class FavoriteCell extends CellRendererView {

            public SiFavorite favorite;
            private TextView label;

            public FavoriteCell() {
                super(_context);
                _createUI();
            }

            private void _createUI() {
                LayoutInflater inflater = _context.getLayoutInflater();
                View v = inflater.inflate(R.layout.section_row_merchant, null);

                label = (TextView) v.findViewById(R.id.label);

                addView(v);
            }

            @Override
            public void display(int index, boolean isSelected) {
                // Stored so onItemLongClick can find the favorite to delete.
                favorite = (SiFavorite) getFavorite(index);

                label.setText(favorite.favoriteName);
                // Tags the row by position, such as "Favorite2" for the third row.
                this.setTag("Favorite" + index);
            }
        }
    }
}

/*
 * A two-tab rewards panel: the Unlock tab lists unlockable rewards, the Redeem tab lists promos
 * with a promo-code entry header, and a sliding drawer lists achieved rewards. All data is read
 * from static lists on RewardrManager. The constructor wires views and listeners, and registers
 * two RewardrManager listeners that re-read those lists and notify the adapters.
 * setScopedAndInitialize must run before the lists show anything: it attaches either flat
 * ListViews or two-group ExpandableListViews (current store, then other stores). Tapping an
 * unlockable row toggles its expansion, and the expanded row is remembered so recycled rows redraw
 * in the right state.
 */
package com.alrotec.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.alrotec.AppContext;
import com.alrotec.R;
import com.alrotec.RewardrManager;
import com.alrotec.activities.BaseActivity;
import com.alrotec.api.RewardrWebService;
import com.alrotec.models.SiPromo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardrView extends LinearLayout {

    /**
     * Tracks which tab is showing. It decides the tab button backgrounds, which list is visible,
     * and which expandable list autoExpandCollapseListener re-expands.
     */
    private enum RewardrPage {Unlock, Redeem}

    //Instance variables
    private RewardrPage currentPage;
    /**
     * Read only by resetLists, which then opens the Redeem tab and focuses the promo field instead
     * of staying on Unlock.
     */
    private boolean showPromo = false; // When true, redeem page comes up when lists are reset
    /**
     * In flat mode this points straight at RewardrManager.unlockableRewards. In scoped mode it
     * holds getScopedUnlockableRewards(true). Adapter counts and the unlock count in the header
     * read it.
     */
    private List<JSONObject> inScopeRewards; // Rewards that affect current location.
    private List<SiPromo> inScopePromos; // Promos that affect current location.
    /**
     * Set only by setScopedAndInitialize. Every method that branches on it assumes initializeLists
     * already ran with the same value, because only the matching pair of lists has adapters.
     */
    private boolean useScope;

    //Out of scope lists. Only populated if useScope is true.
    private List<JSONObject> outScopeRewards;
    private List<SiPromo> outScopePromos;

    private ListView unlockList; // Shown on Unlock tab.
    private ListView redeemList; // Shown on Redeem tab.
    private ExpandableListView exUnlockList; // Shown on Unlock tab if useScope.
    private ExpandableListView exRedeemList; // Shown on Redeem tab if useScope.

    private ListView flairList;
    private EditText promoEdit;
    private InputMethodManager inputMethodManager;
    private View emptyRedeemView;
    private RewardrWebService rewardrWebService;
    private TextView unlockCountText;
    private TextView redeemCountText;
    private TextView pointCountText;
    private SlidingDrawer drawer;
    private ImageButton expandArrow;
    private View redeemButton;
    private View unlockButton;
    private View instructionsContainer;

    //Variable for showing expanded unlockable
    private UnlockableRewardCell expandedCell;
    /**
     * -1 means no row is expanded. getUnlockableView compares it with each row it binds, so a
     * recycled cell is re-expanded only at the remembered position.
     */
    private int expandedRowIndex = -1;
    /**
     * -1 in flat mode, matching the -1 group that unlockListAdapter passes. 0 or 1 in scoped mode.
     */
    private int expandedRowGroupIndex = -1;
    private View flairListCover;

    // onClickListeners
    private OnClickListener onApplyPromoClickListener = new OnClickListener(){
        @Override
        public void onClick(View view) {
            validateAndApplyPromo();
        }
    };

    /**
     * Opens the drawer even when Unlock is already the current tab. The seen-marking, event
     * report, background swap and list switch happen only on an actual change of tab. A background
     * of 0 clears the drawable, which marks the active tab.
     */
    private OnClickListener onUnlockClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!drawer.isOpened())
                drawer.animateOpen();
            if (currentPage != RewardrPage.Unlock) {
                // Clear the current set "New" award tab
                RewardrManager.hasSeenCurrentUnlockableRewards();
                report("unlock_tab_viewed");
                currentPage = RewardrPage.Unlock;
                unlockButton.setBackgroundResource(0);
                redeemButton.setBackgroundResource(R.drawable.button_redeem);
                showUnlockView();
            }

        }
    };

    /**
     * Mirror of the Unlock listener. It marks offers as seen and gives the Unlock button its
     * drawable back. resetLists calls it with a null view, which is fine because the view is never
     * read.
     */
    private OnClickListener onRedeemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!drawer.isOpened())
                drawer.animateOpen();
            if (currentPage != RewardrPage.Redeem) {
                // Clear the current set of "New" Offers
                RewardrManager.hasSeenCurrentOffers();
                report("redeem_tab_viewed");
                currentPage = RewardrPage.Redeem;
                unlockButton.setBackgroundResource(R.drawable.button_unlock);
                redeemButton.setBackgroundResource(0);
                showRedeemView();
            }
        }
    };

    /**
     * Refreshes the activity's reward count before closing the panel. The cast assumes this view
     * always lives in a BaseActivity.
     */
    private OnClickListener onTopBarClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ((BaseActivity)getContext()).updateRewardrButtonCount();
            ((BaseActivity)getContext()).toggleRewardrView(false);
        }
    };

    private OnClickListener onRibbonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            showPointsDialog();
        }
    };

    /**
     * Only an ENTER key-down applies the code and is consumed. Every other key and action returns
     * false, so the EditText handles it normally.
     */
    private OnKeyListener onPromoKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean handled = false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_ENTER:
                        validateAndApplyPromo();
                        handled = true;
                        break;
                }
            }
            return handled;
        }
    };

    /**
     * The flat list passes -1 as the group so that expandedRowGroupIndex stays -1 in flat mode.
     */
    private AdapterView.OnItemClickListener onUnlockItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            unlockViewClicked(view, position, -1);
        }
    };

    /**
     * Returning true marks the child click as handled by this listener.
     */
    private ExpandableListView.OnChildClickListener onUnlockChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
            unlockViewClicked(view, childPosition, groupPosition);
            return true;
        }
    };

    /**
     * Assigned to RewardrManager.promosListener in the constructor. In scoped mode both promo
     * lists are fetched again. In flat mode the field is re-pointed at RewardrManager.promos in
     * case that list object was replaced. The header is updated in both cases so the Redeem count
     * follows the data.
     */
    private RewardrManager.OnListUpdatedListener onPromosListUpdatedListener = new RewardrManager.OnListUpdatedListener() {
        @Override
        public void onListUpdated() {
            if (useScope) {
                Log.d("Alrotec", "Promos updated listener");
                inScopePromos = RewardrManager.getScopedPromos(true);
                outScopePromos = RewardrManager.getScopedPromos(false);
                // The overridden notifyDataSetChanged also re-expands both groups.
                exRedeemListAdapter.notifyDataSetChanged();
            }
            else {
                Log.d("Alrotec", "Promos no scope");
                inScopePromos = RewardrManager.promos;
                redeemListAdapter.notifyDataSetChanged();
            }
            updateHeader();
        }
    };

    /**
     * Assigned to RewardrManager.rewardsListener. It updates the activity's button count and the
     * drawer list, then re-reads the unlockable lists in the same way as the promo listener.
     * Finally it toggles the instructions and arrow and refreshes the header counts.
     */
    private RewardrManager.OnListUpdatedListener onRewardsListUpdatedListener = new RewardrManager.OnListUpdatedListener() {
        @Override
        public void onListUpdated() {
            ((BaseActivity) getContext()).updateRewardrButtonCount();
            flairListAdapter.notifyDataSetChanged();
            if (useScope) {
                inScopeRewards = RewardrManager.getScopedUnlockableRewards(true);
                outScopeRewards = RewardrManager.getScopedUnlockableRewards(false);
                exUnlockListAdapter.notifyDataSetChanged();
            }
            else {
                inScopeRewards = RewardrManager.unlockableRewards;
                unlockListAdapter.notifyDataSetChanged();
            }
            updateFlairList();
            updateHeader();
        }
    };

    // List adapters
    private BaseAdapter flairListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return RewardrManager.achievedRewards == null ? 0 : RewardrManager.achievedRewards.size();
        }

        @Override
        public Object getItem(int position) {
            return RewardrManager.achievedRewards == null ? null : RewardrManager.achievedRewards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // A non-null convertView can only be a FlairCell, because this adapter creates nothing
        // else. Each row is rebound with populate.
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = new FlairCell(getContext());

            ((FlairCell)convertView).populate(((JSONObject)getItem(position)));
            return convertView;
        }
    };

    /**
     * getItem returns null. Rows are built by getUnlockableView straight from inScopeRewards, with
     * group -1.
     */
    private BaseAdapter unlockListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return (inScopeRewards == null ? 0 : inScopeRewards.size());
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getUnlockableView(position, -1, convertView, parent, inScopeRewards);
        }
    };

    private BaseAdapter redeemListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return (inScopePromos == null ? 0 : inScopePromos.size());
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRedeemView(position, convertView, parent, inScopePromos);
        }
    };

    /**
     * There are always two groups: 0 reads inScopeRewards and 1 reads outScopeRewards. The
     * notifyDataSetChanged override re-expands every group after each change, so children are
     * never left hidden.
     */
    private BaseExpandableListAdapter exUnlockListAdapter = new BaseExpandableListAdapter() {
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            super.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void notifyDataSetChanged() {
            // The superclass call comes first so the list sees the new counts before expandList
            // expands the groups.
            super.notifyDataSetChanged();
            expandList(exUnlockList, this);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getGroupCount() {
            return 2;
        }

        // Group 0 reads the in-scope list and any other group reads the out-of-scope list. A null
        // list counts as zero children, so that group shows only its header.
        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            if (groupPosition == 0) {
                if (inScopeRewards != null)
                    count = inScopeRewards.size();
            } else {
                if (outScopeRewards != null)
                    count = outScopeRewards.size();
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return getHeader(groupPosition, convertView, parent);
        }

        @Override
        public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
            // Passing the group as groupIndex makes the expansion check match both row and group.
            // For example, expanded row 2 in group 0 does not also expand row 2 in group 1.
            return getUnlockableView(child, group, convertView, parent, (group == 0 ? inScopeRewards : outScopeRewards));
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {}

        @Override
        public void onGroupCollapsed(int groupPosition) {}

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
    };

    /**
     * Same two-group layout as exUnlockListAdapter, built over inScopePromos and outScopePromos.
     * It also re-expands both groups after each change.
     */
    private BaseExpandableListAdapter exRedeemListAdapter = new BaseExpandableListAdapter() {
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            super.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            expandList(exRedeemList, this);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public int getGroupCount()
        {
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int count = 0;
            if (groupPosition == 0){
                if (inScopePromos != null)
                    count = inScopePromos.size();
            } else {
                if (outScopePromos != null)
                    count = outScopePromos.size();
            }
            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return getHeader(groupPosition, convertView, parent);
        }

        @Override
        public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
            // getRedeemView takes no group index because offer rows keep no expansion state.
            return getRedeemView(child, convertView, parent, (group == 0 ? inScopePromos : outScopePromos));
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {}

        @Override
        public void onGroupCollapsed(int groupPosition) {}

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return 0;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return 0;
        }
    };

    /**
     * ExpandableListView collapses a group when its header is tapped. This listener expands it
     * again at once, so the groups act as fixed section headers. The list is chosen by
     * currentPage, which matches the list that is visible.
     */
    private ExpandableListView.OnGroupCollapseListener autoExpandCollapseListener = new ExpandableListView.OnGroupCollapseListener() {
        @Override
        public void onGroupCollapse(int groupPosition) {
            switch (currentPage){
                case Unlock:
                    exUnlockList.expandGroup(groupPosition);
                    break;
                case Redeem:
                    exRedeemList.expandGroup(groupPosition);
                    break;
            }
        }
    };

    // Tapping the cover closes the open drawer
    private boolean flairListCoverTouchDown;
    /**
     * The cover is visible only while the drawer is open, as set by the open and close listeners.
     * With no achieved rewards every touch is ignored. Only an up that follows a down and closes
     * the drawer returns true. All other events return false and pass through, and the flag is
     * reset on up or cancel.
     */
    private View.OnTouchListener onFlairListCoverTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean consumeTouch = false;

            if (flairListAdapter.getCount() != 0) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        flairListCoverTouchDown = true;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (flairListCoverTouchDown && drawer.isOpened() && flairListAdapter.getCount() != 0) {
                            drawer.animateClose();
                            flairListCoverTouchDown = false;
                            consumeTouch = true;
                        }
                        flairListCoverTouchDown = false;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        flairListCoverTouchDown = false;
                        break;
                }
            }

            return consumeTouch;
        }
    };

    // On click toggles the drawer open or closed
    private View.OnClickListener onExpandArrowClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (flairListAdapter.getCount() != 0) {
                if (drawer.isOpened())
                    drawer.animateClose();
                else
                    drawer.animateOpen();
            }
        }
    };

    /**
     * On close the arrow points up again and the cover is hidden, so touches reach the views under
     * it.
     */
    private SlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
        @Override
        public void onDrawerClosed() {
            expandArrow.setImageResource(R.drawable.icon_uparrow);
            flairListCover.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * On open the arrow points down and the cover is shown, so a tap outside the drawer can close
     * it.
     */
    private SlidingDrawer.OnDrawerOpenListener onDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
        @Override
        public void onDrawerOpened() {
            expandArrow.setImageResource(R.drawable.icon_droparrow);
            flairListCover.setVisibility(View.VISIBLE);
        }
    };

    // Constructor: Initializes view and fields
    public RewardrView(Context context) {
        // Delegates to the two-argument constructor with no attributes.
        this(context, null);
    }

    /**
     * Inflates rewardr_view into this layout, finds the views and wires the click, touch and
     * drawer listeners. It then sets itself as RewardrManager's promosListener and
     * rewardsListener, replacing whatever listener was in those fields. No list adapters are
     * attached here; setScopedAndInitialize does that.
     */
    public RewardrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.rewardr_view, this);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        rewardrWebService = new RewardrWebService();

        pointCountText = ((TextView) findViewById(R.id.pointCount));
        unlockCountText = ((TextView) findViewById(R.id.unlockCount));
        redeemCountText = ((TextView) findViewById(R.id.redeemCount));
        expandArrow = ((ImageButton) findViewById(R.id.expandArrow));
        expandArrow.setOnClickListener(onExpandArrowClickListener);

        drawer = (SlidingDrawer)findViewById(R.id.drawer);

        emptyRedeemView = findViewById(R.id.emptyRedeemView);
        emptyRedeemView.setVisibility(View.INVISIBLE);

        instructionsContainer = findViewById(R.id.instructionsContainer);

        flairListCover = findViewById(R.id.flairListCover);
        flairListCover.setOnTouchListener(onFlairListCoverTouchListener);
        flairList = ((ListView) findViewById(R.id.flairList));

        unlockList = ((ListView) findViewById(R.id.unlockList));
        redeemList = ((ListView) findViewById(R.id.redeemList));
        exUnlockList = ((ExpandableListView)findViewById(R.id.exUnlockList));
        exRedeemList = ((ExpandableListView)findViewById(R.id.exRedeemList));

        exUnlockList.setOnGroupCollapseListener(autoExpandCollapseListener);
        exRedeemList.setOnGroupCollapseListener(autoExpandCollapseListener);

        // Flat-mode defaults, so the updateHeader call at the end shows counts before scope is
        // chosen.
        inScopePromos = RewardrManager.promos;
        inScopeRewards = RewardrManager.unlockableRewards;
        unlockList.setOnItemClickListener(onUnlockItemClickListener);
        exUnlockList.setOnChildClickListener(onUnlockChildClickListener);

        findViewById(R.id.topSpacer).setOnClickListener(onTopBarClickListener);
        findViewById(R.id.ribbonImage).setOnClickListener(onRibbonClickListener);

        unlockButton = findViewById(R.id.unlockRadioButton);
        redeemButton = findViewById(R.id.redeemRadioButton);
        unlockButton.setOnClickListener(onUnlockClickListener);
        redeemButton.setOnClickListener(onRedeemClickListener);

        // Unlock is the starting tab, so its background is cleared to show it as active.
        unlockButton.setBackgroundResource(0);
        currentPage = RewardrPage.Unlock;

        RewardrManager.promosListener = onPromosListUpdatedListener;
        RewardrManager.rewardsListener = onRewardsListUpdatedListener;

        // Asks the web service for fresh data only when RewardrManager reports it is needed. The
        // listeners are already assigned at this point.
        if (RewardrManager.needsRefresh()) {
            rewardrWebService.refreshRewardsData();
        }

        // Drawer open and close listeners
        drawer.setOnDrawerCloseListener(onDrawerCloseListener);
        drawer.setOnDrawerOpenListener(onDrawerOpenListener);

        // Shows the points balance and the counts from the default flat lists.
        updateHeader();
    }

    public void hideSpacer() {
        findViewById(R.id.topSpacer).setVisibility(View.GONE);
    }

    /**
     * Only stores the flag. The tab does not change until resetLists runs.
     */
    public void showPromo(boolean showPromo) {
        this.showPromo = showPromo;
    }

    /**
     * Each call runs initializeLists, which inflates and adds another promo header to the redeem
     * list.
     */
    public void setScopedAndInitialize(boolean scoped) {
        useScope = scoped;
        initializeLists();
    }

    // Initializes the list views
    private void initializeLists() {
        // Initialize the "Apply a Promo Code" header
        setupPromoHeader();

        // Set adapters and view visibility
        flairList.setAdapter(flairListAdapter);
        // Makes the drawer list show the current achievedRewards.
        flairListAdapter.notifyDataSetChanged();
        // Scoped mode fetches all four lists and shows only exUnlockList to match the Unlock
        // starting page. The two notify calls expand both groups of each expandable list through
        // their overrides.
        if(useScope) {
            Log.d("Alrotec", "Promos initialize lists");
            inScopePromos = RewardrManager.getScopedPromos(true);
            inScopeRewards = RewardrManager.getScopedUnlockableRewards(true);
            outScopePromos = RewardrManager.getScopedPromos(false);
            outScopeRewards = RewardrManager.getScopedUnlockableRewards(false);
            exUnlockList.setVisibility(View.VISIBLE);
            exUnlockList.setAdapter(exUnlockListAdapter);
            exRedeemList.setAdapter(exRedeemListAdapter);
            exUnlockListAdapter.notifyDataSetChanged();
            exRedeemListAdapter.notifyDataSetChanged();
        }
        else {
            // Flat mode points at RewardrManager's lists directly. The redeem list stays as the
            // layout left it until showRedeemView runs.
            Log.d("Alrotec", "Promos no scope");
            inScopePromos = RewardrManager.promos;
            inScopeRewards = RewardrManager.unlockableRewards;
            unlockList.setVisibility(View.VISIBLE);
            unlockList.setAdapter(unlockListAdapter);
            redeemList.setAdapter(redeemListAdapter);
        }
    }

    /**
     * Sends {"rewardr": event} through a new RewardrWebService instance. If building the JSON
     * throws, nothing is sent.
     */
    private void report(String event) {

        JSONObject data = new JSONObject();
        try {
            data.put("rewardr", event);

            new RewardrWebService().reportEvent(data);

        } catch (JSONException je){

        }
    }

    /**
     * An empty field does nothing and the panel stays open. Any non-empty text, including spaces
     * only, is passed on as entered.
     */
    private void validateAndApplyPromo() {
        String promoCode = promoEdit.getText().toString();
        if (!TextUtils.isEmpty(promoCode))
            applyPromoCode(promoCode);
    }

    /**
     * Hands the code to AppContext.validatePromo, hides the keyboard using this view's window
     * token, and then closes the panel.
     */
    private void applyPromoCode(String promoCode) {
        AppContext.validatePromo(promoCode);
        inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        ((BaseActivity)getContext()).toggleRewardrView(false);
    }

    // Initializes promo header
    private void setupPromoHeader() {
        // Inflated with redeemList as parent only for layout params (not attached), even in scoped
        // mode where it goes on exRedeemList. Its EditText becomes promoEdit, which
        // validateAndApplyPromo and resetLists depend on, so this must run before either.
        View promoHeader = LayoutInflater.from(getContext()).inflate(R.layout.apply_promo_header, redeemList, false);
        promoEdit = ((EditText) promoHeader.findViewById(R.id.promoEdit));
        promoEdit.setOnKeyListener(onPromoKeyListener);
        promoHeader.findViewById(R.id.applyButton).setOnClickListener(onApplyPromoClickListener);
        if (useScope)
            exRedeemList.addHeaderView(promoHeader);
        else
            redeemList.addHeaderView(promoHeader);
    }

    // Show the unlock list and hide offers list
    private void showUnlockView() {
        // emptyRedeemView is hidden because it belongs to the Redeem tab only.
        if(useScope) {
            exRedeemList.setVisibility(View.GONE);
            exUnlockList.setVisibility(View.VISIBLE);
        }
        else {
            redeemList.setVisibility(View.GONE);
            unlockList.setVisibility(View.VISIBLE);
        }
        emptyRedeemView.setVisibility(View.INVISIBLE);
    }

    // Show the offers list and hide unlock list
    private void showRedeemView() {
        // The empty view appears when the in-scope promos are empty, even if other stores have
        // offers. For example, 0 here and 3 elsewhere still shows it over the list. It is never
        // hidden here, only in showUnlockView.
        if (useScope) {
            exUnlockList.setVisibility(View.GONE);
            exRedeemList.setVisibility(View.VISIBLE);
            if (exRedeemListAdapter.getChildrenCount(0) == 0)
                emptyRedeemView.setVisibility(View.VISIBLE);
        }
        else {
            unlockList.setVisibility(View.GONE);
            redeemList.setVisibility(View.VISIBLE);
            if (redeemListAdapter.getCount() == 0)
                emptyRedeemView.setVisibility(View.VISIBLE);
        }
    }

    // Show points explanation dialog
    private void showPointsDialog() {
        // Shows a fixed explanation of the points balance, opened by tapping the ribbon image.
        AppContext.simpleAlertWithTitleAndMessage("What are Points?", "This number reflects your current Points balance. Points are earned with every order and additional points may be earned when you unlock certain Rewards. They can be used to redeem things like Offers. Tap on the Redeem tab below to view and redeem available Offers!");
    }

    /**
     * With showPromo set, it switches to Redeem through the tab listener and then focuses the
     * promo field with a forced keyboard. Otherwise the tab is left as is and unlockable rewards
     * are marked seen. It then notifies the flat adapters and the drawer list, opens the drawer
     * and refreshes the header. promoEdit must already exist, so setScopedAndInitialize must have
     * run.
     */
    public void resetLists() {
        if (showPromo) {
            onRedeemClickListener.onClick(null);
            // Posted on promoEdit and run 500 ms later, so the focus and keyboard request happen
            // after this call returns.
            promoEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    promoEdit.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(promoEdit, InputMethodManager.SHOW_FORCED);
                }
            }, 500);
        } else {
            RewardrManager.hasSeenCurrentUnlockableRewards();
        }
        unlockListAdapter.notifyDataSetChanged();
        redeemListAdapter.notifyDataSetChanged();
        flairListAdapter.notifyDataSetChanged();
        updateFlairList();
        // open() snaps the drawer open without the animation used elsewhere.
        drawer.open();
        updateHeader();
    }

    private void updateFlairList() {
        // With no achieved rewards the instructions take the arrow's place, and the arrow is only
        // made invisible so the layout keeps its space.
        if (flairListAdapter.getCount() == 0) {
            instructionsContainer.setVisibility(View.VISIBLE);
            expandArrow.setVisibility(View.INVISIBLE);
        } else {
            instructionsContainer.setVisibility(View.INVISIBLE);
            expandArrow.setVisibility(View.VISIBLE);
        }
    }

    private void updateHeader() {
        // Each TextView is null-checked, so a layout without one of them is skipped. In scoped
        // mode the counts cover only the current store, e.g. 3 here and 5 elsewhere shows 3.
        if (pointCountText != null)
            pointCountText.setText(AppContext.getSession().pointsCurrent);
        if (unlockCountText != null)
            unlockCountText.setText(String.valueOf(inScopeRewards == null ? 0 : inScopeRewards.size()));
        if (redeemCountText != null)
            redeemCountText.setText(String.valueOf(inScopePromos == null ? 0 : inScopePromos.size()));
    }

    private void unlockViewClicked(View view, int position, int groupPosition) {
        // The clicked view is assumed to be an UnlockableRewardCell. A collapsed cell first closes
        // the earlier expansion (every visible row in flat mode, only the last expanded cell in
        // scoped mode), then expands and is remembered. An expanded cell collapses and the memory
        // is cleared, so at most one row stays expanded.
        UnlockableRewardCell cell = (UnlockableRewardCell) view;
        boolean shouldExpand = cell.isCollapsed();
        if (shouldExpand) {
            if (!useScope)
                collapseAllUnlockRewards();
            else
                collapseLastExpanded();
            expandedCell = cell;
            cell.expand();
            expandedRowIndex = position;
            expandedRowGroupIndex = groupPosition;
        } else {
            expandedRowIndex = -1;
            expandedRowGroupIndex = -1;
            cell.collapse();
        }
    }

    private void collapseLastExpanded() {
        // The tag is the row index set by getUnlockableView. If the cell has been recycled to
        // another row, the tag no longer equals expandedRowIndex and the cell is left alone. For
        // example, expanded row 4 now showing row 9 has tag 9, not 4. The reference is dropped
        // whenever a tag exists.
        if (expandedCell != null) {
            Object tag = expandedCell.getTag();
            if (tag != null) {
                int index = (Integer) tag;
                if (expandedRowIndex == index)
                    expandedCell.collapse();
                expandedCell = null;
            }
        }
    }

    // Collapses all the unlock rewards in unlockList.
    private void collapseAllUnlockRewards() {
        // getChildAt indexes the rows currently on screen, not adapter positions. Indices past the
        // visible rows return null and are skipped.
        int count = unlockListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            UnlockableRewardCell cell = (UnlockableRewardCell) unlockList.getChildAt(i);
            if (cell != null)
                cell.collapse();
        }
    }

    /**
     * Return a view corresponding to the unlockable reward item for its position
     * @param rowIndex    index of list the reward item is located at
     * @param groupIndex  group the reward item belongs to, or -1 when not grouped
     * @param convertView The old view to overwrite, if one is passed
     * @param parent      The parent that this view will eventually be attached to
     * @param rewards     List of rewards to draw from
     * @return the unlockable reward view item.
     */
    private View getUnlockableView(int rowIndex, int groupIndex, View convertView, ViewGroup parent, List<JSONObject> rewards) {
        // Reuses the recycled cell, binds its reward, and expands it if it is the remembered row.
        // Flat mode compares only the row because the group is always -1. The tag is set to the
        // row index for collapseLastExpanded.
        if (convertView == null)
            convertView = new UnlockableRewardCell(getContext());
        UnlockableRewardCell rewardCell = (UnlockableRewardCell) convertView;
        rewardCell.setReward(rewards.get(rowIndex));
        if (useScope) {
            if (expandedRowIndex == rowIndex && expandedRowGroupIndex == groupIndex){
                rewardCell.expand();
            }
        } else {
            if (expandedRowIndex == rowIndex)
                rewardCell.expand();
        }
        convertView.setTag(rowIndex);
        return convertView;
    }

    /**
     * Return a view corresponding to the offer item for its position
     * @param rowIndex    index of list the offer item is located at
     * @param convertView The old view to overwrite, if one is passed
     * @param parent      The parent that this view will eventually be attached to
     * @param promos  List of promos to draw from
     * @return the offer view item.
     */
    private View getRedeemView(int rowIndex, View convertView, ViewGroup parent, List<SiPromo> promos) {
        // Reuses the recycled OfferCell and binds the promo at rowIndex from the list the caller
        // chose.
        if (convertView == null)
            convertView = new OfferCell(getContext());
        ((OfferCell) convertView).setRedeemItem(promos.get(rowIndex));
        return convertView;
    }

    private void expandList(ExpandableListView expandableListView, ExpandableListAdapter expandableListAdapter)
    {
        // Expands every group the adapter reports, which is both groups for the two adapters here.
        for (int i = 0; i < expandableListAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    private View getHeader(int groupIndex, View convertView, ViewGroup parent){
        // Group 0 shows the selected merchant's address1 with the pin on blue. Any other group
        // shows "Other Stores" without the pin on grey. Every field is set on each call, so a
        // reused header never keeps the other group's look.
        if (convertView == null) {
           convertView = LayoutInflater.from(getContext()).inflate(R.layout.location_header, parent, false);
        }
        if (groupIndex == 0) {
            ((TextView)convertView.findViewById(R.id.location)).setText(AppContext.selectedMerchant.address1);
            convertView.findViewById(R.id.pinImage).setVisibility(View.VISIBLE);
            convertView.setBackgroundResource(R.color.headerBlue);
        } else {
            ((TextView)convertView.findViewById(R.id.location)).setText("Other Stores");
            convertView.findViewById(R.id.pinImage).setVisibility(View.GONE);
            convertView.setBackgroundResource(R.color.headerGrey);
        }
        return convertView;
    }

}

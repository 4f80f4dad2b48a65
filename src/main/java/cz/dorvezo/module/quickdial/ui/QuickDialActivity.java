/*
 * Shows quick-dial entries either as a grid of buttons sized to fit the screen or as a list, and
 * only one of the two is visible at a time. Both the table adapter and the list adapter work from
 * the same mListItems list, loaded through QuickDialUtil. onResume and settings changes rebuild
 * both views from storage. Edits come back through onActivityResult, with the slot id as the
 * request code, and each accepted change saves the list and refreshes both views. The chosen mode
 * is kept in the "lastUsedQDMode" option, and edit mode switches both adapters and the add row
 * together.
 */
package cz.dorvezo.module.quickdial.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SettingsObserver;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.Util;

import java.util.List;

public final class QuickDialActivity extends SoftphoneListActivity implements SettingsObserver
{
    /**
     * Used as both item width and height when the theme supplies no quick-dial button bitmap.
     */
    private static final int ITEM_MIN_SIZE = 60;
    /**
     * Share of each item's height given to the name text; the button bitmap fills the remaining 65
     * percent.
     */
    private static final int HEIGHT_NAME_PERCENT_ITEM = 35;
    /**
     * The margins and the minimum horizontal gap are one hundredth of SCREEN_HEIGHT; vertically,
     * items may touch.
     */
    private static final int TABLE_MARGIN_V = SCREEN_HEIGHT / 100;
    private static final int TABLE_MARGIN_H = SCREEN_HEIGHT / 100;
    private static final int ITEM_GAP_V_MIN = 0;
    private static final int ITEM_GAP_H_MIN = SCREEN_HEIGHT / 100;

    /**
     * Values stored in the "lastUsedQDMode" option and compared case-insensitively in onCreate.
     */
    private static final String MODE_TABLE_VALUE = "buttons";
    private static final String MODE_LIST_VALUE = "list";
    private static final String MODE_STATE_KEY = "mode";

    /**
     * These serve both as mode values and as the ids of the mode-switch menu items, so
     * onOptionsItemSelected tells them apart from R.id.menu_edit and R.id.menu_cancel_edit by id.
     */
    private static final int SHOW_TABLE = 0;
    private static final int SHOW_LIST = 1;

    private int mModeViewShow = SHOW_TABLE;
    /**
     * Kept across init() calls, because onResume and onSettingsChanged reapply it after
     * rebuilding.
     */
    private boolean mIsEditable = false;

    private QuickDialTableAdapter mTableAdapter;
    private LinearLayout mTableView;
    private QuickDialListAdapter mListAdapter;
    private DragLayer mDragLayer;
    private LinearLayout mContainsTableView;
    private View mViewContainList;
    private TextView mViewEmptyForList;
    /**
     * Shared list: the list adapter is built on it and the table adapter receives it through
     * setListItems, so changes made here reach both views.
     */
    private List<QuickDialItem> mListItems;
    private View mViewAddItemForList;

    @Override
    protected void onActivityResult(int itemId, int resultCode, Intent data)
    {
        // A result can arrive before init() has loaded the list, so it is loaded here on demand.
        if (mListItems == null)
        {
            mListItems = QuickDialUtil.load(this);
        }

        // itemId is the request code, which is the slot id passed to startActivityForResult or
        // given to clearEntry.
        switch (resultCode)
        {
            case RESULT_OK:
                if (data == null)
                {
                    return;
                }

                QuickDialItem item = QuickDialItem.getFromIntent(data);

                // Missing or invalid items are dropped without saving or refreshing.
                if (item == null || !item.isValid())
                {
                    return;
                }

                // The avatar is loaded by slot id, so the edit screen is expected to have stored
                // the photo under that id.
                item.setBitmapAvatar(QuickDialUtil.loadPhoto(this, item.getId()));

                QuickDialUtil.addToList(mListItems, item);
                break;
            case RESULT_FIRST_USER:
                // Table cell ids equal their index in the table adapter, so the slot id also
                // locates the view to reset.
                QuickDialUtil.removeId(mListItems, itemId);
                mTableAdapter.resetViewAt(itemId);
                break;
            default:
                return;
        }

        // Saving happens for both additions and removals; refresh() is skipped until initListView
        // has created the list adapter.
        QuickDialUtil.save(this, mListItems);
        if (mListAdapter != null)
        {
            refresh();
        }
    }

    /**
     * Reuses the removal branch of onActivityResult; data is not read on that path, so null is
     * fine.
     */
    public void clearEntry(int id)
    {
        onActivityResult(id, RESULT_FIRST_USER, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(MODE_STATE_KEY, mModeViewShow);
    }

    private void init()
    {
        // Reloads from storage and replaces the shared list, so both views are rebuilt against the
        // new instance.
        mListItems = QuickDialUtil.load(this);
        initTableView();
        initListView();
    }

    private void initTableView()
    {
        // Clearing first stops repeated init() calls from stacking rows and lets item ids start
        // again at 0.
        mTableView.removeAllViews();
        mTableAdapter.clear();

        calculateAndSetupTable();

        mTableAdapter.setListItems(mListItems);
        // The drag layer must be applied after the new rows exist.
        mDragLayer.applyDragView(mTableView);
    }

    public void initListView()
    {
        mListAdapter = new QuickDialListAdapter(this, mListItems);
        setListAdapter(mListAdapter);
    }

    private void refresh()
    {
        // Refreshes the table, its listeners, the list, the empty text and the add row in one
        // pass, after any change to mListItems or mIsEditable.
        mTableAdapter.notifyDataSetChanged();
        mTableAdapter.updateListeners();
        mContainsTableView.invalidate();
        mListAdapter.notifyDataSetChanged();
        getListView().invalidateViews();
        // The empty text shows only when there are no items, and the add row only in edit mode.
        mViewEmptyForList.setVisibility(mListItems.isEmpty() ? View.VISIBLE : View.GONE);
        mViewAddItemForList.setVisibility(mIsEditable ? View.VISIBLE : View.GONE);

        if (mIsEditable)
        {
            // always scroll to top when edit mode is active
            getListView().setSelection(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SoftphoneApplication.addSettingsObserver(this);

        setContentView(R.layout.quick_dial_table);

        // The intent's mode is replaced a few lines below by the saved option.
        mModeViewShow = getIntent().getIntExtra(MODE_STATE_KEY, SHOW_TABLE);

        mContainsTableView = (LinearLayout) findViewById(R.id.quick_dial);

        mTableView = new LinearLayout(this);
        mTableView.setOrientation(LinearLayout.VERTICAL);

        mTableAdapter = new QuickDialTableAdapter(this);

        LinearLayout.LayoutParams layoutParamsTable = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        layoutParamsTable.topMargin = TABLE_MARGIN_V;
        layoutParamsTable.leftMargin = TABLE_MARGIN_H;
        mContainsTableView.addView(mTableView, layoutParamsTable);

        mDragLayer = (DragLayer) findViewById(R.id.quick_drag_layer);
        mDragLayer.setDragController(mTableAdapter.getDragController());

        mViewContainList = findViewById(R.id.quick_dial_list);
        mViewEmptyForList = (TextView) findViewById(R.id.empty);
        TextView viewTextAddToList = (TextView) findViewById(R.id.text_add);
        viewTextAddToList.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);
        mViewEmptyForList.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        mViewAddItemForList = findViewById(R.id.layout_add);
        ((ImageView) findViewById(R.id.add)).setImageDrawable(Assets.Images.generalAdd.asDrawable());
        mViewAddItemForList.getLayoutParams().height = Util.getRowHeight();
        mViewAddItemForList.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The new item takes the first free slot, and that slot id is used as the request
                // code so onActivityResult knows which slot it is.
                int newId = QuickDialUtil.getFirstFreeSlot(mListItems);
                Intent intent = new Intent(QuickDialActivity.this, QuickDialEditActivity.class);

                new QuickDialItem(newId).putToIntent(intent);
                startActivityForResult(intent, newId);
            }
        });

        {
            // The last mode chosen from the menu overrides the mode passed in the intent.
            boolean isListMode = Instance2.Settings.getOptionValue("lastUsedQDMode").equalsIgnoreCase(MODE_LIST_VALUE);
            switchModeView(isListMode ? SHOW_LIST : SHOW_TABLE);
        }
    }

    @Override
    protected void onResume()
    {
        // init() must come first: setEditMode returns early while either adapter is null.
        init();
        setEditMode(mIsEditable);
        super.onResume();
    }

    private void switchModeView(int mode)
    {
        mModeViewShow = mode;

        // Exactly one of the drag layer (table) and the list container is visible.
        mDragLayer.setVisibility(mode==SHOW_TABLE?View.VISIBLE:View.GONE);
        mViewContainList.setVisibility(mode!=SHOW_LIST?View.GONE:View.VISIBLE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        SoftphoneApplication.removeSettingsObserver(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The menu is rebuilt each time. Its first item switches to the other mode and carries
        // that mode as its id, followed by the edit or cancel-edit menu.
        menu.clear();
        if (mModeViewShow == SHOW_TABLE)
        {
            menu.add(0, SHOW_LIST, 0, R.string.list_view);
        }
        else
        {
            menu.add(0, SHOW_TABLE, 0, R.string.buttons);
        }
        getMenuInflater().inflate(mIsEditable ? R.menu.quick_dial_table_edit_mode : R.menu.quick_dial_table, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        if (item.getItemId() == SHOW_LIST || item.getItemId() == SHOW_TABLE)
        {
            switchModeView(item.getItemId());

            String valueOptionSave = (item.getItemId()==SHOW_LIST) ? MODE_LIST_VALUE : MODE_TABLE_VALUE;
            // Saving the choice makes the next onCreate open in this mode.
            Instance2.Settings.setOptionValue("lastUsedQDMode", valueOptionSave);
        }
        else if(item.getItemId() == R.id.menu_edit || item.getItemId() == R.id.menu_cancel_edit)
        {
            // menu_edit turns edit mode on and menu_cancel_edit turns it off.
            setEditMode(item.getItemId()==R.id.menu_edit);
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        switch (keyCode)
        {
            // Back leaves edit mode first; otherwise it asks a MainTabActivity parent to show its
            // home tab. Either way the key is consumed.
            case KeyEvent.KEYCODE_BACK:
                if (mIsEditable)
                {
                    setEditMode(false);
                }
                else
                {
                    if (getParent() instanceof MainTabActivity)
                    {
                        ((MainTabActivity) getParent()).setTabHome();
                    }
                }
                break;
            // The call key dials the focused table button, using the view id as the slot id.
            // Without table focus, control falls through to the default branch.
            case KeyEvent.KEYCODE_CALL:
            {
                final View focusedView = getCurrentFocus();
                if (mTableView.hasFocus() && focusedView != null)
                {
                    QuickDialItem qd = mTableAdapter.getItemWithId(focusedView.getId());
                    if (qd != null)
                    {
                        SoftphoneApplication.sInstance.dial(this,
                                QuickdialCallEntry.createFromNumber(qd.getNumber()),
                                DialActionSet.dialActionSetForSingleTap());
                    }
                    break;
                }
            }
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onSettingsChanged()
    {
        // mTableView is null before onCreate builds it, and init() needs it.
        if (mTableView != null)
        {
            init();
            setEditMode(mIsEditable);
        }
    }

    private void setEditMode(boolean isEdit)
    {
        mIsEditable = isEdit;
        // Before the adapters exist, only the flag is stored; onResume applies it later.
        if(mTableAdapter==null || mListAdapter==null)
        {
            return;
        }
        mTableAdapter.setEditable(isEdit);
        mListAdapter.setEditable(isEdit);
        refresh();
    }

    /** calculate number of items only with disregard the final size */
    private int getNumberOfItems(int itemGapMin, int itemSize, int tableSize)
    {
        // n items need only n - 1 gaps, so one gap is added to the table size. For example, with a
        // gap of 10, a size of 60 and a table of 300: (300 + 10) / 70 = 4.
        int sizeMinForAnItem = itemGapMin + itemSize;
        int number = (tableSize + itemGapMin) / sizeMinForAnItem;
        return number;
    }

    /**
     * Computes the gap between items so that the indicated number of items fills the table size.
     *
     * @return gap
     */
    private int getItemGap(int numberOfItems, int itemSize, int tableSize)
    {
        // This is the step from one item start to the next, chosen so the last item ends at the
        // table edge. Table 300, size 60, 4 items gives 240/3 = 80, so the gap is 20. A single
        // item has no gap, so 0 is returned for it.
        if (numberOfItems == 1)
        {
            return 0;
        }
        int sizeRealForAnItem = (tableSize - itemSize) / (numberOfItems - 1);
        return sizeRealForAnItem - itemSize;
    }

    private void calculateAndSetupTable()
    {
        int tableWidth = SCREEN_WIDTH - (TABLE_MARGIN_H * 2);
        // The table height is 87 percent of the screen, less one vertical margin (or two when a
        // bottom margin is configured) and the notification bar.
        int tableHeight = SCREEN_HEIGHT * 87 / 100 - (Settings.quickDialTableMarginBottom ? 2 : 1) * TABLE_MARGIN_V - Util.getNotificationBarHeight(this);

        Bitmap bitmapQdButton = ThemeManager.getQuickDialButton();
        int itemWidth = bitmapQdButton == null ? ITEM_MIN_SIZE : bitmapQdButton.getWidth();
        int itemHeight = bitmapQdButton == null ? ITEM_MIN_SIZE : bitmapQdButton.getHeight();
        // This stretches the height so the bitmap keeps 65 percent of it: a 65 pixel bitmap gives
        // 65 * 100 / 65 = 100, leaving 35 pixels for the name.
        itemHeight = itemHeight * 100 / (100-HEIGHT_NAME_PERCENT_ITEM);

        int maxItemsH = getNumberOfItems(ITEM_GAP_H_MIN, itemWidth, tableWidth);
        int maxItemsV = getNumberOfItems(ITEM_GAP_V_MIN, itemHeight, tableHeight);

        int itemGapRealH = getItemGap(maxItemsH, itemWidth, tableWidth);
        // Without vertical centering, rows are stacked from the top with no gap.
        int itemGapRealV = Settings.quickDialTableVerticalAlignCenter ? getItemGap(maxItemsV, itemHeight, tableHeight) : 0;

        // The name text is about 9 percent of the item height: 100 * 27 / 3 / 100 = 9 pixels, and
        // the label text is five sixths of that.
        int textSize = itemHeight * 27 / 3 / 100;

        for (int indexViewRow = 0; indexViewRow < maxItemsV; indexViewRow++)
        {
            LinearLayout rowView = new LinearLayout(this);
            for (int indexViewCol = 0; indexViewCol < maxItemsH; indexViewCol++)
            {
                View itemView = getLayoutInflater().inflate(R.layout.quick_dial_item, null);

                ((TextView) itemView.findViewById(R.id.name)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                ((TextView) itemView.findViewById(R.id.label)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 5 / 6);

                LinearLayout.LayoutParams layoutParamsItem = new LinearLayout.LayoutParams(itemWidth, itemHeight);

                // Margins go only before the second and later columns and rows, matching the n - 1
                // gaps assumed by getItemGap.
                if (indexViewCol != 0)
                {
                    layoutParamsItem.leftMargin = itemGapRealH;
                }

                if (indexViewRow != 0)
                {
                    layoutParamsItem.topMargin = itemGapRealV;
                }

                // Ids run 0, 1, 2 ... in row-major order, because each id is the adapter size
                // before add. These ids are the slot ids used by resetViewAt, getItemWithId and
                // the call key.
                itemView.setId(mTableAdapter.size());
                mTableAdapter.add(itemView);

                rowView.addView(itemView, layoutParamsItem);
            }

            mTableView.addView(rowView);
        }
    }
}

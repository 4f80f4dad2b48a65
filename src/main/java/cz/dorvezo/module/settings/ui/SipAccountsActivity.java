package cz.dorvezo.module.settings.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.dragdrop.OnDragListener;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.components.SipAccountListView;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

import java.util.List;

/**
 * This class defines SipAccounts activity. The activity allows manipulation of
 * sip accounts.
 */
public class SipAccountsActivity extends SettingsBaseActivity implements OnDragListener
{

    /** Id of the dialog shown when a new account can't be created */
    private static final int DIALOG_ERROR_NEW_ACCOUNT = 1;

    /** View of 'add new account' button */
    private LinearLayout mAddAccountView;
    /** Container for generic list of enabled sip accounts */
    private SipAccountListView mEnabledListView;
    /** Container for generic list of disabled sip accounts */
    private SipAccountListView mDisabledListView;
    /** Main drag controller */
    private DragController mDragController = null;
    /** Scroll view for drag and drop in sip accounts */
    private DragScrollView mDragScrollView = null;
    /** Main drag layer */
    private DragLayer mDragLayer = null;
    /** Container for icon and text legend */
    private LinearLayout mIconLegendTextLayoutView;
    /** Button edit list */
    private ImageButton mButtonEnableDrag = null;
    /** Show arrows and drag listviews */
    private boolean mIsDragMode = false;

    /**
     * Set the root view to be scrollable/unscrollable. It depends on
     * DragScrollView.setScrollable(..) and change the value directly.
     * 
     * @param scrollable
     *            If true, then the view can be scrolled.
     */
    @Override
    public void setScrollableRootView(boolean scrollable)
    {
        // Clickability follows scrollability, so while the root view can't scroll it also takes no
        // clicks.
        mDragScrollView.setScrollable(scrollable);
        mDragScrollView.setClickable(scrollable);
    }

    /**
     * Create providers activity, or show an error dialog when the maximum
     * account count has been reached
     */
    private void createProvidersActivity()
    {
        int maxAcounts = Settings.accountManagement.getMaxAccountCount();
        // A limit of -1 skips this check. The error dialog appears only when the limit equals the
        // account count minus one. Otherwise whitelabel builds open their own account dialog and
        // other builds open the provider list.
        if( maxAcounts != -1 && maxAcounts == InstanceEx.Registration
            .getAccountCount() - 1 )
        {
            showDialog(DIALOG_ERROR_NEW_ACCOUNT);
        }
        else if( Settings.whitelabel )
        {
            Util.startWhitelabelAccountDialog(this, true);
        }
        else
        {
            startActivity(new Intent(this, ProviderListActivity.class));
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sorting runs before the lists are filled, so the lists show disabled accounts after the
        // enabled ones.
        sortAccountList();
        refreshLists();
    }

    /**
     * Refresh list of sip accounts in both views SipAccountListView
     */
    private void refreshLists()
    {
        List<ListData> enabledList = Util.getEnabledAccounts();
        List<ListData> disabledList = Util.getDisabledAccounts();
        mEnabledListView.setListData(enabledList);
        mDisabledListView.setListData(disabledList);
        // Both lists are told when there are no accounts at all, not only when their own half is
        // empty.
        boolean empty = enabledList.isEmpty() && disabledList.isEmpty();
        mEnabledListView.setBothEmpty(empty);
        mDisabledListView.setBothEmpty(empty);

        // INVISIBLE keeps the button's space in the layout while there is nothing to reorder.
        mButtonEnableDrag.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);

        // fillData runs after the data and the empty flag are set, so the rows are built from the
        // new state.
        mEnabledListView.fillData();
        mDisabledListView.fillData();
    }

    /**
     * Moves disabled sip accounts to the bottom of the account list.
     */
    private void sortAccountList()
    {
        XMLTree[] accountTreeList = Util.getAccounts();
        // With fewer than two accounts there is nothing to reorder.
        if( accountTreeList != null && accountTreeList.length >= 2 )
        {
            int moved = 0;
            for( int index = 0; index < accountTreeList.length; index++ )
            {
                String isDisabled = accountTreeList[index]
                    .getAttribute("disabled");
                if( isDisabled != null
                    && isDisabled.equals("1") )
                {
                    // Each disabled account is sent to the last position, behind the enabled ones.
                    Instance2
                        .Registration
                        .moveAccount(index - moved, accountTreeList.length - 1);
                    moved++;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch( id )
        {
            case DIALOG_ERROR_NEW_ACCOUNT:
                dialog = Util
                    .createAlertDialog(
                                this,
                                R.string.error,
                                R.string.can_not_create_account,
                                null,
                                null,
                                R.string.ok,
                                null);
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected View createMainView()
    {
        return getLayoutInflater().inflate(R.layout.sip_accounts, null);
    }

    @Override
    protected View decorateMainView(View mainView)
    {
        mainView.setBackgroundColor(Color.WHITE);
        return mainView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mIconLegendTextLayoutView = (LinearLayout) this
            .findViewById(R.id.sip_accounts_icon_legend_text_layout);
        if( !Settings.showSipAccountsListLegend )
        {
            findViewById(R.id.sip_accounts_icon_legend_table).setVisibility(
                                                                            View.GONE);
            mIconLegendTextLayoutView.setVisibility(View.GONE);
        }

        mEnabledListView = (SipAccountListView) this
            .findViewById(R.id.sip_accounts_enabled);
        mDisabledListView = (SipAccountListView) this
            .findViewById(R.id.sip_accounts_disabled);

        // Only the second list is switched to the disabled type. The first list keeps its default
        // type.
        mDisabledListView.setEnabledType(false);
        mButtonEnableDrag = (ImageButton) this
            .findViewById(R.id.sip_account_button_drag_enable);
        mButtonEnableDrag
            .setImageDrawable(mIsDragMode
                ? Assets.Images.dragdropEditButton.asDrawable()
                : Assets.Images.dragdropIconButton.asDrawable());
        mButtonEnableDrag.setOnClickListener(new View.OnClickListener() {

            /** Click event for button edit list */
            @Override
            public void onClick(View src)
            {
                // Each toggle rebuilds both lists and swaps the icon, so the icon always matches
                // the mode.
                mIsDragMode = !mIsDragMode;
                mEnabledListView.setDragMode(mIsDragMode);
                mDisabledListView.setDragMode(mIsDragMode);

                mEnabledListView.fillData();
                mDisabledListView.fillData();

                mButtonEnableDrag
                    .setImageDrawable(mIsDragMode
                        ? Assets.Images.dragdropEditButton.asDrawable()
                        : Assets.Images.dragdropIconButton.asDrawable());

            }
        });
        // Both lists start outside drag mode, matching the initial false of mIsDragMode.
        mEnabledListView.setDragMode(false);
        mDisabledListView.setDragMode(false);

        refreshLists();

        mDragScrollView = (DragScrollView) this
            .findViewById(R.id.sip_account_scroll_view);
        mDragScrollView.setClickable(false);

        // Drag and drop initialization
        mDragController = new DragController(this);
        mDragController.setAlphaBg(0xD0);
        mDragController.setDrawBg(false);
        mDragController.setDragListener(this);

        mDragLayer = (DragLayer) this.findViewById(R.id.sip_account_drag_layer);
        mDragLayer.setDragController(mDragController);

        mEnabledListView.setDragController(mDragController);
        mDisabledListView.setDragController(mDragController);

        Intent myIntent = getIntent();
        boolean createProvidersActivity = myIntent
            .getBooleanExtra("CreateProvidersActivity", false);
        if( createProvidersActivity )
        {
            // The extra is removed after use, so this intent does not open the provider flow a
            // second time.
            myIntent.removeExtra("CreateProvidersActivity");
            createProvidersActivity();
        }

        // This row must exist before updateTheme runs, because updateTheme adds it to the layout.
        mAddAccountView = this
            .createChildRow(getString(R.string.add_new_provider), true);
        mAddAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item)
            {
                createProvidersActivity();
            }
        });

        updateTheme();
    }

    /**
     * Sets the icon of the specified image view
     * 
     * @param idImageView
     *            id of the view
     * @param url
     *            new icon
     */
    private void updateLegendImageView(int idImageView, URL url)
    {
        final ImageView iconView = (ImageView) findViewById(idImageView);
        iconView.setImageDrawable(url.asDrawable());
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        // Every legend icon gets the row image height. CENTER_INSIDE keeps the icon within that
        // height without stretching it.
        lp.height = Util.getRowImageSize();
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    /** Sets theme from the app */
    private void updateTheme()
    {
        LinearLayout addAccountView = (LinearLayout) this
            .findViewById(R.id.sip_accounts_add_new);
        addAccountView.addView(mAddAccountView);
        addAccountView.addView(mControlFactory.createSeparatorView());
        mIconLegendTextLayoutView.addView(mControlFactory
            .createSeparatorView());
        mIconLegendTextLayoutView.addView(mControlFactory
            .createRowTitleView(getString(R.string.icon_legend)));

        final int heightImage = Assets.Images.dragdropEditButton.asDrawable()
            .getIntrinsicHeight();
        final int widthImage = Assets.Images.dragdropEditButton.asDrawable()
            .getIntrinsicWidth();
        // The button is half as large again as its icon. A 40 px icon gives a 60 px button.
        mButtonEnableDrag.getLayoutParams().height = heightImage * 3 / 2;
        mButtonEnableDrag.getLayoutParams().width = widthImage * 3 / 2;
        mButtonEnableDrag.setBackgroundColor(Color.WHITE);

        updateTextSize(R.id.enabled_accounts, ControlFactory.TEXT_SUBTITLE_SIZE);
        updateTextSize(R.id.disabled_accounts, ControlFactory.TEXT_SUBTITLE_SIZE);

        updateTextSize(R.id.sip_outgoing, TEXT_SMALL_SIZE);
        updateTextSize(R.id.sip_incoming, TEXT_SMALL_SIZE);
        updateTextSize(R.id.sip_incoming_bgr, TEXT_SMALL_SIZE);
        updateTextSize(R.id.sip_incoming_push, TEXT_SMALL_SIZE);

        this.updateLegendImageView(R.id.sip_account_icon_incoming,
                                   Assets.Images.statusIconIncoming);
        this.updateLegendImageView(R.id.sip_account_icon_incoming_bgr,
                                   Assets.Images.statusIconIncomingBgr);
        this.updateLegendImageView(R.id.sip_account_icon_incoming_push,
                                   Assets.Images.statusIconIncomingPush);
        this.updateLegendImageView(R.id.sip_account_icon_outcoming,
                                   Assets.Images.statusIconChoose);

    }

    /**
     * This method set color and text size of a TextView
     * 
     * @param id
     *            is the ID of the TextView
     * @param textSize
     *            is the new text size
     */
    private void updateTextSize(int id, int textSize)
    {
        TextView listTitleView = (TextView) this.findViewById(id);
        // The size is in raw pixels, not scaled units.
        listTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        listTitleView.setTextColor(Color.BLACK);
    }

    /**
     * Called when the drag action starts
     * 
     * @param source
     *            The source where the drag occurs
     * @param dragInfo
     *            dragged object view
     */
    @Override
    public void onDragStart(DragSource source, Object dragInfo,
            int dragAction)
    {
        // The enabled list gets the first chance to claim the dragged item. The disabled list is
        // asked only when the enabled list returns false.
        if( !mEnabledListView.updateChildViewInDragStart((ListData) dragInfo) )
        {
            mDisabledListView.updateChildViewInDragStart((ListData) dragInfo);
        }
    }

    /**
     * Called when a dragged object is moving
     * 
     * @param screenX
     *            the x position on screen
     * @param screenY
     *            the y position on screen
     */
    @Override
    public void onDragging(int screenX, int screenY)
    {
        // Both lists receive every position, so either list can update its children for it.
        mEnabledListView.updateChildViewInDragging(screenX, screenY);
        mDisabledListView.updateChildViewInDragging(screenX, screenY);
    }

    /**
     * Called when the drag is ending
     * 
     * @param dragInfo
     *            data object
     */
    @Override
    public void onDragEnd(Object dragInfo)
    {
        // Scrolling and clicks on the root view are turned back on once a drag finishes.
        setScrollableRootView(true);
        // Indexes in the disabled list follow after the enabled ones. The
        // account is moved only when its position changed.
        final int first;
        int firstIndex = mEnabledListView.getFirstIndexDrag();
        if( firstIndex == -1 )
        {
            firstIndex = mDisabledListView.getFirstIndexDrag();
            // Positions in the disabled list continue after the enabled ones. With 3 enabled
            // accounts, index 1 in the disabled list is overall index 4.
            first = mEnabledListView.getListData().size() + firstIndex;
        }
        else
        {
            first = firstIndex;
        }
        final int last;
        int lastIndex = mEnabledListView.getLastIndexDrag();
        if( lastIndex == -1 )
        {
            lastIndex = mDisabledListView.getLastIndexDrag();
            last = lastIndex == -1 ? -1 : mEnabledListView.getListData().size() + lastIndex;
        }
        else
        {
            last = lastIndex;
        }
        // Nothing is moved when the drop lands where the drag started, or when a list reports -1.
        if( !(first == last || first == -1 || last == -1) )
        {
            Instance2.Registration.moveAccount(first, last);
        }

        ListData listData = (ListData) dragInfo;
        XMLTree account = InstanceEx.Registration
            .findAccountById(listData.mId);
        // Changes are made on a copy, which is then stored through Util.saveAccount. The account
        // that was found is not edited here.
        XMLTree workAccount = account.clone();
        String defaultAccountId = InstanceEx.Registration
            .getDefaultAccountId();
        // update it from both list and others will be undo. All of these from
        // bottom.
        if( mEnabledListView.updateChildViewInDragEnd(listData) )
        {
            // If accounts are enabled.
            workAccount.setAttribute("disabled", "0");
            Util.saveAccount(workAccount);

            // If there is no default account (deleted account), then set this
            // as a default account.
            if( TextUtils.isEmpty(defaultAccountId) )
            {
                InstanceEx.Registration.setDefaultAccountId(listData.mId);
            }
        }
        else if( mDisabledListView.updateChildViewInDragEnd(listData) )
        {
            // If accounts are disabled.
            workAccount.setAttribute("disabled", "1");
            Util.saveAccount(workAccount);
        }
        else
        {
            // update all lists (undo) and make sure the first controlled list
            // is the enable list
            if( !mEnabledListView.undoDrag(listData) )
            {
                mDisabledListView.undoDrag(listData);
            }
        }

        // Both lists are rebuilt from the stored accounts, so they show the move and the enabled
        // or disabled change.
        refreshLists();
    }
}

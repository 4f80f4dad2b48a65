/*
 * Lists number-rewriting or address-book matching rules and lets the user delete, add or edit
 * them, working on the global rewriter rules, the address-book matching rules, or an account's
 * rules passed in by intent. onCreate picks the mode and loads the rules into both an XMLTree and
 * an NRewriting. Each later change (a context-menu delete, a result from RewritingAddRuleActivity)
 * rebuilds both from the new XML. refreshListRules draws the NRewriting into reused rows, and
 * onResume calls it and then decides whether to show the override alert. When mIsGlobalSetting is
 * set, each change is also written back at once through saveGlobalRules, and saveAndClose always
 * returns the current XML as the activity result.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

import java.util.List;

public class RewritingActivity extends SettingsBaseActivity implements View.OnClickListener
{
    /**
     * Extra keys for the rules XML (sent to and returned from this screen and
     * RewritingAddRuleActivity), the number-versus-address-book flag and the global flag. A
     * non-empty rules XML on start forces account-level number rewriting, and the two flags are
     * then ignored.
     */
    public static final String INTENT_EXTRA_REWRITING_DATA   = "INTENT_EXTRA_REWRITING_DATA";
    public static final String INTENT_EXTRA_IS_NUMBER_REWRITING = "INTENT_EXTRA_IS_NUMBER_REWRITING";
    public static final String INTENT_EXTRA_GLOBAL_SETTING   = "INTENT_EXTRA_GLOBAL_SETTING";

    /**
     * Slots in the two-string array built by presentRule: the condition summary first, the action
     * summary second.
     */
    private static final int INDEX_STRING_CONDITIONS = 0;
    private static final int INDEX_STRING_ACTIONS    = 1;

    /**
     * Item id of the only entry that onCreateContextMenu adds.
     */
    private static final int MENU_DELETE             = 0;

    /**
     * Holds the two text views of a rule row; it is stored on the row under R.key.row_view_holder
     * so refreshListRules can reuse the row without searching its children.
     */
    private static class ViewHolder
    {
        FormTextView mTextCondition                  = null;
        FormTextView mTextAction                     = null;
    }

    /**
     * Container whose child at index i shows rule i; extra children from an earlier, longer list
     * stay in place but hidden.
     */
    private LinearLayout mListViewRules                 = null;
    /**
     * Shown only when the rule count is 0.
     */
    private View mTextViewNoRules                       = null;
    private CheckBox     mConfirmAccountOverrideCheckBox= null;
    /**
     * Wraps the separator, the confirm checkbox and its footer; onResume sets its visibility from
     * doShowOverrideDialAlert.
     */
    private LinearLayout mViewOverrideAlert             = null;
    private Button mButtonAddRule                       = null;
    /**
     * Clickable title rows returned by addRowTitleView; onClick matches clicked views against
     * these by identity.
     */
    private LinearLayout mViewHelp                      = null;
    private LinearLayout mViewTest                      = null;

    /**
     * True for number rewriting rules, false for address-book matching rules; this picks which
     * rule set is loaded and which setter saveGlobalRules calls.
     */
    private boolean mIsNumberRewriting                  = true;
    /**
     * True when changes are persisted immediately through saveGlobalRules rather than only
     * returned to the caller.
     */
    private boolean mIsGlobalSetting                    = true;
    /**
     * The same rules in two forms: the XMLTree is what gets passed to child screens and returned,
     * and the NRewriting is what the list is drawn from and what deletion edits. Each update
     * replaces both from one XML string so they stay in step.
     */
    private XMLTree mRewritingXml                      = null;
    private NRewriting mNRewriting                      = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A non-empty XML extra means the caller owns the rules (account-level number rewriting),
        // so the flags are fixed here rather than read from the intent.
        String xmlData = getIntent().getStringExtra(INTENT_EXTRA_REWRITING_DATA);
        if (TextUtils.isEmpty(xmlData))
        {
            mIsNumberRewriting = getIntent().getBooleanExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, true);
            mIsGlobalSetting = getIntent().getBooleanExtra(INTENT_EXTRA_GLOBAL_SETTING, true);
        }
        else
        {
            mIsNumberRewriting = true;
            mIsGlobalSetting = false;
            mRewritingXml = XMLTree.parse(xmlData);
        }

        ((View)mViewTest.getParent()).setVisibility(View.GONE);
        // Hidden until onResume works out whether any enabled account overrides the dial-out
        // account. This field and mViewTest are both built in createMainView, so they must already
        // exist after super.onCreate.
        mViewOverrideAlert.setVisibility(View.GONE);

        // Three sources: the address-book matching rules, the caller's XML, or the global rewriter
        // rules (null account). Only the global number case shows the Test row.
        if (!mIsNumberRewriting)
        {
            String addressBookSettingsString = InstanceEx.NumberRewriting.getABMatchingRules();
            mRewritingXml = XMLTree.parse(addressBookSettingsString);
            mNRewriting = new NRewriting(addressBookSettingsString);
        }
        else if (!mIsGlobalSetting)
        {
            // Re-serialises the parsed caller XML so that both forms start from identical text.
            mNRewriting = new NRewriting(mRewritingXml.toString());
        }
        else
        {
            ((View)mViewTest.getParent()).setVisibility(View.VISIBLE);
            String rewritingString = InstanceEx.NumberRewriting.getRewriterRules(null);
            mRewritingXml = XMLTree.parse(rewritingString);
            mNRewriting = new NRewriting(rewritingString);
        }

        // The checkbox mirrors an app-wide preference and writes each toggle straight back to it.
        mConfirmAccountOverrideCheckBox.setChecked(SoftphoneApplication.sAppContext.confirmRewriterOverride.get());
        mConfirmAccountOverrideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SoftphoneApplication.sAppContext.confirmRewriterOverride.set(isChecked);
            }
        });
    }

    @Override
    protected View createMainView()
    {
        // Builds, top to bottom: the rules block, the Help row, the Test row and the
        // override-alert block.
        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);

        // Add rules view
        mainView.addView(createRulesView());

        // Add Help and Test
        mViewHelp = addRowTitleView(mainView, R.string.number_rewriting_help);
        mViewTest = addRowTitleView(mainView, R.string.number_rewriting_test);

        // Add Override alert
        mConfirmAccountOverrideCheckBox = new CheckBox(this);
        LinearLayout checkBoxRow = createToggleSwitchRow(getString(R.string.number_rewriting_override_alert), mConfirmAccountOverrideCheckBox);
        View footer = mControlFactory.createTextFooter(getString(R.string.number_rewriting_override_alert_descr));
        mViewOverrideAlert = new LinearLayout(this);
        mViewOverrideAlert.setOrientation(LinearLayout.VERTICAL);
        mViewOverrideAlert.addView(mControlFactory.createSeparatorView());
        mViewOverrideAlert.addView(checkBoxRow);
        mViewOverrideAlert.addView(footer);
        mainView.addView(mViewOverrideAlert);

        return mainView;
    }

    /**
     * Adds a separator and a clickable title row inside a wrapper, and returns the inner row
     * rather than the wrapper. onClick compares against the inner row, while onCreate toggles the
     * Test row through its parent, the wrapper, so the separator and the row hide together.
     */
    private LinearLayout addRowTitleView(LinearLayout mainView, int resourceString)
    {
        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout content = createChildRow(getString(resourceString), true);
        content.setOnClickListener(this);
        childView.addView(mControlFactory.createSeparatorView());
        childView.addView(content);
        mainView.addView(childView);
        return content;
    }

    private View createRulesView()
    {
        LinearLayout rulesView = new LinearLayout(this);
        rulesView.setOrientation(LinearLayout.VERTICAL);
        rulesView.setGravity(Gravity.CENTER);

        // Add rules title view
        LinearLayout rulesHeaderView = new LinearLayout(this);
        // The title takes all spare width (zero width, weight 1), which pushes the add button to
        // the right edge.
        rulesHeaderView.addView(createChildRow(getString(R.string.number_rewriting_rules), false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        mButtonAddRule = new Button(this);
        Util.processAddButton(mButtonAddRule);
        mButtonAddRule.setOnClickListener(this);
        rulesHeaderView.addView(mButtonAddRule);
        rulesView.addView(rulesHeaderView);

        // Add rules footer view
        mTextViewNoRules = mControlFactory.createTextFooter(getString(R.string.number_rewriting_rules_nothing));
        rulesView.addView(mTextViewNoRules);

        // Add cell container view for list rules
        mListViewRules = new LinearLayout(this);
        mListViewRules.setOrientation(LinearLayout.VERTICAL);
        // Vertical padding is one fortieth of the screen height, e.g. 40 px above and below on a
        // 1600 px tall screen.
        mListViewRules.setPadding(0, SCREEN_HEIGHT/40, 0, SCREEN_HEIGHT/40);
        rulesView.addView(mListViewRules);

        return rulesView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // The menu is rebuilt for each long-pressed row. The row's rule index, which
        // refreshListRules stores under R.key.row_data, travels in the item's intent.
        menu.clear();
        menu.add(0, MENU_DELETE, 0, R.string.delete).setIntent(new Intent().putExtra("data", ((Integer) view.getTag(R.key.row_data)).intValue()));
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case MENU_DELETE:
                // Falls back to index 0 if the extra is missing.
                int ruleIndex = item.getIntent().getIntExtra("data", 0);
                mNRewriting.removeRuleAt(ruleIndex);

                // The XML is regenerated from the edited NRewriting, saved if global, and parsed
                // back into mRewritingXml so that child screens and saveAndClose see the deletion.
                String ruleString = mNRewriting.getRulesXml();

                if (mIsGlobalSetting)
                {
                    saveGlobalRules(ruleString);
                }

                mRewritingXml = XMLTree.parse(ruleString);
                refreshListRules();
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Fills a row with a one-line summary: conditions joined by " AND ", actions joined by ",",
     * and "empty" for a side with no entries. For example, conditions STARTS_WITH "00" and
     * LENGTH_EQUALS "9" with actions REPLACE_WITH "1" and CONTINUE give "^00 AND ==9" and
     * "~1,next".
     */
    private void presentRule(ViewHolder viewHolder, Rule rule)
    {
        String presentStrings[] = { "", "" };
        String tmpConditionString = "";

        int total = rule.getConditions().size();
        if (total == 0)
        {
            presentStrings[INDEX_STRING_CONDITIONS] = "empty";
        }
        else
        {
            for (int indexCondition = 0; indexCondition < total; ++indexCondition)
            {
                tmpConditionString = getRuleConditionString(rule.getConditions().get(indexCondition));
                presentStrings[INDEX_STRING_CONDITIONS] += tmpConditionString;

                // Adds the separator after every element but the last; the index check alone
                // already implies total > 1.
                if (total > 1 && indexCondition < total -1)
                {
                    presentStrings[INDEX_STRING_CONDITIONS] += " AND ";
                }
            }
        }

        String tmpActionString = "";

        total = rule.getActions().size();
        if (total == 0)
        {
            presentStrings[INDEX_STRING_ACTIONS] = "empty";
        }
        else
        {
            for (int indexAction = 0; indexAction < total; ++indexAction)
            {
                tmpActionString = getRuleActionString(rule.getActions().get(indexAction));
                presentStrings[INDEX_STRING_ACTIONS] += tmpActionString;

                if (total > 1 && indexAction < total -1)
                {
                    presentStrings[INDEX_STRING_ACTIONS] += ",";
                }
            }
        }

        viewHolder.mTextCondition.setText(presentStrings[INDEX_STRING_CONDITIONS]);
        viewHolder.mTextAction.setText(presentStrings[INDEX_STRING_ACTIONS]);
    }

    /**
     * Condition types STARTS_WITH to LONGER_THAN map to a prefix before the parameter. Any other
     * type, or a null condition, renders as "", and a null parameter counts as "".
     */
    private String getRuleConditionString(RuleCondition condition)
    {
        if (condition != null)
        {
            String retString = "";
            String paramStr = condition.getParam() != null ? condition.getParam() : "";

            // Example: LONGER_THAN with "5" renders ">5", and EQUALS with a null parameter renders
            // "=".
            switch (condition.getType())
            {
                case RuleCondition.STARTS_WITH:
                    retString = "^" + paramStr;
                    break;

                case RuleCondition.DOES_NOT_START_WITH:
                    retString = "!^" + paramStr;
                    break;

                case RuleCondition.EQUALS:
                    retString = "=" + paramStr;
                    break;

                case RuleCondition.LENGTH_EQUALS:
                    retString = "==" + paramStr;
                    break;

                case RuleCondition.SHORTER_THAN:
                    retString = "<" + paramStr;
                    break;

                case RuleCondition.LONGER_THAN:
                    retString = ">" + paramStr;
                    break;

                default:
                    retString = "";
                    break;
            }

            return retString;
        }

        return "";
    }

    /**
     * Action type PREPEND puts the parameter before "_" and APPEND puts it after. CONTINUE and
     * OVERRIDE_DIAL_OUT_ACCOUNT ignore the parameter, and unknown types render as "".
     */
    private String getRuleActionString(RuleAction action)
    {
        if (action != null)
        {
            String retString = "";
            String paramStr = action.getParam() != null ? action.getParam() : "";

            // Example: REPLACE_WITH "1" renders "~1", PREPEND "0" renders "0_" and APPEND "0"
            // renders "_0".
            switch (action.getType())
            {
                case RuleAction.REPLACE_WITH:
                    retString = "~" + paramStr;
                    break;

                case RuleAction.PREPEND:
                    retString = paramStr + "_";
                    break;

                case RuleAction.APPEND:
                    retString = "_" + paramStr;
                    break;

                case RuleAction.CONTINUE:
                    retString = "next";
                    break;

                case RuleAction.OVERRIDE_DIAL_OUT_ACCOUNT:
                    retString = "dial-out";
                    break;

                default:
                    retString = "";
                    break;
            }

            return retString;
        }

        return "";
    }

    /**
     * Redraws the list from mNRewriting and reuses existing rows by position. All rows are hidden
     * first, then rows 0 to count-1 are shown or created and filled. Rows past the count stay
     * hidden, so a shorter list needs no removal.
     */
    private void refreshListRules()
    {
        for (int indexView = 0; indexView < mListViewRules.getChildCount(); indexView++)
        {
            mListViewRules.getChildAt(indexView).setVisibility(View.GONE);
        }

        int totalRules = mNRewriting.getRuleCount();
        if (totalRules == 0)
        {
            mTextViewNoRules.setVisibility(View.VISIBLE);
        }
        else
        {
            // Tracks the first and last shown rows to pick backgrounds. With 3 rules, row 0 gets
            // the top-rounded shape, row 1 keeps no_rounded_bg and row 2 gets the bottom-rounded
            // shape; a single rule gets the fully rounded one. Every row after the first is first
            // set to no_rounded_bg, so a reused row loses any earlier top or bottom shape.
            int indexTop = -1;
            int indexBottom = -1;

            mTextViewNoRules.setVisibility(View.GONE);
            for (int indexRule = 0; indexRule < totalRules; indexRule++)
            {
                View rowView = mListViewRules.getChildAt(indexRule);
                ViewHolder viewHolder = null;
                if (rowView == null)
                {
                    viewHolder = new ViewHolder();
                    rowView = createRuleRowView(viewHolder);
                    mListViewRules.addView(rowView);
                }
                else
                {
                    viewHolder = (ViewHolder) rowView.getTag(R.key.row_view_holder);
                    rowView.setVisibility(View.VISIBLE);
                }

                if (indexTop == -1)
                {
                    indexTop = indexRule;
                }
                else
                {
                    indexBottom = indexRule;
                    rowView.setBackgroundResource(R.drawable.no_rounded_bg);
                }

                presentRule(viewHolder, mNRewriting.getRuleAt(indexRule));
                // The index is stored on the row so the click and context-menu handlers read it
                // when they fire, not when the listener is created.
                rowView.setTag(R.key.row_data, indexRule);

                // Editing opens RewritingAddRuleActivity with the whole current XML and the row's
                // index as "edit_rule"; its result arrives in onActivityResult.
                rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(RewritingActivity.this, RewritingAddRuleActivity.class);
                        intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
                        intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
                        intent.putExtra(INTENT_EXTRA_GLOBAL_SETTING, mIsGlobalSetting);
                        intent.putExtra("INTENT_EXTRA_TITLE", RewritingActivity.this.getString(R.string.number_rewriting_rules_title));
                        intent.putExtra("edit_rule", ((Integer)view.getTag(R.key.row_data)).intValue());
                        startActivityForResult(intent, 0);
                    }
                });
                // A long press goes to this activity's onCreateContextMenu.
                rowView.setOnCreateContextMenuListener(this);
            }

            if (indexTop != -1)
            {
                if (indexBottom == -1)
                {
                    View onlyOneChildView = mListViewRules.getChildAt(indexTop);
                    onlyOneChildView.setBackgroundResource(R.drawable.rounded_bg);
                }
                else
                {
                    View topChildView = mListViewRules.getChildAt(indexTop);
                    topChildView.setBackgroundResource(R.drawable.top_rounded_bg);

                    View bottomChildView = mListViewRules.getChildAt(indexBottom);
                    bottomChildView.setBackgroundResource(R.drawable.bottom_rounded_bg);
                }
            }
        }
    }

    /**
     * Builds one row: the condition text on the left, the action text right-aligned in the
     * remaining width, and an edit icon. The holder is tagged on the row so the row can be reused.
     */
    private View createRuleRowView(ViewHolder viewHolder)
    {
        LinearLayout rowView = new LinearLayout(this);
        rowView.setGravity(Gravity.CENTER);
        rowView.setPadding(10, 3, 10, 3);

        LinearLayout containTextView = new LinearLayout(this);
        viewHolder.mTextCondition = createRuleTextView();
        containTextView.addView(viewHolder.mTextCondition);
        viewHolder.mTextAction = createRuleTextView();
        viewHolder.mTextAction.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        viewHolder.mTextAction.setTextColor(Color.parseColor("#06948f"));
        containTextView.addView(viewHolder.mTextAction, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        rowView.addView(containTextView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

        ImageView rightImage = new ImageView(this);
        rightImage.setImageDrawable(Assets.Images.generalEdit.asDrawable());
        rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rowView.addView(rightImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Util.getRowImageSize()));

        rowView.setTag(R.key.row_view_holder, viewHolder);
        rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ROW_HEIGHT));

        return rowView;
    }

    /**
     * Single-line, end-ellipsized bold text, so long rule summaries never wrap inside the
     * fixed-height row.
     */
    private FormTextView createRuleTextView()
    {
        FormTextView textView = new FormTextView(this);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        textView.setPadding(0, 0, 5, 0);
        return textView;
    }

    /**
     * True only in global mode, when some enabled account's own rules set the dial-out override.
     * Builds an NRewriting from each account's "rewriting" child (empty text when that child is
     * absent) and stops at the first match.
     */
    private boolean doShowOverrideDialAlert()
    {
        if (mIsGlobalSetting)
        {
            List<ListData> listDatasAccount = Util.getEnabledAccounts();

            for (ListData listData : listDatasAccount)
            {
                XMLTree rewriteXml = InstanceEx.Registration.findAccountById(listData.mId).getChild("rewriting");
                String rewriteStr = rewriteXml == null ? "" : rewriteXml.toString();
                NRewriting nRewritingTemp = new NRewriting(rewriteStr);
                if (nRewritingTemp.isOverrideDial())
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Android calls onActivityResult before onResume, so a rule added or edited in the child
        // screen is drawn here.
        refreshListRules();
        mViewOverrideAlert.setVisibility(doShowOverrideDialAlert() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void saveAndClose()
    {
        // The current XML is always returned to the caller under the same key that onCreate reads,
        // which is how account-level rules get back to their owner; global mode also persists it.
        Intent intent = new Intent();
        String ruleXml = mRewritingXml.toString();
        intent.putExtra(INTENT_EXTRA_REWRITING_DATA, ruleXml);
        setResult(RESULT_OK, intent);

        if (mIsGlobalSetting)
        {
            saveGlobalRules(ruleXml);
        }

        super.saveAndClose();
    }

    /**
     * Writes to the global rewriter rules (null account) or to the address-book matching rules,
     * depending on mIsNumberRewriting.
     */
    private void saveGlobalRules(String ruleXmlString)
    {
        if (mIsNumberRewriting)
        {
            InstanceEx.NumberRewriting.setRewriterRules(null, ruleXmlString);
        }
        else
        {
            InstanceEx.NumberRewriting.setABMatchingRules(ruleXmlString);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The add/edit screen and the test screen both use request code 0, so any RESULT_OK
        // carrying data replaces both rule forms.
        if (resultCode == RESULT_OK && data != null)
        {
            String childRewriting = data.getStringExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA);
            mRewritingXml = XMLTree.parse(childRewriting);
            mNRewriting = new NRewriting(childRewriting);

            if (mIsGlobalSetting)
            {
                saveGlobalRules(childRewriting);
            }
        }
    }

    /**
     * Routes clicks from the Help row, the Test row and the add button by view identity; rule rows
     * get their own listeners in refreshListRules.
     */
    @Override
    public void onClick(View view)
    {
        if (view == mViewHelp)
        {
            Intent intent = new Intent(this, RewritingHelpActivity.class);
            // The help screen shows number-rewriting or address-book text based on this flag.
            intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting_help_title));
            startActivity(intent);
        }
        else if (view == mViewTest)
        {
            Intent intent = new Intent(this, RewritingTestActivity.class);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting_test_title));
            startActivityForResult(intent, 0);
        }
        else if (view == mButtonAddRule)
        {
            // Adding passes the whole current XML with no "edit_rule" index.
            Intent intent = new Intent(this, RewritingAddRuleActivity.class);
            intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
            intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
            intent.putExtra(INTENT_EXTRA_GLOBAL_SETTING, mIsGlobalSetting);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting_rules_title));
            startActivityForResult(intent, 0);
        }
    }
}

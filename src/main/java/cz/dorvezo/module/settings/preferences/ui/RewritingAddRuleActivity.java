/*
 * Edits one number-rewriting rule as two working lists, conditions and actions, which start as
 * copies of the stored rule's entries or empty for a new rule. The add dialogs append to these
 * lists, delete buttons remove from them, and every change calls refreshLists to rebuild all rows.
 * The parsed NRewriting changes only when saveAndClose writes the lists into it or the delete menu
 * removes the rule. Both paths then return the whole rule set as XML.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a number-rewriting rule, or edits the rule at index NRewriting.EXTRA_INDEX_RULE_EDIT, and
 * returns the whole rules XML to RewritingActivity in INTENT_EXTRA_REWRITING_DATA.
 */
public class RewritingAddRuleActivity extends SettingsBaseActivity
{
    /** Radio button ids and labels by condition type; type = index + 1. */
    private static final int[] CONDITION_IDS = { R.id.start_with, R.id.does_not_start_with, R.id.equals,
            R.id.length_equals, R.id.shorter_than, R.id.longer_than };
    private static final int[] CONDITION_LABELS = { R.string.condition_starts_with, R.string.condition_does_not_start_with,
            R.string.condition_equals, R.string.condition_length_equals, R.string.condition_shorter_than, R.string.condition_longer_than };
    /** Radio button ids and labels by action type; type = index + 1. */
    private static final int[] ACTION_IDS = { R.id.replace_with, R.id.prepend, R.id.append, R.id.try_others,
            R.id.override_dial_out_account };
    private static final int[] ACTION_LABELS = { R.string.action_replace_with, R.string.action_prepend,
            R.string.action_append, R.string.action_try_others, R.string.action_override_dial_out_account };

    private NRewriting mNRewriting;
    /** Index of the edited rule, or -1 when a new rule is added. */
    private int mEditIndex;
    /** The dial-out account can be overridden only by the rules of one account. */
    private boolean mCanOverrideDialOut;
    private List<RuleCondition> mConditions = new ArrayList<RuleCondition>();
    private List<RuleAction> mActions = new ArrayList<RuleAction>();

    private LinearLayout mListConditions;
    private LinearLayout mListActions;
    private View mNoConditions;
    private View mNoActions;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate builds the views through createMainView.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The whole rule set is parsed, because the result carries all rules and not only this
        // one.
        mNRewriting = new NRewriting(intent.getStringExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA));
        // Both extras default to true, so without them the override stays off. Only rules for
        // number rewriting that are not the global setting may override; for example, true and
        // false give true.
        mCanOverrideDialOut = intent.getBooleanExtra(RewritingActivity.INTENT_EXTRA_IS_NUMBER_REWRITING, true)
                && !intent.getBooleanExtra(RewritingActivity.INTENT_EXTRA_GLOBAL_SETTING, true);
        // Without the extra the default -1 makes this a new rule.
        mEditIndex = intent.getIntExtra(NRewriting.EXTRA_INDEX_RULE_EDIT, -1);
        if (mEditIndex >= 0)
        {
            // Copies, so the loaded rule changes only when the screen is closed with its result.
            Rule rule = mNRewriting.getRuleAt(mEditIndex);
            mConditions.addAll(rule.getConditions());
            mActions.addAll(rule.getActions());
        }
        // Shows the copied entries, or the empty markers for a new rule.
        refreshLists();
    }

    @Override
    protected View createMainView()
    {
        View view = getLayoutInflater().inflate(R.layout.rewriting_edit_rule, null);
        mListConditions = (LinearLayout) view.findViewById(R.id.list_conditions);
        mListActions = (LinearLayout) view.findViewById(R.id.list_actions);
        mNoConditions = view.findViewById(R.id.no_conditions);
        mNoActions = view.findViewById(R.id.no_actions);

        Button addCondition = (Button) view.findViewById(R.id.add_conditions);
        Util.processAddButton(addCondition);
        addCondition.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showConditionDialog();
            }
        });
        Button addAction = (Button) view.findViewById(R.id.add_actions);
        Util.processAddButton(addAction);
        addAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showActionDialog();
            }
        });
        return view;
    }

    private void showConditionDialog()
    {
        final View view = getLayoutInflater().inflate(R.layout.rewriting_conditions_dialog, null);
        final RadioGroup types = (RadioGroup) view.findViewById(R.id.type);
        final EditText prefix = (EditText) view.findViewById(R.id.condition_prefix);
        final EditText length = (EditText) view.findViewById(R.id.condition_length);
        // Types 1-3 compare the number with a prefix or number, types 4-6 compare its length.
        types.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // A type above RuleCondition.EQUALS is a length test. For example, shorter_than,
                // fifth in CONDITION_IDS, gives type 5 and shows the length field.
                boolean isLength = typeOf(checkedId, CONDITION_IDS) > RuleCondition.EQUALS;
                prefix.setVisibility(isLength ? View.GONE : View.VISIBLE);
                length.setVisibility(isLength ? View.VISIBLE : View.GONE);
            }
        });
        new AlertDialog.Builder(this).setTitle(R.string.condition_type).setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int type = typeOf(types.getCheckedRadioButtonId(), CONDITION_IDS);
                        // Only the field the type showed is read; text left in the hidden one is
                        // ignored.
                        EditText param = type > RuleCondition.EQUALS ? length : prefix;
                        // The trimmed text is stored as typed, and an empty parameter is accepted.
                        mConditions.add(new RuleCondition(type, param.getText().toString().trim()));
                        refreshLists();
                    }
                }).show();
    }

    private void showActionDialog()
    {
        final View view = getLayoutInflater().inflate(R.layout.rewriting_actions_dialog, null);
        final RadioGroup types = (RadioGroup) view.findViewById(R.id.type);
        final EditText param = (EditText) view.findViewById(R.id.param);
        // The override action is offered only when mCanOverrideDialOut allows it.
        view.findViewById(R.id.override_dial_out_account).setVisibility(mCanOverrideDialOut ? View.VISIBLE : View.GONE);
        // Replace, prepend and append take a number; the other actions take none.
        types.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // try_others, fourth in ACTION_IDS, gives type 4. Type 4 and the override type are
                // above RuleAction.APPEND, so the number field is hidden for them.
                param.setVisibility(typeOf(checkedId, ACTION_IDS) > RuleAction.APPEND ? View.GONE : View.VISIBLE);
            }
        });
        new AlertDialog.Builder(this).setTitle(R.string.action_type).setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        int type = typeOf(types.getCheckedRadioButtonId(), ACTION_IDS);
                        // Actions without a number store an empty string, whatever was typed
                        // before the type changed.
                        String value = type > RuleAction.APPEND ? "" : param.getText().toString().trim();
                        mActions.add(new RuleAction(type, value));
                        refreshLists();
                    }
                }).show();
    }

    /** The type whose radio button has the given id: its index in ids plus one. */
    private static int typeOf(int checkedId, int[] ids)
    {
        // Linear search that expects checkedId to be in ids. For example, R.id.prepend in
        // ACTION_IDS stops at index 1 and yields type 2.
        int index = 0;
        while (ids[index] != checkedId)
        {
            index++;
        }
        return index + 1;
    }

    private void refreshLists()
    {
        // Rows are rebuilt from scratch on each change, so they always mirror the two lists in
        // order.
        mListConditions.removeAllViews();
        for (RuleCondition condition : mConditions)
        {
            // The label array is indexed by type minus one, matching typeOf, and the parameter
            // follows after a space.
            addRow(mListConditions, mConditions, condition, getString(CONDITION_LABELS[condition.getType() - 1]) + " " + condition.getParam());
        }
        // The empty marker replaces the rows when no condition is left.
        mNoConditions.setVisibility(mConditions.isEmpty() ? View.VISIBLE : View.GONE);

        mListActions.removeAllViews();
        for (RuleAction action : mActions)
        {
            // Actions without a parameter leave a trailing space in the text, which addRow trims.
            addRow(mListActions, mActions, action, getString(ACTION_LABELS[action.getType() - 1]) + " " + action.getParam());
        }
        mNoActions.setVisibility(mActions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Adds a row showing the text, whose delete button removes the entry from its list. */
    private void addRow(LinearLayout list, final List<?> entries, final Object entry, String text)
    {
        // The list is passed only for layout parameters; the row is attached explicitly at the
        // end.
        View row = getLayoutInflater().inflate(R.layout.rewriting_rule_item, list, false);
        ((TextView) row.findViewById(R.id.item)).setText(text.trim());
        row.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // List.remove(Object) drops the first entry equal to this one, after which all
                // rows are rebuilt.
                entries.remove(entry);
                refreshLists();
            }
        });
        list.addView(row);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Only an existing rule can be deleted.
        if (mEditIndex >= 0)
        {
            // The delete item exists only for an existing rule, so its handler always has a valid
            // mEditIndex.
            getMenuInflater().inflate(R.menu.number_rewriting, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_nrewrite_delete)
        {
            // Removes the stored rule and returns at once, so any edits made on screen are
            // dropped.
            mNRewriting.removeRuleAt(mEditIndex);
            returnRules();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The edited rule takes the new conditions and actions; a new rule is appended unless it is
     * still empty.
     */
    @Override
    protected void saveAndClose()
    {
        // An edited rule takes the working lists even when both are empty, so it stays in the set.
        if (mEditIndex >= 0)
        {
            Rule rule = mNRewriting.getRuleAt(mEditIndex);
            rule.setConditions(mConditions);
            rule.setActions(mActions);
        }
        else if (!mConditions.isEmpty() || !mActions.isEmpty())
        {
            Rule rule = new Rule();
            rule.setConditions(mConditions);
            rule.setActions(mActions);
            mNRewriting.addRule(rule);
        }
        // The result is set on every save, even when nothing changed.
        returnRules();
    }

    private void returnRules()
    {
        // The result is always RESULT_OK, carrying the serialized rules with this change applied.
        setResult(RESULT_OK, new Intent().putExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA, mNRewriting.getRulesXml()));
        finish();
    }
}

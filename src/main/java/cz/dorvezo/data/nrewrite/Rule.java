package cz.dorvezo.data.nrewrite;

import java.util.ArrayList;
import java.util.List;

/**
 * A data representation of a number rewrite rule, which is defined with number of conditions and actions for number matches to them.
 */
public class Rule {
	
	private List<RuleCondition> mConditions = new ArrayList<RuleCondition>();
	private List<RuleAction> mActions = new ArrayList<RuleAction>();
	
	
	/**
	 * Gets the conditions list.
	 */
	public List<RuleCondition> getConditions() {
		// This returns the live list, so changes made through it change the rule.
		return mConditions;
	}
	
	
	/**
	 * Gets the actions list.
	 */
	public List<RuleAction> getActions() {
		return mActions;
	}
	
	
	/**
	 * Sets the actions list.
	 * @param actions
	 */
	public void setActions(List<RuleAction> actions) {
		// Null is replaced by a new empty list, so the getters never return null. A non-null list
		// is stored without copying.
		mActions = (actions != null) ? actions : new ArrayList<RuleAction>();
	}

	
	/**
	 * Sets the conditions list.
	 * @param conditions
	 */
	public void setConditions(List<RuleCondition> conditions) {
		mConditions = (conditions != null) ? conditions : new ArrayList<RuleCondition>();
	}
}

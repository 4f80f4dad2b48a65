package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.libsoftphoneEx.InstanceEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the native engine's number rewriting: rule sets (in the XML of
 * cz.dorvezo.data.nrewrite) kept per name, null naming the global set and an account id that
 * account's set (its "rewriting" child until one is stored), plus the address-book matching set.
 * A rule applies when all its conditions hold; its actions run in order and rewriting stops after
 * it unless one of them is "continue with the next rule".
 */
public final class EngineRewriting {
	private static final Map<String, String> sRules = new HashMap<String, String>();
	private static String sABMatching;

	private EngineRewriting() {
	}

	public static void reset() {
		sRules.clear();
		sABMatching = null;
	}

	/** An empty rule set, written as the app writes rule sets. */
	private static String none() {
		return new NRewriting(null).getRulesXml();
	}

	static String rules(String name) {
		String rules = sRules.get(name);
		if (rules == null && name != null) {
			XMLTree account = Engine.accountById(name);
			XMLTree rewriting = account == null ? null : account.getChild("rewriting");
			rules = rewriting == null ? null : rewriting.toString();
		}
		return rules == null ? none() : rules;
	}

	/** Stores a rule set; false when the XML does not read as rules. */
	static boolean setRules(String name, String rules) {
		if (!valid(rules))
			return false;
		sRules.put(name, rules);
		return true;
	}

	static String abMatchingRules() {
		return sABMatching == null ? none() : sABMatching;
	}

	static boolean setABMatchingRules(String rules) {
		if (!valid(rules))
			return false;
		sABMatching = rules;
		return true;
	}

	private static boolean valid(String rules) {
		try {
			new NRewriting(rules);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The rewritten number, and whether a dial-out account override applied. */
	static InstanceEx.NumberRewriting.Result rewrite(String name, String number) {
		NRewriting rewriting = new NRewriting(rules(name));
		boolean override = false;
		for (int i = 0; i < rewriting.getRuleCount(); i++) {
			Rule rule = rewriting.getRuleAt(i);
			if (!matches(rule, number))
				continue;
			boolean next = false;
			for (RuleAction action : rule.getActions()) {
				next |= action.getType() == RuleAction.CONTINUE;
				override |= action.getType() == RuleAction.OVERRIDE_DIAL_OUT_ACCOUNT;
				number = apply(rule, action, number);
			}
			if (!next)
				break;
		}
		return new InstanceEx.NumberRewriting.Result(number, override);
	}

	/** The other forms of a number that address-book matching rules give it, one per matching rule. */
	static String[] abMatchingNumbers(String number) {
		NRewriting rewriting = new NRewriting(abMatchingRules());
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < rewriting.getRuleCount(); i++) {
			Rule rule = rewriting.getRuleAt(i);
			if (!matches(rule, number))
				continue;
			String form = number;
			for (RuleAction action : rule.getActions())
				form = apply(rule, action, form);
			if (!form.equals(number) && !numbers.contains(form))
				numbers.add(form);
		}
		return numbers.toArray(new String[0]);
	}

	private static boolean matches(Rule rule, String number) {
		for (RuleCondition condition : rule.getConditions())
			if (!holds(condition, number))
				return false;
		return true;
	}

	private static boolean holds(RuleCondition condition, String number) {
		String param = condition.getParam();
		try {
			switch (condition.getType()) {
				case RuleCondition.STARTS_WITH:
					return number.startsWith(param);
				case RuleCondition.DOES_NOT_START_WITH:
					return !number.startsWith(param);
				case RuleCondition.EQUALS:
					return number.equals(param);
				case RuleCondition.LENGTH_EQUALS:
					return number.length() == Integer.parseInt(param.trim());
				case RuleCondition.SHORTER_THAN:
					return number.length() < Integer.parseInt(param.trim());
				case RuleCondition.LONGER_THAN:
					return number.length() > Integer.parseInt(param.trim());
				default:
					return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** "Replace with" replaces the prefix the rule's "starts with" condition matched, or the whole number when it has none. */
	private static String apply(Rule rule, RuleAction action, String number) {
		switch (action.getType()) {
			case RuleAction.REPLACE_WITH:
				for (RuleCondition condition : rule.getConditions())
					if (condition.getType() == RuleCondition.STARTS_WITH && number.startsWith(condition.getParam()))
						return action.getParam() + number.substring(condition.getParam().length());
				return action.getParam();
			case RuleAction.PREPEND:
				return action.getParam() + number;
			case RuleAction.APPEND:
				return number + action.getParam();
			default:
				return number;
		}
	}
}

/*
 * Passes each rewriting-rule and AB-matching call unchanged to EngineRewriting, with no work of
 * its own.
 */
package cz.dorvezo.standin;

import cz.dorvezo.libsoftphoneEx.InstanceEx;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the native engine: InstanceEx.NumberRewriting over {@link EngineRewriting}. */
@Implements(InstanceEx.NumberRewriting.class)
public class ShadowInstanceExNumberRewriting {
	@Implementation
	protected static String[] getABMatchingNumbersFor(String number) {
		return EngineRewriting.abMatchingNumbers(number);
	}

	@Implementation
	protected static boolean setRewriterRules(String name, String rules) {
		return EngineRewriting.setRules(name, rules);
	}

	@Implementation
	protected static String getRewriterRules(String name) {
		return EngineRewriting.rules(name);
	}

	@Implementation
	protected static boolean setABMatchingRules(String rules) {
		return EngineRewriting.setABMatchingRules(rules);
	}

	@Implementation
	protected static String getABMatchingRules() {
		return EngineRewriting.abMatchingRules();
	}

	@Implementation
	protected static InstanceEx.NumberRewriting.Result rewriteNumber(String name, String number) {
		return EngineRewriting.rewrite(name, number);
	}
}

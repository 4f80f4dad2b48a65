/*
 * Marks a plist false entry and carries no data beyond its type.
 */
package cz.dorvezo.module.settings.account.data;

public class FalseValue extends Value {

	public FalseValue() {}
}

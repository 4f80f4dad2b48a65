/*
 * Marks a plist true entry and carries no data beyond its type.
 */
package cz.dorvezo.module.settings.account.data;

public class TrueValue extends Value {

	public TrueValue() {}
}

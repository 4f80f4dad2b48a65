/*
 * Common base type for every converted plist value; it holds no state.
 */
package cz.dorvezo.module.settings.account.data;

public class Value {
}

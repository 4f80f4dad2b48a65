/*
 * Receives checkAllServer's split of items; both lists are null when the check failed.
 */
package cz.dorvezo.module.settings.shop;

import java.util.List;

public interface ShopAllAppsCheckListener
{
	public void onCheckServerResult(List<String> bought, List<String> notBought);
}

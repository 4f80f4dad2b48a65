/*
 * Receives hasBought's progress: start and result of the local check, then of the server check if
 * one is needed, then the final verdict.
 */
package cz.dorvezo.module.settings.shop;

import java.util.List;

public interface ShopListener
{
	public void onResult(boolean result);
	public void onLocalCheckStart();
	public void onLocalResult(boolean result, List<String> addonsBought, List<String> addonsNotBought);
	public void onServerCheckStart();
	public void onServerResult(boolean result, List<String> addonsBought, List<String> addonsNotBought);
}

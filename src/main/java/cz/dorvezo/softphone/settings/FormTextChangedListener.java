package cz.dorvezo.softphone.settings;

import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;

import java.util.List;

/**
 * Updates form elements (destination keys) when the text of others (source keys) changes.
 */
public interface FormTextChangedListener {
	List<String> getSourceKeys();

	List<String> getDestinationKey();

	void modify(FormElementGuiBase source, List<FormElementGuiBase> destination);
}

package cz.dorvezo.module.settings.ui.components;

import android.view.View;

import cz.dorvezo.module.settings.account.FormValidatorException;

/**
 * This is the GUI base for the form class 
 */
public interface FormElementGuiBase
{
	/**
	 * Called after validator failed in OK button for this class.
	 */
	public void validatorError() throws FormValidatorException;
	
	/**
	 * Returns this value of this form element class as string
	 * @return value
	 */
	public String getValueAsString();
	
	/**
	 * Sets the value for this form element class
	 * @param value
	 */
	public void setValue(String value);
	
	/**
	 * Retrieves XML tag name connected with this element.
	 * type: string
	 */
	public String getXmlTag();
	
	/**
	 * Retrieves the view that represents implementation of this form element.
	 */
	public View getView();
	
}

package cz.dorvezo.data.call;

import cz.dorvezo.libsoftphone.CallEntry;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.util.QuickDialUtil;

/**
 * CallEntry for quickdial
 */
public class QuickdialCallEntry extends CallEntry {
	private static final long serialVersionUID = -1779389695629095250L;
	
	public static final String KEY_QUICKDIAL_ID = "KEY_QUICKDIAL_ID";
	
	
	/**
	 * Creates a call entry from a quick dial item. 
	 */
	public static CallEntry createFromQuickDialItem(QuickDialItem item) {
		// The quick dial id goes into the attributes under KEY_QUICKDIAL_ID, so the entry can be
		// traced back to its item.
		CallEntry result = CallEntry.createFromNumber(item.getNumber());
		
		result.attributes.put(KEY_QUICKDIAL_ID, String.valueOf(item.getId()));
		//set expected attributes from item (even if their value will be the same)
		result.name = item.getName();
		result.number = item.getNumber();
		result.label = item.getLabel();
		
		return result;
	}
	
	
	/**
	 * Creates a call entry from a number, will also take into account if this number is assigned to a quickDial
	 */
	public static CallEntry createFromNumber(String number) {
		// A number found in quick dial gets a hand-built entry with the item's label and name.
		// Only the contact id comes from the default entry.
		QuickDialItem quickDialItem = QuickDialUtil.queryByNumber(number);
		CallEntry callEntry;
		
		if(quickDialItem != null) {
			
			//if there is item from quickDial, create entry for it -> will contain required extras
			
			callEntry = new CallEntry();
			callEntry.setLabel(quickDialItem.getLabel());
			callEntry.setTitle(quickDialItem.getName());
			callEntry.setNumber(number);
			callEntry.setContactId(CallEntry.createFromNumber(number).getContactId());
			callEntry.attributes.put(KEY_QUICKDIAL_ID, String.valueOf(quickDialItem.getId()));

		} else {
			
			//no quickDialItem exists, create default call entry from number
			
			callEntry = CallEntry.createFromNumber(number);
		}

		return callEntry;
	}
}

package cz.dorvezo.jni;

import cz.dorvezo.ali.PointerHolder;
import cz.dorvezo.softphone.settings.Settings;

/**
 * Use this class to pass phone number or sip contact of the callee to the
 * AccountManagement class that will convert this number to the sip contact and
 * set a point of destination for next voice call. You can get phone number in
 * two formats. Humanreadable format is just format suitable for display.
 * Canonical format will add scheme and domain to this string.
 * 
 */
public class Callee extends PointerHolder {
    /**
     * Create AccountManagementEntry string from human readable string.
     * 
     * @param aAddress
     *            Humanreadable string representing callee.
     */
    public Callee(String aAddress) {
    	// The account management hook rewrites the address before the native side parses it, so
    	// init gets the adjusted string rather than the caller's. Settings.accountManagement must
    	// already be set when a Callee is created.
    	aAddress = Settings.accountManagement.changeStringBeforeFormatting(aAddress);
        this.init(aAddress);
    }

    /**
     * Create AccountManagementEntry string from human readable string.
     * 
     * @param aAddress
     *            Humanreadable string representing callee.
     */
    private native void init(String aAddress);

    /**
     * Create human readable representation of this string.
     * 
     * @return human readable representation.
     */
    public native String humanReadable();

    /**
     * Get country record of the destination string.
     * 
     * @return Country record.
     */
    public native CountryCodeRecord getCountryRecord();

    /**
     * Create canonical representation of this string.
     * 
     * @return canonical representation.
     */
    public native String canonical();

    /**
     * This override of PointerHolder's release is implemented on the native side.
     */
    @Override
    public native void release();
}

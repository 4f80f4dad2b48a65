/*
 * Wraps a native account template behind PointerHolder: nearly every method calls native code to
 * read template nodes, apply the template to a plist account, validate it and canonize values.
 */
package cz.dorvezo.libsoftphone2;

import cz.dorvezo.ali.PointerHolder;
import cz.dorvezo.ali.XMLTree;

public class AccountTemplate extends PointerHolder {
    public static final String PLIST = "plist";

    public native String base64EncodedTemplateSource();
    public native XMLTree getNode( String name);
    /**
     * Looks up a tagged node under the fixed "plist" parent by delegating to getNodeWithTag.
     */
    public XMLTree getPlistWithTag(String tag) {
        return getNodeWithTag(PLIST, tag);
    }
    public native XMLTree getNodeWithTag(String parent, String tag);

    public native void applyTemplate(XMLTree plistAccount);

    public native String validate(XMLTree plistAccount);

    public native void canonizeValues(XMLTree account);

    @Override
    public native void release();
}

/*
 * Keeps static, process-wide provider setup state. This covers a shared providers tree, a per-URL
 * cache of account XML trees, the last clicked number, and provider icons looked up by name. Icon
 * reads and writes are synchronized on the class.
 */
package cz.dorvezo.module.settings.account.data;

import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.content.URL;

import java.util.HashMap;
import java.util.Map;

public class PreconfiguredProviders {

    /**
     * Pairs a label with either an icon resource id or a drawable. The unused one is left as 0 or
     * null.
     */
    public static class TextIcon {
        public TextIcon(String text, int icon) {
            this.mText = text;
            this.mIcon = icon;
            this.mDrawable = null;
        }
        public TextIcon(String text, Drawable drawable) {
            this.mText = text;
            this.mIcon = 0;
            this.mDrawable = drawable;
        }
        public String mText;
        public int mIcon;
        public Drawable mDrawable;
    }

    public static XMLTree preconfiguredProvidersTree = null;
    private static Map<URL, XMLTree> whitelableAccountTrees = new HashMap<URL, XMLTree>();
    private static Map<String, Drawable> preconfiguredProvidersMainIcons = new HashMap<String, Drawable>();

    public static String clickedNumber = null;

    /**
     * Returns the cached tree for the URL. On a miss it reads the URL as XML, and that result is
     * not put in the map.
     */
    public static XMLTree getWhitelableAccountTree(URL url) {
        XMLTree result = whitelableAccountTrees.get(url);
        if (result == null) {
            result = url.asXML();
        }
        return result;
    }


    /**
     * Returns null when no icon was added under that name.
     */
    public static synchronized Drawable getPreconfiguredMainIcon(final String name) {
        return preconfiguredProvidersMainIcons.get(name);
    }

    public static synchronized void addPreconfiguredMainIcon(final String name, Drawable drawable) {
        preconfiguredProvidersMainIcons.put(name, drawable);
    }
}

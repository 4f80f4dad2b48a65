package cz.dorvezo.softphone.theme;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;

/**
 * The Theme class contains a variety of theme properties ranging
 * from simple ints to Assets.
 */
public class Theme {
    public String                 themeId;
    public String                 themeName;
    public String                 themeDescription;
    public Colors                 colors;
    public Images                 images;
    public Background             background;

    /**
     * Colors and images must be non-null and assigned before the background is built, because
     * Background takes images.background and colors.bgColor from them. Only code inside Theme can
     * call this constructor.
     */
    private Theme(String themeId, String themeName, String themeDescription, Colors colors, Images images) {
        this.themeId = themeId;
        this.themeName = themeName;
        this.themeDescription = themeDescription;
        this.colors = colors;
        this.images = images;
        
        // compound background of the background color and the background image
        this.background = new Background(
                this.images.background,
                this.colors.bgColor);
    }

    /**
     * Returns the default theme XML from Assets.RESOURCE.themeXml as text.
     */
    public static String getDefaultXML() {
        return Assets.RESOURCE.themeXml.asString();
    }
    
    /**
     * Colors of the theme.
     */
    public static class Colors {
        /**
         * The background color, drawn behind the background image.
         */
        public int bgColor;
        
        /**
         * The tint color of the theme.
         */
        public int tintColor;
        
        /**
         * The generic color of call number text
         */
        public int numberTextColor;
        
        /**
         * The header text of settings sections.
         */
        public int settingsTitleTextColor;
        
        public StatefulColor tabTextColor;
        
        private Colors(int bgColor, int tintColor, int numberTextColor, int settingsTitleTextColor, StatefulColor tabTextColor) {
            this.bgColor = bgColor;
            this.tintColor = tintColor;
            this.numberTextColor = numberTextColor;
            this.settingsTitleTextColor = settingsTitleTextColor;
            this.tabTextColor = tabTextColor;
        }
    }
    
    /**
     * The set of images of the theme.
     */
    public static class Images {     
        /**
         * The logo image.
         */
        public Bitmap logo;
        
        /**
         * The actual background image.
         */
        public Bitmap background;
        
        /**
         * A complete tab with both active and inactive
         * state background and icon
         */
        public Tab tab;
        
        public Button sipButton;
        public Button gsmButton;
        public Button vmButton;
        
        /**
         * The background of the account state well
         */
        public Bitmap     accountPicker;
  
        /*
         * A set of colored buttons
         */
        public Buttons buttons;
        
        /**
         * A set of keypad buttons
         */
        public AllButtons allButtons;
        
        /**
         * The default contact picture.
         */
        public Bitmap silhouette;
        
        /**
         * The icon on the X button.
         */
        public Bitmap xButton;
        
        /**
         * The number field background.
         */
        public Bitmap numberField;
        
        /**
         * The highlighter exposed when the user taps and holds
         * a digit button
         */
        public Bitmap keyHighlighter;
        
        /**
         * The Backspace button.
         */
        public Button backspaceButton;
        
        /**
         * The Add-to-contacts button.
         */
        public Button addToContactsButton;
        
        /**
         * A set of elements related to the quick dial button
         */
        public QuickDial quickdial;
        
        /**
         * A set of bitmaps borrowed from About activity
         */
        public About about;

        /**
         * A set of elements related to a call button
         */
        public Call call;
    }
    
    /**
     * A set of elements related to a quick dial button
     */
    public static class QuickDial {
        /**
         * The add sign of the quick dial button.
         */
        public Bitmap add;

        /**
         * The quick dial button image.
         */
        public Bitmap button;

        private QuickDial(Bitmap add, Bitmap button) {
            this.add = add;
            this.button = button;
        }
    }
    
    /**
     * A set of elements borrowed from About activity
     */
    public static class About {
        /**
         * The logo of the About activity.
         */
        public Bitmap logo;

        /**
         * The background of the About activity.
         */
        public Bitmap background;

        private About(Bitmap background, Bitmap logo) {
            this.background = background;
            this.logo = logo;
        }
    }
    
    /**
     * A Button has an icon and a background.
     */
    public static class Button {
        public Bitmap icon;
        public StatefulBitmap background;
        
        private Button(Bitmap icon, StatefulBitmap background) {
            this.icon = icon;
            this.background = background;
        }
    }
    
    /**
     * A set of keypad buttons
     *
     */
    public static class AllButtons {
        public Bitmap icons;
        public Bitmap grid;
        
        private AllButtons(Bitmap grid, Bitmap icons) {
            this.grid = grid;
            this.icons = icons;
        }
    }
    
    /**
     * A set of buttons with two different states.
     *
     */
    public static class Buttons {
        /**
         * A black button
         */
        public StatefulBitmap black;
        
        /**
         * A red button
         */
        public StatefulBitmap red;
        
        /**
         * A green button
         */
        public StatefulBitmap green;
        
        /**
         * A yellow button
         */
        public StatefulBitmap yellow;
        
        /**
         * A blue-colored button
         */
        public StatefulBitmap blue;
        
        private Buttons(StatefulBitmap black, StatefulBitmap blue, StatefulBitmap green, StatefulBitmap red, StatefulBitmap yellow) {
            this.black = black;
            this.blue = blue;
            this.green = green;
            this.red = red;
            this.yellow = yellow;            
        }
    }
    
    /**
     * A set of tab bitmaps
     *
     */
    public static class Tab {
        /**
         * A background of a tab
         */
        StatefulBitmap background;
        
        public static class Icons {
            public StatefulBitmap contacts;
            public StatefulBitmap history;
            public StatefulBitmap keypad;
            public StatefulBitmap quickdial;
            public StatefulBitmap sms;
            
            private Icons(StatefulBitmap contacts, StatefulBitmap history, StatefulBitmap keypad, StatefulBitmap quickdial, StatefulBitmap sms) {
                this.contacts = contacts;
                this.history = history;
                this.keypad = keypad;
                this.quickdial = quickdial;
                this.sms = sms;
            }
        }
        
        Icons icons;
        private Tab(StatefulBitmap background, Icons icons) {
            this.background = background;
            this.icons = icons;
        }
    }
    
    public static class Call {
        /**
         * The call button
         */
        public StatefulBitmap button;
        
        /**
         * A collection of a call icons
         *
         */
        public static class Icons {
            public Bitmap join;
            public Bitmap hold;
            public Bitmap speaker;
            public Bitmap split;
            public Bitmap record;
            public Bitmap camera;
            public Bitmap keypad;
            public Bitmap mute;
            public Bitmap transfer;
            public Bitmap attendedTransfer;
            public Bitmap addCall;
            
            /**
             * All icons start null. The constructor is private, so only code within Theme can
             * create and fill an instance.
             */
            private Icons() {
            }
        }
        
        public Icons icons;
        
        /**
         * A set of LED icons
         *
         */
        public static class LED {
            Bitmap off;
            Bitmap red;
            Bitmap green;
            
            private LED(Bitmap off, Bitmap green, Bitmap red) {
                this.off = off;
                this.green = green;
                this.red = red;
            }
        }
        
        public LED led;
        
        /**
         * A StateList
         * for top call button.
         */
        public StatefulBitmap topButton;
        
        private Call(StatefulBitmap button, Icons icons, LED led, StatefulBitmap topButton) {
            this.button = button;
            this.icons = icons;
            this.led = led;
            this.topButton = topButton;
        }
    }
    
    public static class StatefulColor {
        /**
         * Color used on pressed and focused state 
         */
        public int active;
        
        /**
         * Color used in the default state
         */
        public int inactive;
        
        private StatefulColor(int active, int inactive) {
            this.active = active;
            this.inactive = inactive;
        }
    }
    
    /**
     * Named like android.graphics.Bitmap but holds only a URL. Code in this file that needs the
     * platform class writes its fully qualified name.
     */
    public static class Bitmap {
        protected Drawable _cache = null;
        private URL _url;
        
        public Bitmap(URL url) {
            _url = url;
        }
        
        /**
         * Loads the drawable once and caches it, then hands out a new copy from its constant state
         * on each call. Callers can therefore change bounds or state without affecting other
         * users. On failure it logs and returns null and leaves the cache empty, so the next call
         * tries again.
         */
        public Drawable load() {
            if(_cache == null) {
                _cache = _url.asDrawable();
                if(_cache == null) {
                    AndroidUtil.log("Theme", "Failed to load drawable " + _url);
                    return null;
                }
            }
            return _cache.getConstantState().newDrawable();
        }
        
        public URL getURL() {
            return _url;
        }
        
        @Override
        public String toString() {
            return String.format("Theme.Bitmap(%s)", _url);
        }
    }
    
    /**
     * State Bitmap is a StateListDrawable
     * with the active bitmap on pressed and focused state
     * and the inactive bitmap otherwise.
     *
     */
    public static class StatefulBitmap {
        protected Drawable _cache = null;
        public Bitmap active;
        public Bitmap inactive;
        
        public StatefulBitmap(Bitmap active, Bitmap inactive)
        {
            this.active = active;
            this.inactive = inactive;
        }
        
        /**
         * Builds the state list once. Later calls return copies from its constant state.
         */
        public Drawable load()
        {
            if(_cache == null)
                _cache = _load();
            return _cache.getConstantState().newDrawable();
        }
            
        /**
         * The order of addState matters, because StateListDrawable uses the first entry whose
         * states match. Pressed therefore wins over focused. The empty default set matches every
         * state, so it has to come last or it would hide the other two.
         */
        public Drawable _load() {
            
            final int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};
            final int[] FOCUSED_STATE = new int[]{android.R.attr.state_focused};
            final int[] DEFAULT_STATE = new int[0];
            
            Drawable active = this.active.load();
            Drawable inactive = this.inactive.load();
            
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(PRESSED_STATE, active);
            drawable.addState(FOCUSED_STATE, active);
            drawable.addState(DEFAULT_STATE, inactive);
            return drawable;
        }
    }
    
    /**
     * The result is cached after the first load. Changing bitmap or color afterwards has no effect
     * on later load calls.
     */
    public static class Background {
        protected Drawable _cache = null;
        public Bitmap bitmap;
        public int    color;
        
        private Background(Bitmap bitmap, int color)
        {
            this.bitmap = bitmap;
            this.color = color;
        }
        
        public Drawable load()
        {
            if(_cache == null)
                _cache = _load();
            return _cache.getConstantState().newDrawable();
        }
      
        /**
         * Reads the image through its URL as a platform bitmap, bypassing the Bitmap cache. It
         * then paints the image over a same-sized canvas filled with the theme color.
         */
        public Drawable _load() {
            final android.graphics.Bitmap bitmap = this.bitmap.getURL().asBitmap();
            android.graphics.Bitmap to = android.graphics.Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
            
            Canvas canvas = new Canvas(to);
            // Forces full alpha so the fill is opaque: 0x00336699 becomes 0xFF336699. The change
            // is written back to the color field, so it persists after loading.
            this.color |= 0xFF000000;
            // The color is drawn first and the image on top, so transparent pixels of the image
            // show the color.
            canvas.drawColor(this.color);
            canvas.drawBitmap(bitmap, 0, 0, null);
            
            return new BitmapDrawable(AndroidUtil.getResources(), to);
        }
    }
}

/*
 * Builds a settings form at runtime from a property-list asset and keeps it in step with stored
 * values. loadForm reads the asset named by an intent extra into a FormElement tree.
 * createMainView walks its PreferenceSpecifiers array through loadPreferenceSpecifiers and
 * createPreferenceControl, turning each entry into an ElementRecord that pairs the source entry
 * with its row view and, for editable controls, its value widget. Subclasses supply storage
 * through loadFormValue and saveFormValue and may override the empty hook methods to add click
 * handling or extra controls. Conditions on entries are checked against stored values or against
 * public boolean methods found by reflection. reevaluateConditions reruns them on resume and
 * whenever a hotkey-marked value changes, showing or hiding rows and their separators.
 */
package cz.dorvezo.module.settings.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.text.method.DigitsKeyListener;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.components.EmbededBrowserActivity;
import cz.dorvezo.content.URL;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone2.AccountTemplate;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.module.settings.account.data.ArrayFormElement;
import cz.dorvezo.module.settings.account.data.FalseValue;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.IntValue;
import cz.dorvezo.module.settings.account.data.PreconfiguredProviders;
import cz.dorvezo.module.settings.account.data.StringValue;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.account.data.TrueValue;
import cz.dorvezo.module.settings.account.data.Value;
import cz.dorvezo.module.settings.ui.components.FormButton;
import cz.dorvezo.module.settings.ui.components.FormCheckBox;
import cz.dorvezo.module.settings.ui.components.FormEditText;
import cz.dorvezo.module.settings.ui.components.FormElementGuiBase;
import cz.dorvezo.module.settings.ui.components.FormSpinner;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.preferences.PreferencesUtil;
import cz.dorvezo.softphone.CellularCapabilities;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class PlistSettingsActivity extends SettingsBaseActivity
{
	/**
	 * Equals Activity.RESULT_FIRST_USER, the first result code Android leaves free for
	 * application-defined results.
	 */
	public static final int RESULT_COUPONS = RESULT_FIRST_USER;
	
	/**
	 * Intent extra keys. INTENT_EXTRA_PLIST_ASSETS is read by loadForm to name the plist file
	 * inside the plists asset folder.
	 */
	public static final String INTENT_EXTRA_SUBACTIVITY = "INTENT_EXTRA_SUBACTIVITY",
    	INTENT_EXTRA_PLIST_TAG = "INTENT_EXTRA_PLIST_TAG",
    	INTENT_EXTRA_PLIST_ASSETS = "INTENT_EXTRA_PLIST_ASSETS",
    	INTENT_EXTRA_ACCOUNT_DATA = "INTENT_EXTRA_ACCOUNT_DATA",
    	INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA = "INTENT_EXTRA_INCOMPLETE_TEMPLATE_DATA",
    	INTENT_EXTRA_ID = "INTENT_EXTRA_ID";
	
    /**
     * Request code passed to startActivityForResult when an Android activity pane row is tapped.
     */
    protected static final int REQUEST_CODE_SUBACTIVITY = 1;
    /**
     * Ids for showDialog. onCreateDialog in this class returns null for both, so a subclass that
     * shows them must override it.
     */
    protected static final int DIALOG_PROVISIONING_START = 12;
    protected static final int DIALOG_PROVISIONING_RESULT = 13;
    
    protected AccountTemplate mAccountTemplate;
    
    /**
     * Checked first in onResume. When true, the activity finishes as soon as it returns to the
     * foreground, and conditions are not reevaluated.
     */
    protected boolean mExitOnResume = false;

    /**
     * Every appended record, in display order. reevaluateConditions relies on this order to carry
     * group visibility forward and to place separators, and reloadValues, saveFormValues and
     * hideSoftwareKeyboard all iterate it. It is null until createMainView or clearAllElements
     * creates it, so appendToForm must not run earlier.
     */
    protected List<ElementRecord> mElements; 
    /**
     * Root of the parsed plist. It is null when the asset is missing or cannot be parsed, and
     * createMainView then builds no form.
     */
    protected FormElement mFormRoot;
    
    /**
     * TableLayout is a LinearLayout subclass, so it can be handed to loadPreferenceSpecifiers and
     * appendToForm as the root.
     */
    private TableLayout mFormLayout;
    
    /**
     * Set once the OK/Cancel row is built. The form then gets a single such row even if the plist
     * lists PSOKCancel and createMainView asks for one again.
     */
    protected boolean mOkCancel;
    protected FormButton mButtonOk, mButtonCancel;
    /**
     * Set by toggle changes and text edits. The Cancel button reads it to decide whether to ask
     * before leaving.
     */
    private boolean mHasChanged = false;
    /**
     * Created only when the form loads. setProgressVisibility dereferences it, so it must not be
     * called when loading failed.
     */
    protected ProgressBar mProgressBar;
    
    /**
     * The default true is always replaced by loadPreferenceSpecifiers from the plist params.
     * onResume reruns conditions only when it is true.
     */
    protected boolean mNeedsReloadOnResume = true;
    
    /**
     * Ties one plist entry to its row view, an optional value widget and an optional separator.
     * mFormElement is null for the OK/Cancel row. mValueElement is null for rows that store
     * nothing, such as buttons and child panes.
     */
    protected static class ElementRecord
    {
    	public FormElement mFormElement = null;
    	public FormElementGuiBase mValueElement = null;
    	public LinearLayout mFormRowView = null;
    	public View mSeparator = null;
    	
    	/**
    	 * For rows that hold no stored value. Such records are skipped by reloadValues and
    	 * saveFormValues.
    	 */
    	public ElementRecord(FormElement formElement, LinearLayout rowView)
    	{
    		mFormElement = formElement;
    		mFormRowView = rowView;
    		mValueElement = null;
    	}
    	
    	public ElementRecord(FormElement formElement, LinearLayout rowView, FormElementGuiBase valueElement)
    	{
    		mFormElement = formElement;
    		mFormRowView = rowView;
    		mValueElement = valueElement;
    	}
    	
    	/**
    	 * Puts the separator inside the row as its last child, so hiding the row also hides its
    	 * separator. A missing or childless row gets none, so no lone line appears.
    	 */
    	void addSeparator(View separator)
    	{
    		if (mFormRowView == null || mFormRowView.getChildCount() == 0)
    			return;
    		mSeparator = separator;
    		mFormRowView.addView(mSeparator);
    	}
    }

	/**
	 * Subclass storage lookup by key. Callers cope with a null result: evaluateCondition swallows
	 * the resulting exception, and the text and spinner builders test for null.
	 */
	protected abstract String loadFormValue(String key);
    protected abstract void saveFormValue(String key, String value);

	
// Properties that can be queried by a Selector in a Condition
	public boolean isSipLogEnabled()
    {
    	// Selector methods must stay public and take no arguments. evaluateCondition finds them
    	// with getMethod(selector) and casts the result to Boolean, so a renamed or private method
    	// makes its condition false.
    	return PreferencesUtil.getBooleanPreference("sipTrafficLogging");
    }

    public boolean isVoicemailEnabled()
    {
    	return PreferencesUtil.getBooleanPreference("vmcheck");
    }
    
    @SuppressLint("NewApi")
	public boolean isNfcAvailable()
    {
        // NfcAdapter.getDefaultAdapter(Context) exists from API level 10. Older devices report no
        // NFC instead of calling it, which is why the NewApi lint warning is suppressed.
        if (android.os.Build.VERSION.SDK_INT >= 10)
        	return NfcAdapter.getDefaultAdapter(this) != null;
        return false;
    }

    public boolean canPlaceCellularCalls()
    {
        return CellularCapabilities.canPlaceCalls(this);
    }
    
    public boolean hasCellularNetwork()
    {
        return CellularCapabilities.hasCellularNetwork(this);
    }

    //------------------------------------------------------------------------------
    
    private HashSet<String> mHotkeys = new HashSet<String>();

    /**
     * Keys are registered by createPreferenceControl from each entry's HotKey flag, and
     * createMainView clears them before every rebuild.
     */
    public boolean isHotkey(String key)
    {
    	return mHotkeys.contains(key);
    }
    
    /**
     * Called after the spinner, toggle and text field save their values. Only a hotkey change
     * triggers a full reevaluation, so a condition keyed on any other value is refreshed only by
     * the next pass, such as the one in onResume.
     */
    protected void checkHotkey(String key)
    {
        if (isHotkey(key))
            reevaluateConditions();
    }

    //------------------------------------------------------------------------------
    
    protected void clearAllElements()
    {
        // Replaces the list only. Views already added to the layout stay there.
        mElements = new ArrayList<ElementRecord>();
    }
    
    public boolean hasChanged()
    {
        return mHasChanged;
    }
    
    public void setHasChanged(boolean hasChanged)
    {
        mHasChanged = hasChanged;
    }

    public boolean isAndroid()
    {
        // Being a public no-argument boolean, it lets a plist Selector "isAndroid" evaluate to
        // true on this platform.
        return true;
    }

    
    //------------------------------------------------------------------------------
    
    protected void reloadValues()
    {
        // Pushes the stored value for each widget's XML tag back into that widget. Rows without a
        // value widget are skipped.
        for (ElementRecord element : mElements)
        {
            if (element.mValueElement != null) 
            	element.mValueElement.setValue(loadFormValue(element.mValueElement.getXmlTag()));
        }
    }

    /**
     * Null means no condition, so the row stays visible. Forms are tried in order: Selector, then
     * Key with Value, then an And array, then an Or array. An entry with none of these evaluates
     * false and ignores Negate. And and Or operands are Condition entries evaluated recursively.
     */
    protected boolean evaluateCondition(FormElement condition)
    {
        if (condition == null)
            return true;
        
        boolean result;
        
        boolean negate = condition.getBooleanValueDefault("Negate", false);  
                
        String selector = condition.getStringValue("Selector");            
        if (selector != null && selector.length() > 0)
        {
        	// Remove colon at the end of selector, just in case
        	if (selector.charAt(selector.length() - 1) == ':')
        		selector = selector.substring(0, selector.length() - 1);
                    
        	result = false;
            try
            {
                Method method;
                // getMethod finds only public methods, including inherited ones, and the method is
                // invoked on this activity. A missing method, a non-Boolean return or a null
                // return throws. The catch below then leaves the result false, and Negate is not
                // applied on that path.
                method = getClass().getMethod(selector);
                Boolean visibleBig = (Boolean)method.invoke(this);
                result = visibleBig;

                if (negate)
                	result = !result;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            String key = condition.getStringValue("Key");
            if (key != null)
            {
            	result = false;
                try
                {
                    // Any exception in this block, such as a null stored value or non-numeric
                    // text, leaves the result false. Negate is applied after the catch, so a
                    // failed comparison with Negate set yields true.
                    String currentVal = loadFormValue(key);
                    Value requiredVal = condition.getValue("Value");
                    if (requiredVal instanceof IntValue)
                    {
                        // Integer.valueOf parses the stored text. With a required 2, a stored "2"
                        // matches, while a stored "two" throws NumberFormatException and counts as
                        // no match.
                        if (((IntValue)requiredVal).getInt() == Integer.valueOf(currentVal))
                        	result = true;
                        else
                        	result = false;
                    }
                    else if (requiredVal instanceof StringValue)
                    {
                    	// String equality is exact and case-sensitive. A null stored value gives
                    	// false without throwing.
                    	result = ((StringValue)requiredVal).getString().equals(currentVal);
                    }
                    else if (requiredVal instanceof TrueValue)
                    {
                        // True matches only "1" or "on", and False below matches only "0" or
                        // "false". A stored "true" or "off" therefore matches neither.
                        if (currentVal.equals("1") || currentVal.equals("on"))
                        	result = true;
                        else
                        	result = false;
                    }
                    else if (requiredVal instanceof FalseValue)
                    {
                    	if (currentVal.equals("0") || currentVal.equals("false"))
                    		result = true;
                    	else
                    		result = false;
                    }
                    else
                        result = false;
                }
                catch (Exception e)
                {
                }

                if (negate)
                	result = !result;
            }
            else
            {
                // Starts true and ANDs each operand that has a Condition, stopping at the first
                // false. Operands without a Condition are skipped, so an empty And is true.
                ArrayFormElement And = (ArrayFormElement)condition.getValue("And");
                if (And != null)
                {
                	result = true;
                    for (FormElement op : And.mElements)
                    {
                        FormElement opCond = (FormElement)op.getValue("Condition");
                        if (opCond != null)
                        	result &= evaluateCondition(opCond);
                        
                        if (!result)
                            break;
                    }
                    if (negate)
                    	result = !result;
                    return result;
                }
                else
                {
                    // Starts true, so an empty Or, or one whose operands have no Condition, is
                    // true. The first real operand replaces the result, and later ones are ORed
                    // in.
                    ArrayFormElement Or = (ArrayFormElement)condition.getValue("Or");
                    if (Or != null)
                    {
                        boolean firstElement = true;
                        result = true;
                        for (FormElement op : Or.mElements)
                        {
                            FormElement opCond = (FormElement)op.getValue("Condition");
                            if (opCond != null)
                            {
                            	if (firstElement)
                            	{
                            		result = evaluateCondition(opCond);
                            		firstElement = false;
                            	}
                            	else
                            		result = result | evaluateCondition(opCond);
                            }

                            // Stops at the first true operand. For operands [false, true, false],
                            // the first two are evaluated and the third never is. The firstElement
                            // test keeps the initial true from stopping the loop before any
                            // operand has run.
                            if (result && !firstElement)
                            	break;
                        }
                        if (negate)
                        	result = !result;
                        return result;
                    }
                    // No Selector, Key, And or Or: the condition is false, and Negate is not
                    // applied.
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Two passes. First, each record's own condition is combined with the visibility of the group
     * it sits in. Second, separators are placed between visible rows. Footer records carry their
     * group's entry, so they rerun the group condition and count as group rows. The OK/Cancel
     * record has no entry, so its visibility is never changed here.
     */
    protected void reevaluateConditions()
    {
        boolean currentGroupIsHidden = false;
        for (ElementRecord rec : mElements)
        {
            if (rec.mFormElement != null)
            {
                String type = rec.mFormElement.getStringValue("Type");

                Value condition = rec.mFormElement.getValue("Condition");
                boolean conditionResult = true;
                if (condition != null && condition instanceof FormElement)
                    conditionResult = evaluateCondition((FormElement)condition);
                
                // A group header opens a new group, and its result governs every following row
                // until the next header. A row stays visible only when its group is shown and its
                // own condition holds.
                if (type.equals("PSGroupSpecifier"))
                	currentGroupIsHidden = !conditionResult;

                if (rec.mFormRowView != null)
                {
                    boolean visible = !currentGroupIsHidden && conditionResult;
                    rec.mFormRowView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        }

        if (mElements.size() == 0)
        	return;
            
        // Find first visible element
        int firstVisible;
        // Rows with no view are skipped, since they can neither be seen nor carry a separator.
        for (firstVisible = 0; firstVisible < mElements.size(); firstVisible++)
        {
            LinearLayout l = mElements.get(firstVisible).mFormRowView;
            if (l == null) continue;
            if (l.getVisibility() == View.VISIBLE)
                break;
        }

        // No visible row, so there are no separators to adjust.
        if (firstVisible == mElements.size())
        	return;
                
        // rec always holds the last visible row seen so far. Its separator is decided once the
        // next visible row is known.
        ElementRecord rec = mElements.get(firstVisible);

        // Now for each pair of visible elements decide, whether to show or not show
        // separator.
        for (int i = firstVisible; i < mElements.size() - 1; i++)
        {
            ElementRecord next = mElements.get(i + 1);
            LinearLayout l = next.mFormRowView;
            if (l == null) continue;
            if (l.getVisibility() != View.VISIBLE)
                continue;

            if (rec.mSeparator != null)
            {
                // A separator is dropped before a group row, since the group header or footer
                // starts a new block. For visible rows A, B, group G, C, the separator of A shows,
                // and those of B and C are hidden, C being last. Records with no entry count as
                // non-group rows.
                boolean isGroup = next.mFormElement != null && next.mFormElement.getStringValue("Type").equals("PSGroupSpecifier");
                rec.mSeparator.setVisibility(isGroup ? View.GONE : View.VISIBLE);
            }
            rec = next;
        }
        // The last visible row never shows a separator.
        if (rec.mSeparator != null)
        	rec.mSeparator.setVisibility(View.GONE);        
    }

    /**
     * Appends one record per entry, in plist order, to root. A group's footer is held back until
     * the next group header or the end of the array. For [G1 with footer F1, X, G2, Y] the order
     * is header G1, X, footer F1, header G2, Y.
     */
    protected void loadPreferenceSpecifiers(LinearLayout root, ArrayFormElement data, FormElement params)
    {
    	String currentGroupFooter = null;
    	FormElement currentGroupFooterData = null;
    	
        if (params != null)
        {
        	// checkBeforeShow wins. reloadBeforeShow is read only when checkBeforeShow is absent,
        	// not when it is false, and with neither key present reload on resume is off.
        	Boolean needsReload = params.getBooleanValue("checkBeforeShow");
        	if (needsReload == null)
        		needsReload = params.getBooleanValue("reloadBeforeShow");
        	mNeedsReloadOnResume = needsReload != null && needsReload.booleanValue();
        }
        else
        	mNeedsReloadOnResume = false;

        int i;
        for (i = 0; i < data.mElements.size(); i++)     
        {
            FormElement item = data.mElements.get(i);
            String type = item.getStringValue("Type");
            // Entries without a Type produce no record at all, so no condition or value handling
            // applies to them.
            if (type == null)
            	continue;
            if (type.equals("PSGroupSpecifier"))
            {
            	if (currentGroupFooter != null)
            	{
            		ElementRecord footerRecord = new ElementRecord(currentGroupFooterData, mControlFactory.createTextFooter(currentGroupFooter));
            		appendToForm(footerRecord, root);

            		currentGroupFooter = null; 
            		currentGroupFooterData = null;
            	}
            	
	            String footer = item.getStringValue("Footer");
	            if (footer != null)
	            {
	            	currentGroupFooter = getTranslatedString(footer);
	            	currentGroupFooterData = item;
	            }
	            
	            // True only when the group is the very first array entry. A group preceded by any
	            // other entry is not treated as first on the page.
	            ElementRecord header = createGroupHeaderElement(item, params, i == 0);
	            if (header != null)
	            	appendToForm(header, root);
	        }
	        else
	        {
	            ElementRecord formElement = createPreferenceControl(item, params);
	            if (formElement != null)
	            	appendToForm(formElement, root);
	        }
        }
        
        if (currentGroupFooter != null)
        {
        	ElementRecord footerRecord = new ElementRecord(currentGroupFooterData, mControlFactory.createTextFooter(currentGroupFooter));
        	appendToForm(footerRecord, root);
        }
    }


    /**
     * Only "logo", in any letter case, maps to the theme logo. Any other name returns null, which
     * makes createHeaderImage return no header image.
     */
    private Drawable getThemeImage(String themeImage, int height)
    {
    	if (themeImage.equalsIgnoreCase("logo"))
    		return ThemeManager.theme.images.logo.load();
    	else
    		return null;
    }
    
    
    /**
     * Only the two bundled logo names map to resources. Other names, or null, return null. A
     * height of 0 loads the bitmap unscaled, while any other height is passed to
     * loadAndScaleResource.
     */
    private Drawable getResourceImage(String name, int height)
    {
        BitmapDrawable drawable = null;
        int imageResource;
        if (name != null)
        {
            if (name.equals("logo.png"))
            {
                imageResource = R.drawable.logo;
            }
            else if (name.equals("logo2.png"))
            {
            	imageResource = R.drawable.logo2;
            }
            else
            	return drawable;
            
	        Bitmap bitmap;
            
	        if (height == 0)
	        	bitmap = Util.loadResource(imageResource);
            else
            	bitmap = Util.loadAndScaleResource(imageResource, height, false);
            
	         drawable = new BitmapDrawable(AndroidUtil.getResources(), bitmap);
        }
        return drawable;
    }

    /**
     * Handles only Class "AsyncImageHeader" and returns null for others. The image comes from
     * ThemeImage if set, else from the bundled Image when no URL is given, else from the URL. An
     * unknown theme or bundled name yields no header. A Params value that is not a FormElement
     * ends in the ClassCastException catch and returns null.
     */
    private View createHeaderImage(FormElement data)
    {
        LinearLayout headerImage = null;
        String clazz = data.getStringValue("Class");
        
        if (clazz != null && clazz.equals("AsyncImageHeader"))
        {
        	FormElement params = (FormElement)data.getValue("Params");
        	
            String url;
            // MaxHeight takes precedence over Height. Without either, maxHeight stays 0 and the
            // bundled image loads unscaled.
            Integer height = params.getIntValue("MaxHeight");
            if (height == null)
            	height = params.getIntValue("Height");
            try
            {
            	int maxHeight = 0;
            	if (height != null)
            		maxHeight = height.intValue();

            	Drawable theImage = null;
            	String themeImage = params.getStringValue("ThemeImage");
            	url = params.getStringValue("URL");
            	
            	if (themeImage != null)
            	{
            		theImage = getThemeImage(themeImage, maxHeight);
            		if (theImage == null)
            			return null;
            	}
            	else if (url == null)
            	{
            		theImage = getResourceImage(params.getStringValue("Image"), maxHeight);
            		if (theImage == null)
            			return null;
            	}
            	
            	if (theImage != null || url != null)
            	{
	                headerImage = new LinearLayout(this);

	                final ImageView im = new ImageView(this);
                    final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    	LinearLayout.LayoutParams.MATCH_PARENT, 
                    	LinearLayout.LayoutParams.WRAP_CONTENT);
                    
                    // The vertical margin is a quarter of the configured height, for example 20
                    // pixels above and below for Height 80. Without a height it is the drawable's
                    // bounds height, or 10 for a URL image that is not loaded yet.
                    int margin = (height == null) ? 
                    	(theImage == null ? 10 : theImage.getBounds().height()) :
                    		height.intValue() / 4;
                    
                    lp.bottomMargin = margin;
                    lp.topMargin = margin;

                    headerImage.addView(im, lp);

	                if (theImage != null)
	                {
	                	im.setImageDrawable(theImage);
	                }
	                else
	                {	
		                Drawable d = PreconfiguredProviders.getPreconfiguredMainIcon(url);
		                if (d == null)
		                {
		                    // The Handler is bound to the thread running this method, the UI
		                    // thread during createMainView. The worker thread therefore hands the
		                    // drawable back through post, and only the UI thread touches the
		                    // ImageView.
		                    Handler h = new Handler();
		                    final int maxHeightFinal = maxHeight;
		                    final String theUrl = url;
		
		                    new Thread()
		                    {
		                        public void run()
		                        {
		                            try
		                            {
		                                Drawable d = new BitmapDrawable(AndroidUtil.getResources(), 
		                                		Util.loadAndScaleImage(new URL(theUrl), maxHeightFinal, false));
		                                // Caching by URL lets later headers with the same URL get
		                                // the image synchronously from getPreconfiguredMainIcon,
		                                // without another download.
		                                PreconfiguredProviders.addPreconfiguredMainIcon(theUrl, d);
		
		                                h.post(new Runnable()
		                                {
		                                    public void run()
		                                    {
		                                        im.setImageDrawable(d);						                                            
		                                    }
		                                });
		                            }
		                            catch (Exception e)
		                            {
		                                // A failed download or decode is logged, and the ImageView
		                                // stays empty with its margins still in place.
		                                JNI.log2(e.toString());
		                            }
		                        }
		                    }.start();						                    
		                };
		                if (d != null)
		                	im.setImageDrawable(d);
	                }
            	}
            }
            catch (ClassCastException e)
            {
            }
        }
        
        return headerImage;
    }
    
    /**
     * Stacks the optional header image, the title and the optional priority list vertically in one
     * row. HeaderInfo and PriorityListInfo values that are not FormElements are ignored. The
     * priority list becomes the record's value widget, so reloadValues and saveFormValues include
     * it. This class's createPriorityListInfo returns null, so only subclasses supply one.
     */
    private ElementRecord createGroupHeaderElement(FormElement data, FormElement params, boolean firstGroupOnPage)
    {
        String header = data.getStringValue("Header");
        if (header != null)
        	header = getTranslatedString(header);
        FormElement headerInfo = null;
        
        try
        {
            headerInfo = (FormElement)data.getValue("HeaderInfo");
        }
        catch (ClassCastException e)
        {            	
        }
        FormElement listInfo = null;
        try
        {
        	listInfo = (FormElement)data.getValue("PriorityListInfo");
        }
        catch (ClassCastException e)
        {            	
        }
        
        View headerImage = null;
        PriorityListFormView priorityListInfo = null;
        View titleTextView = mControlFactory.createGroupTitle(header, firstGroupOnPage);
        
        if (headerInfo != null)
        	headerImage = createHeaderImage(headerInfo);
        
        if (listInfo != null)
        	priorityListInfo = createPriorityListInfo(listInfo, params);
        
        LinearLayout formRow = new LinearLayout(this);
        formRow.setOrientation(LinearLayout.VERTICAL);
        if (headerImage != null)
        	formRow.addView(headerImage);
        
        if (titleTextView != null)
        	formRow.addView(titleTextView);
        
        if (priorityListInfo != null)
            formRow.addView(priorityListInfo);
        
        return new ElementRecord(data, formRow, priorityListInfo);
    }

    /**
     * Hook for subclasses. Here the row gets no click handling.
     */
    protected void addPSCustomChildPaneSpecifierOnClickListener(View v, String subtype)
    {
    	// Do nothing
    }

    /**
     * Builds a plain child row and passes its Subtype to the hook, which decides what a tap does.
     */
    protected ElementRecord createPSCustomChildPaneSpecifierElement(FormElement data)
    {
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);
        
        LinearLayout row = createChildRow(title, true);
        String subtype = data.getStringValue("Subtype");
        addPSCustomChildPaneSpecifierOnClickListener(row, subtype);
        return new ElementRecord(data, row);
    }

    protected void addPSChildPaneSpecifierOnClickListener(View v, String clazz, String file, String title)
    {
    	// Do nothing
    }
    
    /**
     * Builds a child pane row from File, Class, openEmbedded and Key. A row with none of File,
     * Class or openEmbedded shows its title followed by a space and the error string, so broken
     * entries stay visible.
     */
    protected ElementRecord createPSChildPaneSpecifierElement(FormElement data)
    {
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);
        
        final String clazz = data.getStringValue("Class");
        final String file = data.getStringValue("File");
        final boolean openEmbeded = data.getBooleanValueDefault("openEmbedded", false);
        
        if (file == null && clazz == null && !openEmbeded)
        	title = title + " " + getResources().getString(R.string.error);
        
		LinearLayout row = createChildRow(title, true);
		row.setFocusable(true);
		
        final String url = data.getStringValue("Key");
        
        // The File value names a plist without its extension, so "network" becomes "network.plist"
        // for the hook.
        final String xf = file == null ? null : file + ".plist", titleFinal = title;

        if (xf == null && clazz == null)
        {
            // With neither File nor Class, the row does something only when openEmbedded is set
            // and Key holds a URL. Key is then parsed as the URI for EmbededBrowserActivity.
            // Otherwise the row gets no click handler.
            if (openEmbeded && url != null)
            {
                row.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);

                        intent.setData(Uri.parse(url));
                        intent.setClass(PlistSettingsActivity.this, EmbededBrowserActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
        else
        	addPSChildPaneSpecifierOnClickListener(row, clazz, xf, titleFinal);
	
        return new ElementRecord(data, row);
    }

    protected ElementRecord createPSCustomSpecifierElement(FormElement data)
    {
    	// Do nothing
    	return null;
    }
    
    /**
     * Activity must be a fully qualified class name for Class.forName. A lookup failure is logged,
     * and the row is still built. A tap passes the translated title as INTENT_EXTRA_TITLE and
     * starts the activity for a result with REQUEST_CODE_SUBACTIVITY.
     */
    private ElementRecord createPSAndroidChildPaneSpecifierElement(FormElement data)
    {
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);
        
        final String titleFinal = title;
        
        final String activity = data.getStringValue("Activity");
        Class<Activity> myClass = null;
        try
        {
        	myClass = (Class<Activity>) Class.forName(activity);
        }
        catch (Exception e)
        {
            JNI.log2("Cannot load " + activity);
        };
        final Class<Activity> classFinal = myClass;

        LinearLayout row = createChildRow(title, true);

        row.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {                    	                    	
                Intent i = new Intent();
                i.setClass(PlistSettingsActivity.this, classFinal);
                i.putExtra("INTENT_EXTRA_TITLE", titleFinal);
                startActivityForResult(i, REQUEST_CODE_SUBACTIVITY);
            }
        });

        return new ElementRecord(data, row);
    }

    /**
     * Hook called after the spinner's stored value is selected, with the lock ImageView placed
     * before it. Here both are left as built.
     */
    protected void customizePSMultiValueFieldSpecifier(final FormSpinner spinner, ImageView locked)
    {
    	// Do nothing.
    }
    
    /**
     * Read-only value row. Title and value each get layout weight 1, so each takes half the width.
     * Because the text view is the record's value widget, reloadValues refreshes it, and
     * saveFormValues also passes its value to saveFormValue.
     */
    protected ElementRecord createPSTextSpecifierElement(FormElement data)
    {
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);
        
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView titleView = mControlFactory.createRowTitleView(TextUtils.isEmpty(title) ? "" : title);
        LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(0, ControlFactory.TEXT_SUBTITLE_SIZE * 2);
        lpt.weight = 1;
        row.addView(titleView, lpt);

        final String tag = data.getStringValue("Key");
        FormTextView valueView = new FormTextView(this, tag);
        valueView.setText(loadFormValue(tag));

        String alignment = data.getStringValue("Alignment");
        if (alignment != null)
        {
        	if (alignment.equals("Left"))
        		valueView.setGravity(Gravity.LEFT);
        	else if (alignment.equals("Right"))
        		valueView.setGravity(Gravity.RIGHT);
        	else if (alignment.equals("Center"))
        		valueView.setGravity(Gravity.CENTER);
        };

        LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(0, TextUtil.getSmallSize() * 2);
        lpe.weight = 1;
        row.addView(valueView, lpe);
        
        LinearLayout rowWrapper = new LinearLayout(this);
        rowWrapper.setOrientation(LinearLayout.VERTICAL);
        rowWrapper.addView(row);
        
        return new ElementRecord(data, rowWrapper, valueView);          
    }
    
    /**
     * Title and dropdown share 320 weight units, 160 each by default. XOffset sets the title's
     * share, so XOffset 100 gives the title 100 and the dropdown 220.
     */
    protected ElementRecord createPSMultiValueFieldSpecifierElement(FormElement data)
    {
        LinearLayout tr = new LinearLayout(this);
        tr.setGravity(Gravity.CENTER_VERTICAL);
  
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);

        final String tag = data.getStringValue("Key");
        int titleWeight = 160, dropdownWeight = 160;
        Integer xOffset = data.getIntValue("XOffset");
        if (xOffset != null)
        {
        	titleWeight = xOffset;
        	dropdownWeight = 320 - titleWeight;
        }

        List<String> titles = data.getArrayStringValue("Titles");
        List<String> values = data.getArrayStringValue("Values");

        View titleView = mControlFactory.createRowTitleView(title);
        LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, titleWeight);
        lpt.rightMargin = 5;
        lpt.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        tr.addView(titleView, lpt);

        final ImageView locked = new ImageView(this);
        tr.addView(locked);
        
        final FormSpinner spinner = new FormSpinner(this, tag, titles, values, data);
        // Each selection is saved immediately and may trigger reevaluation through the hotkey
        // check. Unlike the toggle and text field listeners, this one does not call setHasChanged.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent,
                    View view, int pos, long id)
            {
                saveFormValue(spinner.getXmlTag(), spinner.getValueAsString());
                checkHotkey(spinner.getXmlTag());
            }

            public void onNothingSelected(AdapterView<?> parent)
            {                	
            }
        });
        
        // Selects the first index whose value equals the stored one. A null stored value, or one
        // not among Values, leaves the spinner's own default selection.
        String value = loadFormValue(tag);
        if (value != null)
        {
        	for (int i = 0; i < values.size(); i++)
        	{
        		if (value.equals(values.get(i)))
        		{
        			spinner.setSelection(i);
        			break;
        		}
        	}
        }
        
        customizePSMultiValueFieldSpecifier(spinner, locked);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, dropdownWeight);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        tr.addView(spinner, lp);

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        // The row height is a twelfth of the screen height, with a sixty-fourth above and below.
        // On a 1280-pixel-high screen that is 106 pixels with margins of 20.
        LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SCREEN_HEIGHT / 12);
        lpr.setMargins(0, SCREEN_HEIGHT / 64, 0, SCREEN_HEIGHT / 64);
        row.addView(tr, lpr);

        return new ElementRecord(data, row, spinner);
    }

    protected PriorityListFormView createPriorityListInfo(FormElement data, FormElement params)
    {
    	// Do nothing
    	return null;
    }
    
    protected void onButtonClicked(FormButton button)
    {
    	String tag = button.getTag();
    	if (tag == null)
            throw new RuntimeException("Unhandled button click");

    	final FormElement data = button.getData();
    	
    	if (tag.equals("openInEmbeddedBrowser"))
    	{
    		String url = null;
    		try
    		{
    			FormElement params = (FormElement)data.getValue("Params");
    			url = params.getStringValue("Link");
    		}
    		catch (Exception e)
    		{
    		}
    		
    		if (url == null)
    			return;

    		openWebPage(url, true);
    	}
    	
    	String url = null;
    	boolean openEmbeded = data.getBooleanValueDefault("openEmbedded", false);
    	
    	if (tag.startsWith("http://") || tag.startsWith("https://") ||
            tag.startsWith("mailto:"))
        {
            url = tag;
        }
    	
    	if (url != null)
    		openWebPage(url, openEmbeded);
    }
    
    protected ElementRecord createPSButtonSpecifierElement(FormElement data)
    {
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);

        data.getStringValue("Key");
        
        FormButton button = new FormButton(this, data);

        button.setText(title);
        button.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    onButtonClicked((FormButton)v);
                }
            });
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ElementRecord(data, row);
    }
    
    /**
     * Default storage path for toggles. Subclasses may override it to act on the change, for
     * example to confirm it before saving.
     */
    protected void onCheckboxChanged(String key, boolean isChecked, final String value)
    {
        saveFormValue(key, value);
    }
    
    /**
     * Without onValue and offValue, the checkbox uses FormCheckBox's own pair. If only one is
     * given, the other defaults to "1" for on or "off" for off, so onValue "yes" alone gives the
     * pair yes/off. A toggle marks the form changed, runs the save hook and checks the hotkey.
     */
    private ElementRecord createPSToggleSwitchSpecifierElement(FormElement data)
    {
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);
        
        final String tag = data.getStringValue("Key");
        
        FormCheckBox checkBox;
        String onValue = data.getStringValue("onValue");
        String offValue = data.getStringValue("offValue");
        if (onValue == null && offValue == null)
        	checkBox = new FormCheckBox(this, tag, data);
        else
        {
        	if (onValue == null)
                onValue = "1";
            if (offValue == null)
                offValue = "off";
            //noinspection ConstantConditions
        	checkBox = new FormCheckBox(this, tag, data, onValue, offValue);
        }
        
        // The stored value is applied before the listener is attached, so loading neither marks
        // the form changed nor saves.
        checkBox.setValue(loadFormValue(tag));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked)
                {
                    setHasChanged(true);
                    FormCheckBox checkBox = (FormCheckBox)buttonView;
                    onCheckboxChanged(tag, isChecked, checkBox.getValueAsString());
                    checkHotkey(tag);
                }
            });            
        return new ElementRecord(data, createToggleSwitchRow(title, checkBox), checkBox);
    }
        
    /**
     * Text field row. A change is saved when the field loses focus, not per keystroke, while every
     * edit marks the form changed. Secure masks the input as a password. KeyboardType PhonePad
     * allows dialer characters, and NumberPad allows plain digits without sign or decimal point.
     * The edit field spans two table columns with weight 1.
     */
    private ElementRecord createPSTextFieldSpecifierElement(FormElement data)
    {
        String title = data.getStringValue("Title");
        if (title == null)
        	title = "";
        else
        	title = getTranslatedString(title);

        final String tag = data.getStringValue("Key");

        FormTextView description = new FormTextView(this);
        description.setText(title);
        description.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
        
        Boolean secure = data.getBooleanValue("Secure");
        final String placeholder = data.getStringValue("Placeholder");

        final FormEditText editField = new FormEditText(this, tag, data);
        editField.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
        editField.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                public void onFocusChange(View v, boolean hasFocus)
                {                  
                    if (hasFocus)
                    	return;
                    
                    // saveAndClose also writes every value widget through saveFormValues, so text
                    // still being edited when OK is tapped is saved too.
                    saveFormValue(editField.getXmlTag(), editField.getValueAsString());
                    checkHotkey(editField.getXmlTag());
                }
            });

        if (placeholder != null)
        {
            //noinspection ConstantConditions
            String string = placeholder != null ? getTranslatedString(placeholder) : null;
            editField.setHint(string);
        }
        
        if (secure != null && secure)
        	editField.setTransformationMethod(new PasswordTransformationMethod());

        String kbType = data.getStringValue("KeyboardType");
        if (kbType != null)
        {
        	if (kbType.equals("PhonePad"))
        		editField.setKeyListener(new DialerKeyListener());
        	else if (kbType.equals("NumberPad"))
        		editField.setKeyListener(new DigitsKeyListener(false, false));
        }

        // The stored text is set before the TextWatcher is added, so loading does not mark the
        // form changed.
        String value = loadFormValue(tag);
        if (value != null)
        	editField.setText(value);
        
        editField.addTextChangedListener(new TextWatcher()
            {
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    setHasChanged(true);
                }
                
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {	
                }
                
                public void afterTextChanged(Editable s)
                {
                }
                
            });

        TableRow tableRow = new TableRow(this);

        TableRow.LayoutParams lpt = new TableRow.LayoutParams();
        lpt.rightMargin = 5;
        tableRow.addView(description, lpt);

        TableRow.LayoutParams lpe = new TableRow.LayoutParams();
        lpe.span = 2;
        lpe.weight = 1;
        tableRow.addView(editField, lpe);

        tableRow.setFocusableInTouchMode(true);
        
        return new ElementRecord(data, tableRow, editField);
    }

    /**
     * Registers the entry's Key as a hotkey before dispatching on Type, so the flag works for any
     * control type. Unknown types return null, which appendToForm ignores. Only the three pane row
     * types get a separator.
     */
    protected ElementRecord createPreferenceControl(FormElement data, FormElement params)
    {
        String type = data.getStringValue("Type");
        
        boolean isHotkey = data.getBooleanValueDefault("HotKey", false);
        if (isHotkey)
        {
            String key = data.getStringValue("Key");
            if (key != null)            	
                mHotkeys.add(key);
        }

        if (type != null)
        {
        	if (type.equals("PSOKCancel"))
        		return createOkCancelButtonElement();
            else if (type.equals("PSTextFieldSpecifier"))
                return createPSTextFieldSpecifierElement(data);
            else if (type.equals("PSMultiValueSpecifier"))
                return createPSMultiValueFieldSpecifierElement(data);
            else if (type.equals("PSChildPaneSpecifier"))
            {
            	ElementRecord record = createPSChildPaneSpecifierElement(data);
            	if (record != null)
            		record.addSeparator(mControlFactory.createSeparatorView());
            	return record;
            }
            else if (type.equals("PSCustomChildPaneSpecifier"))
            {
                ElementRecord record = createPSCustomChildPaneSpecifierElement(data);
                if (record != null)
                    record.addSeparator(mControlFactory.createSeparatorView());
                return record;
            }
            else if (type.equals("PSAndroidActivityPaneSpecifier"))
            {
            	ElementRecord record = createPSAndroidChildPaneSpecifierElement(data);
            	if (record != null)
                    record.addSeparator(mControlFactory.createSeparatorView());
            	return record;
            }
            else if (type.equals("PSToggleSwitchSpecifier"))
                return createPSToggleSwitchSpecifierElement(data);
            else if (type.equals("PSCustomSpecifier"))
            	return createPSCustomSpecifierElement(data);
            else if (type.equals("PSButtonSpecifier"))
            	return createPSButtonSpecifierElement(data);
            else if (type.equals("PSTextSpecifier"))
            	return createPSTextSpecifierElement(data);
        }
        return null;
    }

    public void setProgressVisibility(boolean visible)
    {
        // INVISIBLE rather than GONE, so the centered overlay keeps its layout when the bar is
        // hidden.
        mProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * Returns null once the row exists, so repeated requests add nothing. OK saves every value
     * widget, then closes. The record has no entry, so reevaluateConditions never hides this row.
     */
    protected ElementRecord createOkCancelButtonElement()
    {
    	ElementRecord record = null;
    	
        if (!mOkCancel)
        {
        	mOkCancel = true;
        	
        	LinearLayout saveCancelLayout = new LinearLayout(this);
        	saveCancelLayout.setPadding(0, SCREEN_HEIGHT / 40, 0, SCREEN_HEIGHT / 40);
        	
        	mButtonOk = createOkCancelButton(R.string.ok);
            saveCancelLayout.addView(mButtonOk);
            mButtonOk.setOnClickListener(new View.OnClickListener()
              {
                public void onClick(View v)
                {
                    saveAndClose();
                }
              });

            mButtonCancel = createOkCancelButton(R.string.cancel);
            saveCancelLayout.addView(mButtonCancel);
            mButtonCancel.setOnClickListener(new View.OnClickListener()
              {
                public void onClick(View v)
                {
                    // Cancel asks for confirmation through DIALOG_REALLY_EXIT only after some input
                    // marked the form changed.
                    if (!hasChanged())
                    	closeWithoutSaving();
                    else
                    	showDialog(DIALOG_REALLY_EXIT);
                }
              });
            
            record = new ElementRecord(null, saveCancelLayout);
        }
        return record;
    }

    protected FormButton createOkCancelButton(int resourceId)
    {
        FormButton button = new FormButton(this);
        button.setText(resourceId);
        // Zero width with weight 1 makes the OK and Cancel buttons split the row equally.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;    	
    }

    /**
     * The extra names a file under the plists asset folder: "sip.plist" is read from
     * "asset:plists/sip.plist". A file that does not parse returns null, which createMainView
     * reports with a toast.
     */
    protected FormElement loadForm()
    {
    	Bundle extras = getIntent().getExtras();
    	
        URL url = new URL("asset:plists/" + extras.getString(INTENT_EXTRA_PLIST_ASSETS));            
        XMLTree plist = url.asXML();
        if (plist == null)
            return null;
        return Tree2FormElement.convertPlist(plist);
    }
    
    /**
     * The record joins mElements even when it has no row view, so its value widget is still
     * reloaded and saved. Only a null record is ignored.
     */
    protected void appendToForm(ElementRecord element, LinearLayout layout, LinearLayout.LayoutParams lp)
    {
        if (element != null)
        {
            mElements.add(element);
            if (element.mFormRowView != null)
            {                    
            	layout.addView(element.mFormRowView, lp);
            }            	
        }
    }

    protected void appendToForm(ElementRecord element, LinearLayout layout)
    {
    	appendToForm(element, layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
    
    /**
     * Resets the records and hotkeys before building, so a rebuild never keeps stale hotkeys.
     * Conditions are evaluated once after all rows exist, so group state applies to every row. The
     * OK/Cancel row is appended last unless the plist placed it earlier. On API 11 and later,
     * LayoutTransition animates the rows that conditions show and hide. When loading fails, a
     * toast is shown, an empty frame is returned and mProgressBar stays null.
     */
    @Override
    @SuppressLint("NewApi")
	protected View createMainView()
	{
		ElementRecord record;
	
	    mFormRoot = loadForm();
	    mElements = new ArrayList<ElementRecord>();
	    mHotkeys = new HashSet<String>();
	
	    FrameLayout frameLayout = new FrameLayout(this);
	    LinearLayout linearLayoutProcessBar;
	
	    if (mFormRoot == null)
	    	Toast.makeText(this, R.string.cannot_load_correct_form, Toast.LENGTH_LONG).show();
	    else
	    {
	    	mFormLayout = new TableLayout(this);
	
	        Value itemArray = mFormRoot.getValue("PreferenceSpecifiers"); 
	        if (itemArray != null)
	        {
	            FormElement plistParams = (FormElement)mFormRoot.getValue("Params");
	
	            loadPreferenceSpecifiers(mFormLayout, (ArrayFormElement) itemArray, plistParams);
	            reevaluateConditions();
	        }
	
	        record = createOkCancelButtonElement();
	        if (record != null)
	        	appendToForm(record, mFormLayout);
	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	mFormLayout.setLayoutTransition(new LayoutTransition());
	        
	        mProgressBar = new ProgressBar(this);
	        mProgressBar.setVisibility(View.INVISIBLE);
	
	        linearLayoutProcessBar = new LinearLayout(this);
	        linearLayoutProcessBar.setGravity(Gravity.CENTER);
	        linearLayoutProcessBar.addView(mProgressBar);
	
	    	// The progress overlay is added after the form, so it draws on top of it, centered.
	    	frameLayout.addView(mFormLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    	frameLayout.addView(linearLayoutProcessBar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    }
	
		return frameLayout;
	}

    /**
     * Asks the input method to hide the keyboard for the window token of each text field in the
     * form.
     */
    private void hideSoftwareKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	for (ElementRecord element : mElements)
    	{
    		if (element.mValueElement instanceof FormEditText)
    		{
    			FormEditText e = (FormEditText)element.mValueElement;
    			imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
    		}
    	}
    }

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Ids other than DIALOG_REALLY_EXIT fall through and return null.
		AlertDialog dialog = null;
		switch (id) 
		{
		// DIALOG_REALLY_EXIT must stay distinct from DIALOG_PROVISIONING_START and
		// DIALOG_PROVISIONING_RESULT.
		// "Yes" leaves without saving; "No" only dismisses.
		case DIALOG_REALLY_EXIT:
            dialog = Util.createAlertDialog(this, R.string.form_has_been_changed, R.string.leave_the_form, 
                R.string.no, null, R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        closeWithoutSaving();
                    }
                });
			break;
		}
		return dialog;
	}

    @Override
    protected void onResume()
    {
        // The exit flag is checked first, so a pending exit skips reevaluation.
        super.onResume();
    	if (mExitOnResume)
    		finish();
    	else if (mNeedsReloadOnResume)
    		reevaluateConditions();
    }
    
    /**
     * Every finish, whichever path leads to it, notifies both settings listeners of a change,
     * clears pending setting changes, saves persistent data and hides the keyboard before the
     * activity closes.
     */
    @Override
    public void finish()
    {
    	Instance2.Settings.triggerSettingsChanged();
    	SoftphoneApplication.triggerSettingsChanged();

    	Instance2.Settings.clearChanges();
    	Instance2.System.savePersistentData();
    	hideSoftwareKeyboard();
        super.finish();
    }
    
    /**
     * Writes every value widget, including those in rows hidden by conditions, under its XML tag.
     */
    protected void saveFormValues()
    {
        for (ElementRecord element : mElements)
        {
            if (element.mValueElement != null)
            	saveFormValue(element.mValueElement.getXmlTag(), element.mValueElement.getValueAsString());    	
        }    	
    }

    /**
     * Values are written before the base class closes the activity, and so before finish persists
     * data.
     */
    @Override
    protected void saveAndClose()
    {
        saveFormValues();
        super.saveAndClose();
    }
    
}

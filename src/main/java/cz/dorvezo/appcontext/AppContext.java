/*
 * Bridges the Java side of the app to a native application context whose pointer is passed to the
 * constructor. It exposes typed settings keys whose get, set and overrideDefault are implemented
 * natively and addressed by string name. It lazily creates the call handler and EULA management
 * strategies; subclasses can swap either by overriding the matching create method. It also shows
 * error toasts, opens the account form, decides when reprovisioning may run, and toggles addons.
 */
package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.Softphone;
import cz.dorvezo.libsoftphone2.AccountTemplate;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.InstanceEx;
import cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity;
import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

public class AppContext
{
    /**
     * Created on first call to eulaManagement(); a subclass may assign its own instance in an
     * overridden createEulaManagement().
     */
    protected EulaManagement mEulaManagement;

    protected CallHandler mCallHandler;

    /**
     * Read-only setting handle: the string name, not the field name, identifies the setting. As an
     * inner class, each key is tied to the AppContext that created it, which getOwner() returns.
     */
    public class ROKey<Type>
    {
        public final String name;

        protected ROKey(String name)
        {
            this.name = name;
        }

        public AppContext getOwner()
        {
            return AppContext.this;
        }

        public native Type get();

        public native void overrideDefault(Type val);
    }

    /**
     * Writable variant that adds set(); the fields typed ROKey below can only have their default
     * overridden from Java.
     */
    public class Key<Type> extends ROKey<Type>
    {
        protected Key(String name)
        {
            super(name);
        }

        public native void set(Type val);
    }

    public final Key<Boolean> showGsmButton = new Key<Boolean>("showGSMButton");
    public final Key<Boolean> checkForForwarding = new Key<Boolean>("forwardingEnabled");
    public final Key<Boolean> checkForVoiceMain = new Key<Boolean>("vmcheck");
    public final Key<Boolean> globeFlag = new Key<Boolean>("globe");
    public final Key<Boolean> logSdcard = new Key<Boolean>("logSdcard");
    public final ROKey<Boolean> recordingDisabled = new ROKey<Boolean>("norec");
    public final Key<Boolean> confirmRewriterOverride = new Key<Boolean>("confirmRewriterOverride");
    public final Key<Boolean> showEmptyQuickdialItem = new Key<Boolean>("showEmptyQuickdialItem");
    public final Key<String> pushToken = new Key<String>("gcmToken");
    public final Key<String> showSmsTab = new Key<String>("showSmsTab");
    public final Key<Boolean> sipTrafficLogging = new Key<Boolean>("sipTrafficLogging");
    public final ROKey<String> sipUserAgent = new ROKey<String>("sipUserAgent");
    public final ROKey<String> allCodecs = new ROKey<String>("allCodecs");

    // Holds a pointer to native AppContext instance
    private long _context;
    public boolean mGcmSuccessfullyRegistered = false;

    /**
     * Protected, so instances come from subclasses or this package; the pointer is stored once and
     * not changed by the shown code.
     */
    protected AppContext(long appContext)
    {
        this._context = appContext;
    }

    /**
     * Uses the application instance rather than an Activity, so it can be called without a visible
     * screen; the error layout's title and text views are filled, then shown as a long, vertically
     * centred toast.
     */
    public void reportError(String title, String text)
    {
        LayoutInflater inflater = (LayoutInflater)SoftphoneApplication.sInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.error, null);

        TextView tv= (TextView)layout.findViewById(R.id.error_title);
        tv.setText(title);
        tv= (TextView)layout.findViewById(R.id.error_text);
        tv.setText(text);

        Toast toast = new Toast(SoftphoneApplication.sInstance);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }
    
    /**
     * If the account's "import" attribute is exactly "1", the form opens with tag "newaccount"; an
     * absent or other value opens "editaccount". FLAG_ACTIVITY_NEW_TASK is required because the
     * activity is started from the application context.
     */
    public void editAccount(String id)
    {
        XMLTree login = InstanceEx.Registration.findAccountById(id);
        boolean proceedImmediately = false;
        String importAttribute = login.getAttribute("import");
        if (importAttribute != null && importAttribute.equals("1"))
            proceedImmediately = true;
        
        Intent intent = new Intent();
        intent.putExtra("INTENT_EXTRA_PLIST_TAG", proceedImmediately ? "newaccount" : "editaccount");
        intent.putExtra("INTENT_EXTRA_ID", id);
        intent.setClass(SoftphoneApplication.sInstance, Settings.formActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        SoftphoneApplication.sInstance.startActivity(intent);
    }

    /**
     * Can provisioning/reprovisioning be performed now?
     */
    public boolean canReprovisionNow()
    {
        boolean isSettingsHidden = !SettingsFormActivity.isCreated();
        // Counts any call not yet terminated; the result is true only when the settings form does
        // not exist and no such call is running.
        boolean weHaveNoCalls = Softphone.Calls.getNonTerminalCallCount() <= 0;
        return isSettingsHidden && weHaveNoCalls;
    }

    protected void createCallHandler()
    {
        // The null check keeps a handler a subclass has already installed.
        if(mCallHandler != null) return;
        mCallHandler = new DefaultCallHandler();
    }

    /**
     * Lazy accessor; createEulaManagement() runs only on the first call.
     */
    public final EulaManagement eulaManagement()
    {
        if(mEulaManagement == null) createEulaManagement();
        return mEulaManagement;
    }

    protected void createEulaManagement()
    {
        if(mEulaManagement != null) return;
        mEulaManagement = new DefaultEulaManagement();
    }

	/**
	 * Lazy accessor; createCallHandler() runs only while no handler exists.
	 */
	public final CallHandler callHandler()
    {
        if(mCallHandler == null) createCallHandler();
        return mCallHandler;
    }

    protected native void onInitialized();

    /**
     * Acts only when the stored state differs, so repeated calls with the same value do nothing;
     * initializeAddon runs only on enabling, while disabling just stores the flag.
     */
    public final void setAddonEnabled(String name, boolean enable)
    {
        if(Instance2.Settings.isAddonEnabled(name) != enable)
        {
            Instance2.Settings.setAddonEnabled(name, enable);
            if(enable) initializeAddon(name);
        }
    }

    public String getKeySalt()
    {
        return AndroidUtil.getApplicationId();
    }
    
    public static Network currentNetworkType()
    {
        return Softphone.getCurrentNetwork();
    }
    
    /**
     * Account templates and account XML transformations below are implemented outside Java; this
     * class only declares them.
     */
    public native AccountTemplate getAccountSpecificTemplate(XMLTree localTemplate);
    public native AccountTemplate templateFromString(String local);
    public native AccountTemplate getDefaultAccountTemplate();
    public native String saveAccount(XMLTree plist);
    public native void sanitizeAccount(XMLTree login);
    public native XMLTree newAccountDefault();
    public native XMLTree transformAccountAfterEdit(XMLTree login);
    /**
     * Can modify the loaded accounts before they are processed by
     * the form ui.
     */
    public native XMLTree transformAccountBeforeEdit(XMLTree login);
    public native boolean initializeAddon(String name);
    protected native void createPreferenceKeys() ;
    public native boolean applicationIsInBackground() ;
    public static native String replaceUrlParameters(String arg, XMLTree login);
}

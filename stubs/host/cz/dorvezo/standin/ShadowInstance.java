package cz.dorvezo.standin;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.softphone.SoftphoneApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the native engine: Instance's natives (start with the provisioning, observer).
 * The library loads in Instance.loadLibrary are no-ops in a shadowed class.
 */
@Implements(Instance.class)
public class ShadowInstance {
	/**
	 * Seeds the options and accounts from the provisioning, then creates the app's AppContext
	 * (FleaAppContext), as the engine does, and reports it initialized.
	 */
	@Implementation
	protected static void init(XMLTree provisioningData) {
		Engine.provision(provisioningData);
		try {
			Class<?> type = Class.forName("cz.dorvezo.appcontext.FleaAppContext");
			AppContext context = (AppContext) ReflectionHelpers.callConstructor(type,
					ReflectionHelpers.ClassParameter.from(long.class, 1L));
			SoftphoneApplication.sAppContext = context;
			ReflectionHelpers.callInstanceMethod(AppContext.class, context, "onInitialized");
			ShadowInstanceSettings.triggerSettingsChanged(); // the app hears of its provisioned settings
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected static void setObserver(Observer aObserver) {
		Engine.observer = aObserver;
	}
}

package cz.dorvezo.standin.host;

import cz.dorvezo.standin.Engine;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Host stand-in: each test is a new start of the app's process. Robolectric keeps one class loader for
 * all tests and calls no @Resetter of listed shadows, so this clears the engine stand-in's state and
 * gives the app's statics the values a new process has.
 */
@DoNotInstrument
public class EngineReset implements ShadowProvider {
	private static final Object CLEAR = new Object();
	/** class, field, value a new process has ({@link #CLEAR}: the collection is emptied). */
	private static final Object[][] APP_STATICS = {
			{"cz.dorvezo.softphone.SoftphoneApplication", "sRunning", false},
			{"cz.dorvezo.softphone.SoftphoneApplication", "sInitialized", false},
			{"cz.dorvezo.softphone.SoftphoneApplication", "sAppContext", null},
			{"cz.dorvezo.softphone.SoftphoneApplication", "sIsSMSNotification", false},
			{"cz.dorvezo.softphone.SoftphoneApplication", "sScreenOn", true},
			{"cz.dorvezo.softphone.SoftphoneApplication", "mConnectivityReceiver", null},
			{"cz.dorvezo.softphone.SoftphoneApplication", "mIncomingGSMCallReceiver", null},
			{"cz.dorvezo.softphone.SoftphoneApplication", "mSettingsObservers", CLEAR},
			{"cz.dorvezo.softphone.SoftphoneApplication", "sPushBundle", CLEAR},
			{"cz.dorvezo.softphone.theme.ThemeManager", "theme", null},
			{"cz.dorvezo.softphone.theme.ThemeManager", "sCurrentThemeId", null},
			{"cz.dorvezo.libsoftphone.Instance", "libraryName", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sCurrentNetwork", "NoneAvailable"},
			{"cz.dorvezo.libsoftphone.Softphone", "sNotificationListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sRegistrationListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sBalanceListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sIncomingCallListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sAudioRouteListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sCallRepositoryListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sCallStateListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sCallTransferListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sCallHoldListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sCallRateListener", null},
			{"cz.dorvezo.libsoftphone.Softphone", "sIncomingMessageListeners", CLEAR},
			{"cz.dorvezo.libsoftphone.Softphone", "sMessageStateListener", null},
			{"cz.dorvezo.softphone.ui.MainTabActivity", "showNewAccountDialog", true},
			{"cz.dorvezo.softphone.ui.MainTabActivity", "showNewAccountDialogInOnResume", false},
			{"cz.dorvezo.softphone.ui.MainTabActivity", "exitApp", false},
			{"cz.dorvezo.softphone.ui.MainTabActivity", "mHasTheme", false},
			{"cz.dorvezo.softphone.ui.MainTabActivity", "sDemoDialogShown", false},
			{"cz.dorvezo.util.Util", "mExitUnregisterRunnable", null},
			{"cz.dorvezo.util.Util", "tasks", 0},
			{"cz.dorvezo.util.QuickDialUtil", "sContactMatchMap", null},
			{"cz.dorvezo.ali.AndroidUtil", "sContext", null},
			{"cz.dorvezo.content.receiver.ConnectivityReceiver", "lastVPNState", null},
			{"cz.dorvezo.module.dial.ui.CallActivity", "sSelectedItem", null},
			{"cz.dorvezo.module.dial.ui.CallActivity", "sSecurity", null},
			{"cz.dorvezo.module.dial.ui.CallActivity", "sZrtpCallerId", null},
			{"cz.dorvezo.module.dial.ui.CallActivity", "sList", CLEAR},
			{"cz.dorvezo.module.dial.ui.CallActivity", "sMinBottomLayoutHeight", -1},
			{"cz.dorvezo.module.dial.ui.CallActivity", "sLastButtonClick", 0L},
			{"cz.dorvezo.module.settings.preferences.ui.SettingsFormActivity", "sCreated", false},
			{"cz.dorvezo.module.settings.account.data.PreconfiguredProviders", "preconfiguredProvidersTree", null},
			{"cz.dorvezo.module.contact.ui.ContactListActivity", "sLastSearchResult", null},
			{"cz.dorvezo.module.contact.ui.ContactListActivity", "sRefreshNeeded", false},
	};

	@Override
	@SuppressWarnings("unchecked")
	public void reset(ClassTracker classTracker) {
		Engine.reset();
		ClassLoader loader = Engine.class.getClassLoader();
		for (Object[] entry : APP_STATICS) {
			try {
				Class<?> cls = Class.forName((String) entry[0], false, loader);
				Object value = entry[2];
				if (value == CLEAR) {
					((Collection<?>) ReflectionHelpers.getStaticField(cls.getDeclaredField((String) entry[1]))).clear();
					continue;
				}
				// A string names an enum constant: "NoneAvailable" becomes the constant of that
				// name in sCurrentNetwork's declared enum type.
				if (value instanceof String) {
					Class<? extends Enum> type = (Class<? extends Enum>) cls.getDeclaredField((String) entry[1]).getType();
					value = Enum.valueOf(type, (String) value);
				}
				ReflectionHelpers.setStaticField(cls, (String) entry[1], value);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}

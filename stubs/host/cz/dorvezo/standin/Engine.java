package cz.dorvezo.standin;

import android.content.Context;
import android.os.SystemClock;

import cz.dorvezo.ali.MessageRunnable;
import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Balance;
import cz.dorvezo.libsoftphone.DNSSRVRecord;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.RegistrationState;
import cz.dorvezo.libsoftphone2.Instance2;
import cz.dorvezo.libsoftphoneEx.ObserverEx;
import cz.dorvezo.libsoftphoneEx.Voicemail;
import cz.dorvezo.preferences.PreferencesUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;

/**
 * Stands in for the native engine (libsoftphone) under Robolectric: the one in-memory model behind
 * the engine shadows. It keeps the option store, the accounts and their registration, the log,
 * ringtones, the application state and the engine's event pump. Events go through the app's own
 * MessageRunnable pump on the main looper; the model is updated before an event is queued.
 */
public final class Engine {
	public static final String G729_ADDON = "g729";
	public static final String ZRTP_ADDON = "zrtp";
	/** Time from Registering to the registrar's answer. */
	static final long REGISTER_MS = 500;
	private static final int LOG_LIMIT = 1 << 20;

	public static Observer observer;
	public static ObserverEx observerEx;

	private static final List<Object[]> queue = new ArrayList<Object[]>(); // {due, Runnable}

	private static final Map<String, String> defaults = new HashMap<String, String>();
	private static Map<String, String> values = new HashMap<String, String>();
	private static Map<String, String> committed = new HashMap<String, String>();
	private static final Map<String, Map<String, String>> privateStore = new HashMap<String, Map<String, String>>();
	private static final Set<String> addons = new HashSet<String>();

	private static final List<XMLTree> accounts = new ArrayList<XMLTree>();
	private static final Map<String, RegistrationState> states = new HashMap<String, RegistrationState>();
	private static final Map<String, Balance.Record> balances = new HashMap<String, Balance.Record>();
	private static final Map<String, int[]> voicemails = new HashMap<String, int[]>();
	private static String defaultAccountId = "";
	private static int nextAccountId = 1;
	/** Null until the app reports a network: registration is then tried. */
	private static Network network;

	private static final StringBuilder log = new StringBuilder();
	private static boolean loggingEnabled;

	private static final Map<String, String> ringtones = new LinkedHashMap<String, String>();
	private static String defaultRingtone = "default";
	private static String ringtonePreview;

	private static boolean active;
	private static boolean background = true;
	private static final List<XMLTree> pushMessages = new ArrayList<XMLTree>();
	private static String pushRegistrationId;
	private static long nextQuery = 1;
	private static final Set<Long> pendingQueries = new HashSet<Long>();

	private Engine() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears the whole model (the reset hook calls it between tests). */
	public static void reset() {
		observer = null;
		observerEx = null;
		queue.clear();
		defaults.clear();
		values = new HashMap<String, String>();
		committed = new HashMap<String, String>();
		privateStore.clear();
		addons.clear();
		accounts.clear();
		states.clear();
		balances.clear();
		voicemails.clear();
		defaultAccountId = "";
		nextAccountId = 1;
		network = null;
		log.setLength(0);
		loggingEnabled = false;
		ringtones.clear();
		defaultRingtone = "default";
		ringtonePreview = null;
		active = false;
		background = true;
		pushMessages.clear();
		pushRegistrationId = null;
		nextQuery = 1;
		pendingQueries.clear();
		EngineThemes.reset();
		EngineHttp.reset();
		EngineCalls.reset();
		EngineHistory.reset();
		EngineMessages.reset();
		EngineRewriting.reset();
		EngineAudio.reset();
		// the app's pump keeps its deadline in statics; a stale one would hold back later wake-ups
		ReflectionHelpers.setStaticField(MessageRunnable.class, "time", -1L);
		ReflectionHelpers.setStaticField(MessageRunnable.class, "running", true);
	}

	// ---------------------------------------------------------------- event pump

	/** Runs r on the main looper in a later turn, through the engine's MessageRunnable pump. */
	public static void post(Runnable r) {
		postDelayed(r, 0);
	}

	public static void postDelayed(Runnable r, long ms) {
		long due = SystemClock.uptimeMillis() + ms;
		int i = queue.size();
		while (i > 0 && (Long) queue.get(i - 1)[0] > due)
			i--;
		queue.add(i, new Object[] { due, r });
		if (ms <= 0)
			MessageRunnable.doLater(0, false);
		else
			MessageRunnable.doLater(ms, true);
	}

	/** MessageRunnable.wakeUp: runs the events that are due and asks for the next wake-up. */
	static void wakeUp() {
		long now = SystemClock.uptimeMillis();
		List<Runnable> due = new ArrayList<Runnable>();
		for (Iterator<Object[]> it = queue.iterator(); it.hasNext();) {
			Object[] task = it.next();
			if ((Long) task[0] > now)
				break;
			due.add((Runnable) task[1]);
			it.remove();
		}
		for (Runnable r : due)
			r.run();
		if (!queue.isEmpty())
			MessageRunnable.doLater(Math.max(0, (Long) queue.get(0)[0] - SystemClock.uptimeMillis()), true);
	}

	// ---------------------------------------------------------------- start and persistence

	/**
	 * Instance.init: options and accounts from the provisioning tree
	 * (&lt;provisioning&gt;&lt;options&gt;&lt;key&gt;value&lt;/key&gt;…&lt;/options&gt;&lt;accounts&gt;&lt;account&gt;…).
	 */
	static void provision(XMLTree provisioning) {
		if (provisioning == null)
			return;
		XMLTree options = provisioning.getChild("options");
		if (options != null)
			for (XMLTree option : options.getChildren())
				defaults.put(option.getName(), option.getValue());
		XMLTree list = provisioning.getChild("accounts");
		if (list != null)
			for (XMLTree account : list.getChildren())
				storeAccount(account.clone());
		log("Provisioned " + defaults.size() + " options and " + accounts.size() + " accounts");
	}

	private static File dataFile() {
		return new File(context().getFilesDir(), "engine-data.xml");
	}

	/** Instance2.System.savePersistentData: options, add-ons, accounts and ringtone to the files dir. */
	static void save() {
		committed = new HashMap<String, String>(values);
		XMLTree data = new XMLTree("engine");
		data.setAttribute("defaultAccount", defaultAccountId);
		data.setAttribute("nextAccount", Integer.toString(nextAccountId));
		data.setAttribute("ringtone", defaultRingtone);
		XMLTree options = new XMLTree("options");
		for (Map.Entry<String, String> e : values.entrySet()) {
			XMLTree option = new XMLTree("option");
			option.setAttribute("name", e.getKey());
			option.setAttribute("value", e.getValue());
			options.getChildren().add(option);
		}
		data.getChildren().add(options);
		XMLTree enabled = new XMLTree("addons");
		for (String addon : addons)
			enabled.getChildren().add(new XMLTree(addon));
		data.getChildren().add(enabled);
		XMLTree list = new XMLTree("accounts");
		for (XMLTree account : accounts)
			list.getChildren().add(account.clone());
		data.getChildren().add(list);
		try {
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(dataFile()), StandardCharsets.UTF_8);
			out.write(data.toString());
			out.close();
		} catch (IOException e) {
			log("savePersistentData failed: " + e);
		}
	}

	/** Instance2.init: what savePersistentData wrote, over the provisioning. */
	static void load() {
		File file = dataFile();
		if (!file.exists())
			return;
		XMLTree data;
		try {
			data = XMLTree.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			data = null;
		}
		if (data == null) {
			log("Persistent data unreadable: " + file);
			return;
		}
		for (XMLTree option : data.getChild("options").getChildren())
			values.put(option.getAttribute("name"), option.getAttribute("value"));
		committed = new HashMap<String, String>(values);
		for (XMLTree addon : data.getChild("addons").getChildren())
			addons.add(addon.getName());
		accounts.clear();
		states.clear();
		for (XMLTree account : data.getChild("accounts").getChildren()) {
			accounts.add(account);
			states.put(account.getAttribute("id"), RegistrationState.NotRegistered);
		}
		defaultAccountId = data.getAttribute("defaultAccount");
		nextAccountId = Integer.parseInt(data.getAttribute("nextAccount"));
		defaultRingtone = data.getAttribute("ringtone");
	}

	// ---------------------------------------------------------------- options

	/** The option's value: the one set, else the provisioned (or overridden) default, else "". */
	public static String option(String key) {
		String value = values.get(key);
		if (value == null)
			value = defaults.get(key);
		return value == null ? "" : value;
	}

	/** A null value drops the set value, so the default shows again. */
	public static void setOption(String key, String value) {
		if (value == null)
			values.remove(key);
		else
			values.put(key, value);
	}

	static void overrideDefault(String key, String value) {
		defaults.put(key, value);
	}

	static boolean hasDefault(String key) {
		return defaults.containsKey(key);
	}

	/** triggerSettingsChanged: the current options become the ones clearChanges returns to. */
	static void commitOptions() {
		committed = new HashMap<String, String>(values);
	}

	static void clearChanges() {
		values = new HashMap<String, String>(committed);
	}

	static String privateValue(String section, String key) {
		Map<String, String> s = privateStore.get(section);
		String value = s == null ? null : s.get(key);
		return value == null ? "" : value;
	}

	static void setPrivateValue(String section, String key, String value) {
		Map<String, String> s = privateStore.get(section);
		if (s == null)
			privateStore.put(section, s = new HashMap<String, String>());
		s.put(key, value);
	}

	static boolean addonEnabled(String id) {
		return addons.contains(id);
	}

	static void setAddonEnabled(String id, boolean enabled) {
		if (enabled)
			addons.add(id);
		else
			addons.remove(id);
	}

	// ---------------------------------------------------------------- accounts

	/** A copy of the account with that id, or null. */
	public static XMLTree accountById(String id) {
		int i = indexOf(id);
		return i < 0 ? null : accounts.get(i).clone();
	}

	static int accountCount() {
		return accounts.size();
	}

	static XMLTree account(int index) {
		return index < 0 || index >= accounts.size() ? null : accounts.get(index).clone();
	}

	static String accountId(int index) {
		return index < 0 || index >= accounts.size() ? null : accounts.get(index).getAttribute("id");
	}

	private static int indexOf(String id) {
		for (int i = 0; id != null && i < accounts.size(); i++)
			if (id.equals(accounts.get(i).getAttribute("id")))
				return i;
		return -1;
	}

	static boolean enabled(XMLTree account) {
		return !account.hasAttributeWithValue("disabled", "1");
	}

	static int[] enabledAccounts() {
		int n = 0;
		int[] indexes = new int[accounts.size()];
		for (int i = 0; i < accounts.size(); i++)
			if (enabled(accounts.get(i)))
				indexes[n++] = i;
		int[] result = new int[n];
		System.arraycopy(indexes, 0, result, 0, n);
		return result;
	}

	public static String defaultAccountId() {
		return defaultAccountId;
	}

	static void setDefaultAccountId(String id) {
		defaultAccountId = id == null ? "" : id;
	}

	/** Stores a copy (a new id for one without a known id); returns the id. */
	private static String storeAccount(XMLTree account) {
		String id = account.getAttribute("id");
		int index = indexOf(id);
		if (index >= 0) {
			accounts.set(index, account);
		} else {
			if (id == null || id.length() == 0) {
				do
					id = "acc" + nextAccountId++;
				while (indexOf(id) >= 0);
				account.setAttribute("id", id);
			}
			accounts.add(account);
			states.put(id, RegistrationState.NotRegistered);
		}
		if (defaultAccountId.length() == 0 && enabled(account))
			defaultAccountId = id;
		return id;
	}

	/** Saves the account and registers it again (or ends its registration when disabled). */
	static String saveAccount(XMLTree account) {
		String id = storeAccount(account.clone());
		if (enabled(account))
			register(id);
		else
			setState(id, RegistrationState.NotRegistered);
		return id;
	}

	static boolean deleteAccount(String id) {
		int index = indexOf(id);
		if (index < 0)
			return false;
		accounts.remove(index);
		states.remove(id);
		balances.remove(id);
		voicemails.remove(id);
		if (defaultAccountId.equals(id))
			defaultAccountId = "";
		return true;
	}

	static void moveAccount(int from, int to) {
		if (from < 0 || from >= accounts.size() || to < 0 || to >= accounts.size())
			return;
		accounts.add(to, accounts.remove(from));
	}

	/** The account defaults, read as the engine does through Instance2.Registration.getAccountDefaults. */
	static XMLTree accountDefaults() {
		try {
			InputStream in = Instance2.Registration.getAccountDefaults();
			byte[] bytes = new byte[in.available()];
			in.read(bytes);
			return XMLTree.parse(new String(bytes, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("R.raw.account_defaults unreadable", e);
		}
	}

	// ---------------------------------------------------------------- registration

	/** NotRegistered for a known account that has not registered, None for an unknown id. */
	public static RegistrationState registrationState(String id) {
		RegistrationState state = id == null ? null : states.get(id);
		return state == null ? RegistrationState.None : state;
	}

	private static void setState(final String id, RegistrationState state) {
		if (states.put(id, state) != state)
			post(new Runnable() {
				public void run() {
					if (observer != null)
						observer.onRegistrationStateChanged(id);
				}
			});
	}

	private static boolean networkUp() {
		return network != Network.NoneAvailable;
	}

	/** Registering now; the registrar answers REGISTER_MS later (an account needs username and host). */
	private static void register(final String id) {
		if (!networkUp()) {
			setState(id, RegistrationState.NotRegistered);
			return;
		}
		setState(id, RegistrationState.Registering);
		postDelayed(new Runnable() {
			public void run() {
				final XMLTree account = accountById(id);
				if (account == null || states.get(id) != RegistrationState.Registering)
					return;
				if (!empty(account.getChildValue("username")) && !empty(account.getChildValue("host"))) {
					setState(id, RegistrationState.Registered);
					return;
				}
				setState(id, RegistrationState.Error);
				post(new Runnable() {
					public void run() {
						if (observer != null)
							observer.onRegistrationErrorMessage(id, "Account " + id + " has no username or host");
					}
				});
			}
		}, REGISTER_MS);
	}

	static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** Enabled accounts register (again if reset, else only those not registered); disabled ones end. */
	static void updateAll(boolean reset) {
		for (XMLTree account : new ArrayList<XMLTree>(accounts)) {
			String id = account.getAttribute("id");
			RegistrationState state = registrationState(id);
			if (!enabled(account))
				setState(id, RegistrationState.NotRegistered);
			else if (reset || (state != RegistrationState.Registered && state != RegistrationState.Registering))
				register(id);
		}
	}

	static void unregisterAll() {
		for (XMLTree account : accounts)
			setState(account.getAttribute("id"), RegistrationState.NotRegistered);
	}

	/** Unregisters the account; false for an unknown id. */
	static boolean unregister(String id) {
		if (indexOf(id) < 0)
			return false;
		setState(id, RegistrationState.NotRegistered);
		return true;
	}

	/** Registers the account again (forced, or when it is not registered); false for an unknown or disabled one. */
	static boolean updateAccount(String id, boolean force) {
		int index = indexOf(id);
		if (index < 0 || !enabled(accounts.get(index)))
			return false;
		if (force || registrationState(id) != RegistrationState.Registered)
			register(id);
		return true;
	}

	/** Losing the network ends every registration; a new one registers the enabled accounts anew. */
	static void networkChanged(Network newNetwork) {
		network = newNetwork;
		if (networkUp())
			updateAll(true);
		else
			unregisterAll();
	}

	static Network network() {
		return network;
	}

	static boolean registered(String id) {
		return registrationState(id) == RegistrationState.Registered;
	}

	static boolean readyForMessaging(String id) {
		XMLTree account = accountById(id);
		return registered(id) && PreferencesUtil.string2Boolean(account.getChildValue("allowMessage"));
	}

	static Balance.Record balance(String id) {
		return balances.get(id);
	}

	/** The provider reports a balance: kept, then onBalance. */
	public static void setBalance(final String id, String text, float value) {
		balances.put(id, ReflectionHelpers.callConstructor(Balance.Record.class,
				ReflectionHelpers.ClassParameter.from(String.class, text),
				ReflectionHelpers.ClassParameter.from(float.class, value)));
		post(new Runnable() {
			public void run() {
				if (observer != null)
					observer.onBalance(id);
			}
		});
	}

	/** The voicemail box of a known account (counts reported so far, the box number from the account). */
	static Voicemail.Record voicemail(String id) {
		XMLTree account = accountById(id);
		if (account == null)
			return null;
		int[] counts = voicemails.get(id);
		Voicemail.Record record = new Voicemail.Record();
		record.newMessages = counts == null ? 0 : counts[0];
		record.oldMessages = counts == null ? 0 : counts[1];
		record.messageAccount = account.getChildValue("voiceMailNumber");
		return record;
	}

	/** The provider reports voicemail counts: kept, then onVoiceMail. */
	public static void setVoicemail(final String id, int newMessages, int oldMessages) {
		voicemails.put(id, new int[] { newMessages, oldMessages });
		post(new Runnable() {
			public void run() {
				if (observerEx != null)
					observerEx.onVoiceMail(id);
			}
		});
	}

	// ---------------------------------------------------------------- log

	/** A line of the engine's log (shown and sent by the SIP log screen). */
	public static void log(String line) {
		log.append(line).append('\n');
		if (log.length() > LOG_LIMIT)
			log.delete(0, log.length() - LOG_LIMIT);
		if (loggingEnabled)
			System.out.println("engine: " + line);
	}

	static String getLog() {
		return log.toString();
	}

	static void clearLog() {
		log.setLength(0);
	}

	/** JNI.setLoggingEnabled: follows the logSdcard option. */
	static void setLoggingEnabled() {
		loggingEnabled = PreferencesUtil.string2Boolean(option("logSdcard"));
	}

	static boolean saveLog(String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(getLog().getBytes(StandardCharsets.UTF_8));
			out.close();
			return true;
		} catch (IOException e) {
			log("saveSipLog failed: " + e);
			return false;
		}
	}

	// ---------------------------------------------------------------- ringtones

	static void registerRingtone(String handle, String title) {
		ringtones.put(handle, title);
	}

	static List<String> ringtoneHandles() {
		return new ArrayList<String>(ringtones.keySet());
	}

	static String ringtoneTitle(String handle) {
		return ringtones.get(handle);
	}

	static String defaultRingtone() {
		return defaultRingtone;
	}

	static void setDefaultRingtone(String handle) {
		defaultRingtone = handle;
	}

	/** A registered handle or a URI can be previewed. */
	static boolean previewRingtone(String ident) {
		if (ident == null || !(ringtones.containsKey(ident) || ident.indexOf(':') > 0))
			return false;
		ringtonePreview = ident;
		return true;
	}

	static void stopRingtonePreview() {
		ringtonePreview = null;
	}

	/** What the ringtone preview plays, or null. */
	public static String ringtonePreview() {
		return ringtonePreview;
	}

	// ---------------------------------------------------------------- system

	static void setActive(boolean isActive) {
		active = isActive;
	}

	static void setBackground(boolean inBackground) {
		background = inBackground;
	}

	public static boolean active() {
		return active;
	}

	public static boolean background() {
		return background;
	}

	static void pushMessage(XMLTree header) {
		pushMessages.add(header);
		log("Push message: " + header);
	}

	static void setPushRegistrationId(String id) {
		pushRegistrationId = id;
		log("Push registration id: " + id);
	}

	/** The push id the app handed over last, or null. */
	public static String pushRegistrationId() {
		return pushRegistrationId;
	}

	/** An SRV query answered later through onDNSQueryDone with one record per answer. */
	static long querySRV(final String name) {
		final long id = nextQuery++;
		pendingQueries.add(id);
		post(new Runnable() {
			public void run() {
				if (!pendingQueries.remove(id))
					return;
				DNSSRVRecord[] records = new DNSSRVRecord[srvCount(name)];
				for (int i = 0; i < records.length; i++)
					records[i] = new DNSSRVRecord();
				if (observer != null)
					observer.onDNSQueryDone(id, records);
			}
		});
		return id;
	}

	static boolean cancelQuery(long id) {
		return pendingQueries.remove(id);
	}

	private static int srvCount(String name) {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
		env.put("com.sun.jndi.dns.timeout.initial", "1000");
		env.put("com.sun.jndi.dns.timeout.retries", "1");
		try {
			Attribute srv = new InitialDirContext(env).getAttributes(name, new String[] { "SRV" }).get("SRV");
			return srv == null ? 0 : srv.size();
		} catch (Exception e) {
			log("SRV query for " + name + " failed: " + e);
			return 0;
		}
	}
}

/*
 * Holds the string keys for option names and the string values those options take. Value constants
 * sit next to their key, such as the network-use, ICM, keep-awake and ZRTP levels. The plain
 * values ON, OFF, ONE and ZERO are the strings that PreferencesUtil produces and parses.
 */
package cz.dorvezo.preferences;

public class Constants {

    public static final String AUDIO_MODE = "audioMode";
    public static final String RECORD_MULTICHANNEL = "recordMultichannel";

    public static final String AGC = "agc";
    public static final String AEC = "echoSuppressionEnabled";
    public static final String BNS = "bns";
    public static final String AEC_DELAY = "aecDelay";

    /**
     * NETWORK_USE and ONLY_WIFI are the same key string, so both name one option.
     */
    public static final String NETWORK_USE = "wo";
    /**
     * These values are the same strings as OFF and ON below, so a stored value can't tell which
     * constant set it.
     */
    public static final String NETWORK_USE_PREFER_WIFI = "off";
    public static final String NETWORK_USE_WIFI_ONLY = "on";
    public static final String NETWORK_USE_PREFER_3G = "prefer3G";
    public static final String ONLY_WIFI = "wo";

    /**
     * PreferencesUtil.string2Boolean reads ONE and ON as true and anything else as false.
     * string2Boolean01 accepts only ONE, so ON reads as false there.
     */
    public static final String ONE = "1";
    public static final String ZERO = "0";
    public static final String ON = "on";
    public static final String OFF = "off";

    /**
     * ICM_OFF has the same value as OFF and NETWORK_USE_PREFER_WIFI.
     */
    public static final String ICM = "icm";
    public static final String ICM_FOREGROUND = "fg";
    public static final String ICM_KEEPAWAKE = "keepAwake";
    /**
     * ICM_KEEPAWAKE's value, "keepAwake", differs from the KEEPAWAKE key below, "keepAwake2".
     */
    public static final String ICM_PUSH = "push";
    public static final String ICM_OFF = "off";
    public static final String ICM_OFFREG = "offReg";

    public static final String RECORD_ALL_CALLS = "recordAllCalls";
    public static final String RECORD_WARNING_BEEP = "recordWarningBeep";

    public static final String KEEPAWAKE = "keepAwake2";
    public static final String KEEPAWAKE_OFF = "";
    public static final String KEEPAWAKE_ALWAYS = "always";

    public static final String MAX_NUMBER_OF_CONCURRENT_CALLS = "maxNumberOfConcurrentCalls";
    public static final String WRITE_TO_NATIVE_HISTORY = "writeToNativeHistory";

    public static final String DELETE_AFTER_WEEKS = "deleteRecordedAudioAfterWeeks";

    public static final String ZRTP_ACCEPTABLE_SECURITY_LEVEL = "zrtpAcceptableSecurityLevel";

    /**
     * ZRTP_ACCEPTABLE_SECURITY_LEVEL takes these level values.
     */
    public static final String ZRTP_ULTRA = "ultra";
    public static final String ZRTP_HIGH = "high";
    public static final String ZRTP_LOW = "low";

    public static final String REMEMBER_LAST_CALL_AUDIO_ROUTE = "rememberLastCallAudioRoute";

    public static final String PROXIMITY_SENSOR = "proximitySensor";
    public static final String HARDWARE_LOCK = "hardwareLock";

    public static final String AUTO_SEND_VIDEO = "autoSendVideo";
    public static final String LAST_USED_QDMODE = "lastUsedQDMode";

    public static final String PREFER_BASE_256_SAS = "preferBase256Sas";

    public static final String SHOW_GSM_BUTTON = "showGSMButton";
    public static final String IS_BUSINESS = "isBusiness";
    public static final String FORWARDINGENABLED = "forwardingEnabled";
    public static final String FORWARDINGNUMBER = "forwardingNumber";
    public static final String ADHOCFORWARDING = "adhocForwarding";
    public static final String VMCHECK = "vmcheck";

    public static final String KEY_TONES = "keyTones";
    public static final String MOH_FILE = "mohFile";
    public static final String HOLD = "hold";
    public static final String MUSIC = "music";
    public static final String GLOBE = "globe";
    public static final String LOCK_CALL_SCREEN = "lockCallScreen";
    public static final String VOLUME_BOOST_MICROPHONE = "volumeBoostMicrophone";
    public static final String VOLUME_BOOST_PLAYBACK = "volumeBoostPlayback";
    public static final String EULA_AGREED = "eulaAgreed";
    public static final String AUTO_SEARCH_CONTACTS = "autoSearchContacts";
    public static final String SHOW_CONTACTS_WITHOUT_NUMBER = "showContactsWithoutNumber";

    public static final String GSM_CALL_INTERUPTION_BEHAVIOR = "gsmCallInterruptionBehavior";
    public static final String SHOW_GSM_CALL_OPTION = "showGsmCallOption";
    public static final String KEYPAD_VOLUME = "keypadVolume";

    public static final String LOG_SDCARD = "logSdcard";
    public static final String SIP_TRAFFIC_LOGGING = "sipTrafficLogging";

    public static final String ALL_CODECS = "allCodecs";
    /**
     * These are private and have the same strings as the public ZRTP_* levels, so code outside
     * this class has to use the ZRTP_* names.
     */
    private static final String LOW = "low";
    private static final String ULTRA = "ultra";
    private static final String HIGH = "high";
    /**
     * NONE is a plain value string, not an option key.
     */
    public static final String NONE = "none";

    public static final String LAST_EMAIL_ADDRESS = "lastEmailAddress";

    public static final String SUPPORT_BLUETOOTH = "supportBluetooth";

    public static final String NOTIFICATIONS_ENABLED = "notificationsEnabled";

    /**
     * The talk-time keys name counts in seconds, as their strings say.
     */
    public static final String MISSED_COUNT = "missedCount";
    public static final String PREV_MONTH_TIME_IN_SECONDS = "prevMonthTalkTimeInSeconds";
    public static final String THIS_MONTH_TIME_IN_SECONDS = "thisMonthTalkTimeInSeconds";
    public static final String TOTAL_TALK_TIME_IN_SECONDS = "totalTalkTimeInSeconds";

    public static final String EULA_URL = "eulaUrl";

    public static final String LAST_DIALED_URI = "lastDialedUri";

}

/*
 * Holds the string keys and fixed values for reading and writing account settings as XML, plus one
 * helper that builds an empty element from a key. Callers pass these constants instead of literal
 * strings, so renaming a value here changes which element or value is matched.
 */
package cz.dorvezo.account;

/**
 * helper String constants class for accesing Account XML
 */
public class Account {
    /**
     * The constants from HOST to TYPE are single names; for example, createEmptyChild(HOST) yields
     * "<host/>".
     */
    public final static String HOST = "host";
    public final static String ID = "id";
    public final static String USERNAME = "username";
    public final static String AUTHUSERNAME = "authUsername";
    public final static String PASSWORD = "password";
    public final static String TEMPLATE = "template";
    public final static String TRANSPORT = "transport";
    public final static String TLS = "tls";
    public final static String PROXY = "proxy";
    public final static String DISABLED = "disabled";
    public final static String CORE = "core";
    public final static String SDESOUTGOING = "sdesOutgoing";
    public final static String SDESINCOMING = "sdesIncoming";
    public final static String ZRTPINCOMING = "zrtpIncoming";
    public final static String ZRTPOUTGOING = "zrtpOutgoing";
    public final static String FORWARDINGNUMBER = "forwardingNumber";
    public final static String PTIME = "ptime";
    public final static String PTIME3G = "ptime3G";
    public final static String FORCEPTIME3G = "forcePtime3G";
    public final static String FORCEPTIME = "forcePtime";
    public final static String DTMF_ORDER = "dtmfOrder";
    /**
     * Unlike its neighbours, ALL_DTMF is one comma-separated value; splitting it on commas gives
     * rfc2833, info and audio in that order.
     */
    public final static String ALL_DTMF = "rfc2833,info,audio";
    public final static String DISABLED_DTMF_ORDER = "disabledDtmfOrder";
    public final static String CODECORDER3G = "codecOrder3G";
    public final static String DISABLED_CODEC_ORDER_3G = "disabledCodecOrder3G";
    public final static String HONORTHEIRCODECLIST3G = "honorTheirCodecList3G";
    public final static String HONORTHEIRCODECLISTWIFI = "honorTheirCodecListWiFi";
    public final static String CODECORDER = "codecOrder";
    public final static String DISABLED_CODEC_ORDER = "disabledCodecOrder";
    public final static String REWRITING = "rewriting";
    public final static String EXTPROVURL = "extProvUrl";
    public final static String VOICEMAILNUMBER = "voiceMailNumber";
    /**
     * STUN and STUNUsername keep their uppercase letters, and XML names are case-sensitive, so
     * these spellings must match exactly.
     */
    public final static String STUN = "STUN";
    public final static String STUNUSERNAME = "STUNUsername";
    public final static String NATTRAVERSAL = "natTraversal";
    public final static String IMPORT = "import";
    public final static String TEMP_INCOMINGMODE = "temp_incomingMode";
    public final static String INCOMINGDISABLED = "incomingDisabled";
    public final static String ALLOWMESSAGE = "allowMessage";
    public final static String PUSHMETHOD = "pushMethod";
    public final static String PUSHVOICEMAIL = "pushVoicemail";
    public final static String GV = "gv";
    public final static String GSM = "gsm";
    /**
     * ON/OFF and ZERO/ONE are two pairs of value strings rather than names.
     */
    public final static String ON = "on";
    public final static String OFF = "off";
    public final static String ZERO = "0";
    public final static String ONE = "1";
    public final static String TITLE = "title";
    public final static String TYPE = "type";

    /**
     * TLS_PLUS_SIP ends with a colon, unlike the other constants.
     */
    public final static String TLS_PLUS_SIP = "tls+sip:";

    public final static String PUSHMETHOD_TUNNEL = "tunnel";

    public final static String NEWEXTPROVURL = "newExtProvUrl";

    public static final String ICM_AUTO = "icm_auto";

    /**
     * Joins the parts without escaping or checking, so name must already be a valid element name;
     * a null name yields "<null/>" and an empty one "</>".
     */
    public static String createEmptyChild(String name) {
        return new StringBuilder().append("<").append(name).append("/>")
                .toString();
    }
}

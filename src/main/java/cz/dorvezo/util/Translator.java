/*
 * Translates UI strings written in the source language into resource strings. A single instance,
 * built by init from a context, maps each source text to a translated resource id. translate
 * resolves a "resources:name" string by reflection, preferring the running package's own R string
 * class over the base one; any other text is looked up in the map, and unknown text passes through
 * unchanged. putExtras adds more pairs from Settings but has an effect only after init, and
 * translate relies on init having run first.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.res.Resources;

import cz.dorvezo.softphone.R;
import cz.dorvezo.softphone.settings.Settings;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Translator {

    /**
     * Keys are the texts of the source resources in the current locale; values are translated
     * resource ids.
     */
    private Map<String, Integer> mTranslateMap;
    private Resources mResources;

    /**
     * Shared instance, set once by init.
     */
    private static Translator translator = null;

    private Translator(Context c) {
        String packageName = c.getPackageName();
        try {
            // Uses the running package's own R string class, which may differ from
            // cz.dorvezo.softphone.R. This lets that package override strings by name.
            mTargetSpecificStrings = Class.forName(packageName + ".R$string");
        } catch (Exception e) {
            // package R$string in target does not exist - this target has no special translations
            mTargetSpecificStrings = null;
        }

        // Field initializers run before this body, so the paired arrays are already filled. A
        // length mismatch would misalign every pair, so construction fails at once.
        if (mTranslatedIds.length != mOriginalIds.length) {
            throw new RuntimeException("mTranslatedIds.length != mOriginalIds.length");
        }

        mTranslateMap = new HashMap<String, Integer>();
        mResources = c.getResources();
        // Pairs by index: the text of mOriginalIds[i] maps to mTranslatedIds[i]. If two source
        // texts are equal, the later pair wins.
        for (int i = 0; i < mTranslatedIds.length; ++i) {
            mTranslateMap.put(mResources.getString(mOriginalIds[i]), new Integer(
                    mTranslatedIds[i]));
        }
    }

    /**
     * Pairs Settings.extraStringKeys[i] with Settings.extraStrings[i] in the same way, overwriting
     * map entries with equal text. Before init it does nothing, so it must run after init to take
     * effect.
     */
    public static void putExtras() {
        if (translator != null) {
            for (int i = 0; i < Settings.extraStringKeys.length; i++)
                translator.mTranslateMap.put(translator.mResources.getString(Settings.extraStringKeys[i]),
                        new Integer(Settings.extraStrings[i]));
        }
    }

    /**
     * Later calls keep the first instance and ignore their context.
     */
    public static void init(Context c) {
        if (translator == null)
            translator = new Translator(c);
    }

    public static String translate(String original) {
        return translator.translatePrivate(original);
    }

    /**
     * Strings starting with "resources:" go through reflection; anything else goes through the
     * map.
     */
    private String translatePrivate(String original) {
        String s;

        String prefix = "resources:";
        int prefixLen = prefix.length();
        int origLen = original.length();
        // Prefix path: "resources:title" looks up the field "title". If neither class has the
        // field, the prefix stays stripped, so "resources:missing" returns "missing".
        if (origLen >= prefixLen && original.substring(0, prefixLen).equals(prefix)) {
            s = original.substring(prefixLen);
            Field f = null;
            Integer id;
            try {
                if (mTargetSpecificStrings != null) {
                    f = mTargetSpecificStrings.getField(s);
                }
            } catch (Exception e) {
                // nothing, just try the standard R
            }
            try {
                if (f == null) {
                    // Falls back to the base R only when the package class is absent or lacks the
                    // field.
                    f = R.string.class.getField(s);
                }
                // The field is static, so the argument passed to get is ignored.
                id = (Integer) f.get(s);
                s = mResources.getString(id);
            } catch (Exception e) {
                // pass the string through
            }
        } else {
            Integer i = mTranslateMap.get(original);
            if (i == null) {
                // pass the string through
                s = original;
            } else {
                // The translated string is formatted with the original text as its only format
                // argument, so a %s in the translation is replaced by the original.
                s = mResources.getString(i, original);
            }
        }

        return s;
    }

    /*
     * Translation array
     */
    private int mOriginalIds[] = {
            R.string.src_enter_sip_details,
            R.string.src_title,
            R.string.src_username,
            R.string.src_password,
            R.string.src_domain,
            R.string.src_display_name,
            R.string.src_incoming_cals,
            R.string.src_on,
            R.string.src_off,
            R.string.src_advanced_settings,
            R.string.src_dtmf_mode,
            R.string.src_discover_global_ip,
            R.string.src_auth_username,
            R.string.src_caller_id,
            R.string.src_codecs_for_wifi,
            R.string.src_codecs_for_3g,
            R.string.src_when_empty_stun,
            R.string.src_stun_server,
            R.string.src_proxy,
            R.string.src_proxy_port,
            R.string.src_transport_protocol,
            R.string.src_the_listening_port,
            R.string.src_sip_port,
            R.string.src_the_port_range,
            R.string.src_rtp_port_start,
            R.string.src_rtp_port_end,
            R.string.src_the_listening_port_leave,
            R.string.src_registration_period,
            R.string.src_expires,
            R.string.src_send_keepalive_packets,
            R.string.src_send_keepalives,
            R.string.src_enabled_dtmf_modes,
            R.string.src_disabled_dtmf_modes,
            R.string.src_move_the_dtmf,
            R.string.src_when_turned_on,
            R.string.src_send_all_enabled,
            R.string.src_enabled_codecs,
            R.string.src_disabled_codecs,
            R.string.src_move_thecodecs,
            R.string.src_higher_packet_times,
            R.string.src_packet_time,
            R.string.src_force_packet_time,
            R.string.src_sip_listening_port,
            R.string.src_login_string,
            R.string.src_coupons,
            R.string.src_user_id,
            R.string.src_honor_remote_codecs,
            R.string.src_honor_remote_codecs_long,
            R.string.src_please_insert_user_id,
            R.string.src_please_insert_password,
            R.string.src_please_insert_domain,
            R.string.src_please_fill_all,
            R.string.src_john_doe,
            R.string.src_user_name,
            R.string.src_secret


    };

    /**
     * Translated counterparts of mOriginalIds, in the same order. The constructor checks only that
     * the lengths match, so an entry inserted in one array alone shifts every later pair.
     */
    private int mTranslatedIds[] = {
            // translated strings
            R.string.enter_sip_details,
            R.string.title,
            R.string.username,
            R.string.password,
            R.string.domain,
            R.string.display_name,
            R.string.incoming_cals,
            R.string.on,
            R.string.off,
            R.string.advanced_settings,
            R.string.dtmf_mode,
            R.string.discover_global_ip,
            R.string.auth_username,
            R.string.caller_id,
            R.string.codecs_for_wifi,
            R.string.codecs_for_3g,

            R.string.when_empty_stun,
            R.string.stun_server,
            R.string.proxy,
            R.string.proxy_port,
            R.string.transport_protocol,
            R.string.the_listening_port,
            R.string.sip_port,
            R.string.the_port_range,
            R.string.rtp_port_start,
            R.string.rtp_port_end,
            R.string.the_listening_port_leave,
            R.string.registration_period,
            R.string.expires,
            R.string.send_keepalive_packets,
            R.string.send_keepalives,
            R.string.enabled_dtmf_modes,
            R.string.disabled_dtmf_modes,
            R.string.move_the_dtmf,
            R.string.when_turned_on,
            R.string.send_all_enabled,

            R.string.enabled_codecs,
            R.string.disabled_codecs,
            R.string.move_thecodecs,
            R.string.higher_packet_times,
            R.string.packet_time,
            R.string.force_packet_time,
            R.string.sip_listening_port,
            R.string.login_string,
            R.string.coupons,
            R.string.user_id,
            R.string.honor_remote_codecs,
            R.string.honor_remote_codecs_long,
            R.string.please_insert_user_id,
            R.string.please_insert_password,
            R.string.please_insert_domain,
            R.string.please_fill_all,
            R.string.john_doe,
            R.string.user_name,
            R.string.secret
    };

    /**
     * Looked up by name from the package name in the constructor. It is null when that package has
     * no such class, and then only the base R is searched.
     */
    private Class<?> mTargetSpecificStrings;
}

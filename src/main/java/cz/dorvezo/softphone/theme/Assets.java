/*
 * Holds fixed asset locations as URL constants, each built by joining a private folder prefix such
 * as "asset:incall_icons/" with a file name. RESOURCE carries the theme XML location that
 * Theme.getDefaultXML reads through asString, while Images groups in-call, status, drag-and-drop,
 * badge, quick dial and general icons. The JVM initializes nested classes separately, so the URLs
 * of RESOURCE or Images are created only when that class is first used. Flag paths are instead
 * built on demand from a country code.
 */
package cz.dorvezo.softphone.theme;

import cz.dorvezo.content.URL;

import java.util.Locale;

/**
 * Assets are file-individual resources within the android app, like bitmaps and
 * drawables.
 */
public class Assets {
    
    /**
     * Each prefix names one asset folder and ends with a slash, so a constant is just prefix plus
     * file name: INCALL_PREFIX + "callButton.png" gives "asset:incall_icons/callButton.png". The
     * prefixes are private compile-time constants, so only this class composes these paths, and
     * the strings are already inlined when the nested classes initialize.
     */
    private static final String THEME_PREFIX = "asset:theme/";
    private static final String INCALL_PREFIX = "asset:incall_icons/"; 
    private static final String STATUS_ICON_PREFIX = "asset:status_icon/";
    private static final String DRAGDROP_PREFIX = "asset:dragdrop/";
    private static final String BADGE_PREFIX = "asset:badge/";
    private static final String QUICK_DIAL_PREFIX = "asset:quickdial/";
    private static final String GENERAL_PREFIX = "asset:general/";
    /**
     * Used only by Flags.get, which builds flag paths per call instead of holding fixed constants.
     */
    private static final String FLAGS_PREFIX = "asset:flags/";
    
    /**
     * Using RESOURCE initializes only this class and not Images, so reading the theme XML location
     * creates a single URL.
     */
    public static final class RESOURCE {
        /**
         * Resolves to "asset:theme/theme.xml"; Theme.getDefaultXML returns its asString() result
         * as the default theme definition.
         */
        public static final URL themeXml = new URL(THEME_PREFIX + "theme.xml");
    }
    
    /**
     * URLs used to identify individual images.
     */
    public static class Images {

        /**
         * The path must match the asset file name exactly as written here, so renaming an in-call
         * asset file means changing its constant as well.
         */
        public final static URL callButton = new URL(INCALL_PREFIX + "callButton.png");
        public final static URL callButtonActive = new URL(INCALL_PREFIX + "callButtonActive.png");
        public final static URL callIconAddCall = new URL(INCALL_PREFIX + "callIconAddCall.png");
        public final static URL business_callIconAddCall = new URL(INCALL_PREFIX + "business_callIconAddCall.png");
        public final static URL callIconAttXfr = new URL(INCALL_PREFIX + "callIconAttXfr.png");
        public final static URL callIconCamera = new URL(INCALL_PREFIX + "callIconCamera.png");
        public final static URL callIconHold = new URL(INCALL_PREFIX + "callIconHold.png");
        public final static URL callIconJoin = new URL(INCALL_PREFIX + "callIconJoin.png");
        public final static URL callIconKeypad = new URL(INCALL_PREFIX + "callIconKeypad.png");
        public final static URL callIconMute = new URL(INCALL_PREFIX + "callIconMute.png");
        public final static URL callIconRecord = new URL(INCALL_PREFIX + "callIconRecord.png");
        public final static URL callIconSpeaker = new URL(INCALL_PREFIX + "callIconSpeaker.png");
        public final static URL callIconSplit = new URL(INCALL_PREFIX + "callIconSplit.png");
        public final static URL callIconXfr = new URL(INCALL_PREFIX + "callIconXfr.png");
        public final static URL callTopButton = new URL(INCALL_PREFIX + "callTopButton.png");
        public final static URL callTopButtonActive = new URL(INCALL_PREFIX + "callTopButtonActive.png");
        public final static URL led = new URL(INCALL_PREFIX + "led.png");
        public final static URL ledGreen = new URL(INCALL_PREFIX + "ledGreen.png");
        public final static URL ledRed = new URL(INCALL_PREFIX + "ledRed.png");
        /**
         * The ".9.png" ending is part of the file name and has to stay in the constant, as with
         * inCallBottomBg and badge.
         */
        public final static URL callBg = new URL(INCALL_PREFIX + "call-bg.9.png");
        public final static URL inCallBottomBg = new URL(INCALL_PREFIX + "inCallBottomBg.9.png");

        /**
         * These lock, paging and signal icons share the in-call folder but use hyphenated or
         * underscored file names such as "locked-green_m.png", so field names are not file names.
         */
        public final static URL icoExcl= new URL(INCALL_PREFIX + "ico_excl.png");
        public final static URL locked = new URL(INCALL_PREFIX + "locked.png");
        public final static URL lockedGreenM = new URL(INCALL_PREFIX + "locked-green_m.png");
        public final static URL lockedRedM = new URL(INCALL_PREFIX + "locked-red_m.png");
        public final static URL pagingDotActive = new URL(INCALL_PREFIX + "paging-dot_active.png");
        public final static URL pagingDotPressed = new URL(INCALL_PREFIX + "paging-dot_pressed.png");
        public final static URL pagingDotInactive = new URL(INCALL_PREFIX + "paging-dot_inactive.png");
        /**
         * Five separate signal constants, signal1 to signal5; nothing here picks one by number, so
         * a level has to be mapped to a field by whoever uses them.
         */
        public final static URL signal1 = new URL(INCALL_PREFIX + "signal1.png");
        public final static URL signal2 = new URL(INCALL_PREFIX + "signal2.png");
        public final static URL signal3 = new URL(INCALL_PREFIX + "signal3.png");
        public final static URL signal4 = new URL(INCALL_PREFIX + "signal4.png");
        public final static URL signal5 = new URL(INCALL_PREFIX + "signal5.png");
        public final static URL unlocked = new URL(INCALL_PREFIX + "unlocked.png");
        public final static URL ringing = new URL(INCALL_PREFIX + "ringing.png");
        public final static URL error = new URL(INCALL_PREFIX + "error.png");
        public final static URL switchIcon = new URL(INCALL_PREFIX + "switchIcon.png");
        /**
         * Field and file names differ: hangupIcon points to "asset:incall_icons/call_hangup.png".
         */
        public final static URL hangupIcon = new URL(INCALL_PREFIX + "call_hangup.png");

        public final static URL callEstablishedIcon = new URL(INCALL_PREFIX + "callEstablishedIcon.png");
        public final static URL callIncomingIcon = new URL(INCALL_PREFIX + "callIncomingIcon.png");
        public final static URL callOnHoldIcon = new URL(INCALL_PREFIX + "callOnHoldIcon.png");
        public final static URL confActiveIcon = new URL(INCALL_PREFIX + "confActiveIcon.png");
        public final static URL confEstablishedIcon = new URL(INCALL_PREFIX + "confEstablishedIcon.png");
        public final static URL confInactiveIcon = new URL(INCALL_PREFIX + "confInactiveIcon.png");
        public final static URL confMixingIcon = new URL(INCALL_PREFIX + "confMixingIcon.png");

        /**
         * Flag icon for the given country code.
         */
        public static final class Flags {
            /**
             * Builds a new URL on every call without caching, e.g. get("CZ") yields
             * "asset:flags/flag_cz.png". Lowercasing with Locale.ROOT keeps the name independent
             * of the device language; under a Turkish default locale a plain toLowerCase would
             * turn "IT" into a dotless-i name. A null code throws NullPointerException.
             */
            public static URL get(String code) {
                return new URL(FLAGS_PREFIX + "flag_" + code.toLowerCase(Locale.ROOT) + ".png");
            }
        }
        
        /**
         * The status icon.
         */
        public final static URL statusIcon = new URL(STATUS_ICON_PREFIX + "icon.png");
        
        /**
         * The exclamation mark red.
         * This icon is shown when accounts are not registered.
         */
        public final static URL statusIconErr = new URL(STATUS_ICON_PREFIX + "ico-err.png");
        
        /**
         * The question mark red
         * This icon is displayed when the primary account is asked
         * to be chosen, and there are no registered accounts yet.
         */
        public final static URL statusIconChoose = new URL(STATUS_ICON_PREFIX + "ico-choose.png");

        /**
         * Status icons share STATUS_ICON_PREFIX and "ico-" file names; statusIconChangeInOut and
         * statusIconChangeOut map to "ico-changing-inout.png" and "ico-changing-out.png".
         */
        public final static URL statusIconForward = new URL(STATUS_ICON_PREFIX + "ico-forward.png");

        public final static URL statusIconInOut = new URL(STATUS_ICON_PREFIX + "ico-inout.png");
        
        public final static URL statusIconNo = new URL(STATUS_ICON_PREFIX + "ico-no.png");
        
        public final static URL statusIconOut = new URL(STATUS_ICON_PREFIX + "ico-out.png");
        
        public final static URL statusIconChangeInOut = new URL(STATUS_ICON_PREFIX + "ico-changing-inout.png");

        public final static URL statusIconChangeOut = new URL(STATUS_ICON_PREFIX + "ico-changing-out.png");
        
        public final static URL statusIconIncoming = new URL(STATUS_ICON_PREFIX + "ico-incoming.png");
        
        public final static URL statusIconIncomingBgr = new URL(STATUS_ICON_PREFIX + "ico-incoming-bgr.png");
        
        public final static URL statusIconIncomingPush = new URL(STATUS_ICON_PREFIX + "ico-incoming-push.png");

        /**
         * Under "asset:dragdrop/", the edit button is "dragButtonOn.png" while the plain button is
         * "dragButton.png".
         */
        public final static URL dragdropIcon = new URL(DRAGDROP_PREFIX + "draggable.png");
        
        public final static URL dragdropEditButton = new URL(DRAGDROP_PREFIX + "dragButtonOn.png");
        
        public final static URL dragdropIconButton = new URL(DRAGDROP_PREFIX + "dragButton.png");

        /**
         * The badge bubble displayed over an icon.
        */
        public final static URL badge = new URL(BADGE_PREFIX + "badge.9.png");

        /**
         * The "back to call" button background.
         */
        public final static URL themeBackToCall = new URL(THEME_PREFIX + "back_to_call.9.png");
        
        /**
         * The rounded square of the Quick Dial button.
         */
        public static final URL quickDialBackground = new URL(QUICK_DIAL_PREFIX + "qdpane.9.png");
        
        /**
         * Quick dial icons sit under QUICK_DIAL_PREFIX, so quickDialDelete's "delete.png" is a
         * different file from generalDelete's "asset:general/delete.png".
         */
        public static final URL quickDialContacts = new URL(QUICK_DIAL_PREFIX + "contacts.png");

        public static final URL quickDialCamera = new URL(QUICK_DIAL_PREFIX + "camera.png");
        
        public static final URL quickDialDelete = new URL(QUICK_DIAL_PREFIX + "delete.png");
        
        /**
         * General icons resolve under "asset:general/", e.g. generalCharX is "asset:general/x.png"
         * and plistSectionArrow is "asset:general/plist_arrow.png".
         */
        public static final URL generalCharX = new URL(GENERAL_PREFIX + "x.png");
        
        public static final URL plistSectionArrow = new URL(GENERAL_PREFIX + "plist_arrow.png");
        
        public static final URL generalDelete = new URL(GENERAL_PREFIX + "delete.png");
        
        public static final URL generalAdd = new URL(GENERAL_PREFIX + "add.png");
        
        public static final URL generalEdit = new URL(GENERAL_PREFIX + "edit.png");
    }
}

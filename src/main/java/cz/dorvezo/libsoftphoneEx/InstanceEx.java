/*
 * Adds a further layer on top of Instance2: an observer hook, ZRTP and call-group controls,
 * transfer and forward steps, voicemail and readiness checks per account, number rewriting rules
 * and text messaging. Initialisation chains through every level, loading the library and running
 * Instance2.init, which itself runs Instance.init, before the native init declared here. Apart
 * from init(Context, XMLTree) and the Result constructor, every method is a native static call.
 * RTPSecurity and NumberRewriting.Result are Java data holders that getSecurity and rewriteNumber
 * return.
 */
package cz.dorvezo.libsoftphoneEx;

import android.content.Context;

import cz.dorvezo.ali.XMLTree;
import cz.dorvezo.libsoftphone.Call;
import cz.dorvezo.libsoftphone.Network;
import cz.dorvezo.libsoftphone2.Instance2;

/**
 * The private native init() declared here is called by init(Context, XMLTree) below.
 */
public class InstanceEx extends Instance2 {
    private native static void init();

    /**
     * Calling this rather than Instance2.init is what triggers the native init of this level,
     * which runs last, after both parent levels are set up.
     */
    public static void init(Context context, XMLTree provisioning) {
        loadLibrary(context, null);
        Instance2.init(context, provisioning);
        init();
    }

    public native static void setObserver(ObserverEx impl);

    /**
     * Extends Instance2.Calls, so its static call methods stay reachable through this class
     * alongside the ZRTP, group and transfer methods.
     */
    public static class Calls extends Instance2.Calls {
        public native static boolean isZrtpEnrollmentDismissed(String id);
        public native static boolean toggleZrtpEnrollmentAccepted(String id);
        public native static boolean isZrtpSasDismissed(String id);
        public native static boolean dismissZrtpSas(String id);
        public native static boolean setZrtpSasVerified(String id, boolean verified);
        public native static void clearZrtpCache();

        public native static RTPSecurity getSecurity(String id);
        public native static String getZrtpCallerId(String id);
        public native static boolean setZrtpCallerId(String id, String callerId);

        /**
         * Groups can be walked by index together with getGroupCount, and the calls within a group
         * by index together with getGroupSize for that group ID.
         */
        public native static String getGroup(int index);
        public native static int getGroupCount();
        public native static int getNonTerminalCallCount();
        public native static int getGroupSize(String groupId);
        public native static String getActiveGroup();
        public native static String getGroupIdForCall(String callId);
        public native static String getCallFromGroup(String groupId, int index);
        public native static boolean setActiveGroup(String callId);
        public native static boolean splitCall(String callId);
        public native static boolean moveCall(String callId, String groupId);

        /**
         * Transfer begins and is cancelled per call ID, forward per group ID; both finish with the
         * held call, the other side and the held call's group.
         */
        public native static void beginTransfer(String callId);
        public native static void cancelTransfer(String callId);
        public native static void finishTransfer(String heldId, String otherSideId, String heldGroupId);
        public native static void beginForward(String groupId);
        public native static void cancelForward(String groupId);
        public native static void finishForward(String heldId, String otherSideId, String heldGroupId);

        public native static boolean isTransferring(String callId);
        public native static boolean isForwarding(String callId);
        public native static boolean isTransferOffered(String callId);
        public native static CallEx.OfferedTransferInfo getOfferedTransferInfo(String callId);
        public native static String acceptOfferedTransfer(String callId, Call.DesiredMedia desiredMedia);
        public native static boolean rejectOfferedTransfer(String callId);

        public native static boolean attendedTransfer(String fromId, String toId);

        /**
         * Carries the result of getSecurity; the ZRTP-specific details sit in the nested Zrtp
         * object, and the two enums describe state and key exchange method.
         */
        public static class RTPSecurity {
            public enum State {
                Unencrypted,
                KeyExchange,
                Encrypted
            }
            public enum KeyExchange {
                None,
                Zrtp,
                SdpSd,
            }

            public State state;
            public KeyExchange keyExchange;
            public String cipherSuiteDescrShort;
            public String cipherSuiteDescrLong;
            public Zrtp zrtp;

            public static class Zrtp {
                public String sas;
                public int cacheEntryFlags;
                public boolean pbxEnrollment;
                public boolean cacheMismatch;
                public boolean mitm;
            }

            /**
             * The constants are distinct powers of two, so they can be combined with | and tested
             * with &; for example Rs1 | Pbx is 1 + 8 = 9.
             */
            public static class Flags {
                public static final int Rs1 = 1;
                public static final int Rs2 = 2;
                public static final int Aux = 4;
                public static final int Pbx = 8;
                public static final int PbxAccepted = 16;
                public static final int LocalSasVerified = 32;
                public static final int RemoteSasVerified = 64;
            }
        }
    }

    /**
     * Extends Instance2.Registration, so the account, default and codec methods there stay
     * reachable through this class too.
     */
    public static class Registration extends Instance2.Registration {
        public native static Voicemail.Record getVoicemail( String accountId);
        public native static boolean accountReadyForVideo(String accountId, Network supportedNetworks);
        public native static boolean accountReadyForMessaging(String accountId);
    }

    public static class NumberRewriting {
        /**
         * Pairs the rewritten number with a flag, both returned by rewriteNumber as one object.
         */
        public static class Result {
            public String number;
            public boolean overrideDialOutAccount;

            public Result(String number, boolean overrideDialOutAccount) {
                this.number = number;
                this.overrideDialOutAccount = overrideDialOutAccount;
            }
        }

        public native static String[] getABMatchingNumbersFor( String number);
        /**
         * Rule sets are stored and read by name, while the address book matching rules form a
         * single unnamed set.
         */
        public native static boolean setRewriterRules( String name, String rules);
        public native static String getRewriterRules( String name);
        public native static boolean setABMatchingRules( String rules);
        public native static String getABMatchingRules();
        public native static Result rewriteNumber(String srcname, String number);
    }

    /**
     * Single messages are addressed by integer message ID and conversations by account ID;
     * fetchTopConversations pages with an offset and a limit, and fetchMessages takes a
     * FetchConstraint.
     */
    public static class Messaging {

        public native static boolean sendMessage(SMS.Message message);
        public native static boolean cancelSendMessage(int messageId);
        public native static SMS.Message loadDraftMessage(String accountId);

        public native static boolean saveDraftMessage(String accountId, SMS.Message message);
        public native static void clearDraftMessage(String accountId);
        public native static boolean deleteConversation(String accountId);
        public native static boolean deleteMessage(int messageId);
        public native static boolean deleteMessages(int[] messageIds);
        public native static boolean deleteAll();

        public native static SMS.FetchResult fetchTopConversations(int offset, int limit);
        public native static SMS.FetchResult fetchMessages(SMS.FetchConstraint fetchConstraint);
        public native static SMS.Message fetchMessage( int id);

        public native static int getConversationCount();
        public native static int getTotalCount();
        public native static int getTotalUnreadCount();
        public native static void markConversationRead(String accountId);
    }
}

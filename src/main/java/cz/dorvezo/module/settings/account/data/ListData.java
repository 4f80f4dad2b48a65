package cz.dorvezo.module.settings.account.data;

/**
 * One account as the account lists and dialogs show it.
 */
public class ListData {

    /**
     * How the account takes incoming calls: not at all, while the app is in the foreground,
     * also in the background, or through push notifications.
     */
    public enum IncomingCallMode {
        Off, Foreground, Background, Push
    }

    public String mId;
    public IncomingCallMode mIncomingCallMode;
    public String mTitle;
    /** The default account. */
    public boolean mDef;
    public String mType;

    public ListData(String id, IncomingCallMode mode, String title, boolean isDefault, String type) {
        mId = id;
        mIncomingCallMode = mode;
        mTitle = title;
        mDef = isDefault;
        mType = type;
    }
}

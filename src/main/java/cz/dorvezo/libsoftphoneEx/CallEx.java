package cz.dorvezo.libsoftphoneEx;

public final class CallEx {

    /**
     * A transfer the remote side offers for a call (InstanceEx.Calls.getOfferedTransferInfo).
     */
    public static final class OfferedTransferInfo {
    }
}

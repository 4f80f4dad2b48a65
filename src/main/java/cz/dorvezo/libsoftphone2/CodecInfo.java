package cz.dorvezo.libsoftphone2;

/**
 * A codec the engine supports: its RTP payload number and the name shown to the user.
 */
public class CodecInfo {
    public String payloadNumber;
    public String displayName;
}

package cz.dorvezo.jni;

/**
 * Answer of an HTTP(S) request started through JNI.getHttps, postHttps or postSipLog.
 */
public interface HttpsCallback {
    void onResponse(int httpStatusCode, String response);
}

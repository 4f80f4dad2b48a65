/*
 * Bridges Java code to the native library and also writes log lines. log3 sends each line to the
 * Android log and, when Settings.loggingEnabled is set, appends it with a time stamp to log.txt in
 * external storage. The other methods are native declarations for logging, HTTPS requests that
 * report through an HttpsCallback, SHA-1 hashing, WAV playback control and base64 DES encoding.
 */
package cz.dorvezo.jni;

import android.os.Environment;
import android.util.Log;

import cz.dorvezo.softphone.settings.Settings;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Calendar;

public class JNI {
	public static boolean initialized = false;
	
	
	
    public static void log3(String line) {
        Log.d("Softphone", line);
        
        if (Settings.loggingEnabled){
        	FileOutputStream theWriter = null;
        	try
        	{ 
	    		// The second argument true opens the file in append mode, so each call adds to the
	    		// existing log rather than replacing it; the file is reopened on every call.
	    		theWriter = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/log.txt", true);
	            OutputStreamWriter out = new OutputStreamWriter(theWriter, "UTF-8");
	            Calendar c = Calendar.getInstance(); 
	            int hh = c.get(Calendar.HOUR_OF_DAY);
	            int mm = c.get(Calendar.MINUTE);
	            int ss = c.get(Calendar.SECOND);
	            // fractionOfSecond is the fractional part of the current second. For example,
	            // 1234.567 s gives 0.567, which "#.000000" formats as ".567000" so it can follow
	            // the seconds directly.
	            double fractionOfSecond =  (double)c.getTimeInMillis()/1000 - (double) ( (c.getTimeInMillis()/1000) ) ;
	            DecimalFormat df = new DecimalFormat("#.000000");
	            
	            // Hours, minutes and seconds are not zero-padded, so 09:05:03.567 is written as
	            // 9:5:3.567000.
	            out.write( hh + ":" + mm + ":" + ss + df.format(fractionOfSecond) + " " + line + "\n");
	    		out.close();
	    		theWriter.close();

    		}
    		catch(Exception e) {}
    		finally {
    			// Closes the stream when an exception skipped the earlier close; closing an
    			// already closed FileOutputStream has no effect.
    			if (theWriter != null) {
    				try { theWriter.close(); } catch (Exception e) {}
    			}
    		}
        }
        
    }

    public static native void log2(String line);

    public static native void setLoggingEnabled();

    public static native boolean postSipLog(String subject, String text,
            HttpsCallback aCallback);

    public static native boolean saveSipLog(String filepath);

    public static native boolean getHttps(String url, HttpsCallback aCallback);
    
    public static native boolean postHttps(String url, String body, HttpsCallback aCallback);

    public static native String makePath(String extension);

    public static native String sha1HexaString(byte[] data);

	public static native int[] getWavFileInfo(String filepath);
	public static native boolean playWavFile(String filepath, int samplesPerChannel);
	public static native void stopPlayback();
	public static native int getCurrentPlaybackPosition();
	public static native boolean isPlaybackFile();
	public static native void setCurrentPlaybackPosition(int position);

	public static native String base64DesEncode(String data, String dataKey);
	public static native String base64DesDecode(String data, String dataKey, boolean wrapText);
	
	public static native void trafficLog(String line);

}

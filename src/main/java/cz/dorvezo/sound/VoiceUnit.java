/*
 * Static audio control for calls: it holds the Android audio, power and telephony services
 * obtained in init(), chooses and applies the output route (receiver, speaker or Bluetooth SCO),
 * adjusts the voice-call volume and ringer vibration, and creates or joins the playback and
 * recorder threads. init() must run before any method that touches sAudioManager or sWakeLock.
 * start() resets the shared volatile flags and creates a thread for each mode the native side
 * reports, and stop() clears sActive and then joins them. silence() and
 * oneThreadSwitchedToSilence() use the shared silence flags to run a callback once both speaker
 * and microphone are silent.
 */
package cz.dorvezo.sound;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.AudioRoute;
import cz.dorvezo.libsoftphone.Instance;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VoiceUnit {

    public enum Implementation
    {
        Java,
        OpenSL
    }
    /**
     * Frame duration in milliseconds, turned into a sample count by setSampleRate.
     */
    static final int FRAME_LENGTH = 20;
    static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    static final String TAG = "VoiceUnit";

    public static Implementation implementation;

    /**
     * Written by setSampleRate together with sFrameSize; volatile so other threads see the latest
     * value.
     */
    static volatile int sSampleRate;
    /**
     * Returns the mean of the two buffer sizes below, e.g. 640 and 1280 give (640 + 1280) / 2 =
     * 960.
     */
    public static int getPlaybackToRecorderDelayInSamples( int SAMPLE_RATE ){
        return (getPlaybackBufferSize(SAMPLE_RATE) + getRecorderBufferSize(SAMPLE_RATE))/2;
    }
    static int getPlaybackBufferSize(int SAMPLE_RATE){
        return AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIGURATION, AUDIO_FORMAT);
    }
    /**
     * Twice the platform minimum for recording, so the recorder buffer is larger than
     * getMinBufferSize alone requires.
     */
    static int getRecorderBufferSize(int SAMPLE_RATE){
        return AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIGURATION, AUDIO_FORMAT) * 2;
    }
    static volatile int sFrameSize;
    static PowerManager.WakeLock sWakeLock;

    static AudioManager sAudioManager;
    static AudioRoute sRoute;

    static TelephonyManager sTelephonyManager;
    
    private static ConcurrentLinkedQueue<short[]> sFramePool = new ConcurrentLinkedQueue<short[]>();

    /**
     * Audio mode chosen in init(): MODE_IN_COMMUNICATION when the platform defines it, otherwise
     * MODE_IN_CALL.
     */
    private static int sCallMode;
    private static Boolean sCanUseBluetooth;
    static Thread sRecorderThread;

    native static void send(int size, short[] frame);
    static native void recv(int size, short[] frame);
    private static native boolean hasRecorderMode();
    private static native boolean hasPlaybackMode();
    
    private static PlaybackThread sPlaybackThread;

    private static boolean sProximity = false;

    public static boolean isProximity()
    {
        return sProximity;
    }

    public static void setProximity(boolean en_dis)
    {
        sProximity = en_dis;
    }

    /**
     * Acquires or releases only when the held state differs, so repeated calls with the same value
     * do nothing; sWakeLock comes from init(), so an earlier call dereferences null.
     */
    @SuppressLint("Wakelock")
    public static void setPowerLock(boolean enabled)
    {
        if (enabled)
        {
            if (!sWakeLock.isHeld())
            {
                sWakeLock.acquire();
            }
        }
        else
        {
            if (sWakeLock.isHeld())
            {
                sWakeLock.release();
            }
        }
    }

    public static int getSampleRate()
    {
        return sSampleRate;
    }

    /**
     * Recomputes the frame size from the new rate, e.g. 32000 Hz gives 32000 * 20 / 1000 = 640
     * samples per frame.
     */
    public static void setSampleRate(int v)
    {
        sSampleRate = v;
        sFrameSize = (sSampleRate * FRAME_LENGTH / 1000);
    }
    
    /**
     * Before any setRoute call this caches the route actually in effect, and later calls keep
     * returning that cached value even if the hardware route changes.
     */
    public static AudioRoute getDesiredRoute() {
    	if (sRoute == null)
    		sRoute = getRoute();
    	return sRoute;
    }
    
    /**
     * Reads the route in effect, with a connected SCO link taking precedence over the speakerphone
     * and the receiver as the fallback.
     */
    public static AudioRoute getRoute() {
        return BluetoothSCO.isConnected() ? AudioRoute.BluetoothSCO :
                sAudioManager.isSpeakerphoneOn() ? AudioRoute.Speaker : AudioRoute.Receiver;
    }
    
    /**
     * Starting SCO happens only when BluetoothSCO reports it available; stopping happens
     * unconditionally.
     */
    private static void trySetBluetooth(boolean bluetooth)
    {
        if(bluetooth)
        {
            if(BluetoothSCO.isAvailable())
            {
                BluetoothSCO.start();
            }
        }
        else
            BluetoothSCO.stop();
    }
    

    /**
     * Like AudioManager.setSpeakerphoneOn, but after a short delay
     * turns the speakerphone on again if the route is on speaker.
     */
    public static void setSpeakerphone(boolean speaker)
    {
        sAudioManager.setSpeakerphoneOn(speaker);
        // re-apply the speaker route after 500 ms
        AndroidUtil.handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // getRoute reads isSpeakerphoneOn, so this re-asserts the speaker only when the
                // speakerphone is still reported on and no SCO link is connected 500 ms later.
                if(getRoute() == AudioRoute.Speaker)
                {
                    sAudioManager.setSpeakerphoneOn(true);
                }
            }
        }, 500);
    }
    
    /**
     * Returns early when the route equals getDesiredRoute(), so the first call compares against
     * the cached actual route. Otherwise it records the new desired route, turns Bluetooth off
     * before changing the speaker for Receiver and Speaker, and turns the speaker off before
     * starting Bluetooth for SCO.
     */
    public static void setRoute(AudioRoute route) {
    	if (route == getDesiredRoute())
    		return;
    	
        AndroidUtil.log(TAG, "Switching route to " + route.toString());
    	
    	sRoute = route;
    	
    	switch(route) {
		case Receiver:
			trySetBluetooth(false);
            setSpeakerphone(false);
            onRouteChanged(AudioRoute.Receiver);
			break;
			
		case Speaker:
			trySetBluetooth(false);
            setSpeakerphone(true);
            onRouteChanged(AudioRoute.Speaker);
			break;
			
		case BluetoothSCO:
            setSpeakerphone(false);
            trySetBluetooth(true);
            // The native side is told Receiver for Bluetooth SCO as well, so it only ever sees two
            // routes.
            onRouteChanged(AudioRoute.Receiver);
			break;
    	}
    }
    
    public static boolean canUseBluetoothSCO() {
        return BluetoothSCO.isAvailable();
    }
    
    /**
     * Receiver and Speaker are always listed and BluetoothSCO only while a headset is connected,
     * so the array has two or three entries.
     */
    public static AudioRoute[] getAvailableRoutes() {
    	ArrayList<AudioRoute> ret = new ArrayList<AudioRoute>();
        ret.add(AudioRoute.Receiver);
        ret.add(AudioRoute.Speaker);
        if (BluetoothSCO.isHeadsetConnected())
            ret.add(AudioRoute.BluetoothSCO);
    	return ret.toArray(new AudioRoute[0]);
    }
    
    /**
     * Silent and vibrate modes both count as muted, since any mode other than normal returns true.
     */
    public static boolean isRingerMuted() {
		return sAudioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean shouldRingerVibrate() {
		return sAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
    }
    
    private static void setMode(int mode) {
        sAudioManager.setMode(mode);
    }

    private static void setCallMode() {
        setMode(getCallMode());
    }

    public static int getMaxVolume() {
        return sAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }
    
    public static int getVolume() {
    	return sAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }
    
    /**
     * Sets the voice-call stream without UI flags, then lets an existing playback thread resync
     * its own volume; gain uses the stream's steps from 0 to getMaxVolume().
     */
    public static void setVolume(int gain) {
    	sAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, gain, 0);
        if(sPlaybackThread != null)
            sPlaybackThread.syncPlaybackVolume();
    }

    /**
     * Raises the given stream by one step, showing the system volume panel but without its sound
     * or vibration feedback.
     */
    public static void volumeUp(int streamType) {
    	sAudioManager.adjustStreamVolume(
    		streamType,
            AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        
        // sync our own volume
        if(sPlaybackThread != null)
            sPlaybackThread.syncPlaybackVolume();
    }

    public static void volumeDown(int streamType) {
    	sAudioManager.adjustStreamVolume(
            streamType,
            AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        // sync our own volume
        if(sPlaybackThread != null)
            sPlaybackThread.syncPlaybackVolume();
    }

    private static final long[] VIBRATION = { 0, 1000, 1000 }; // { delay, length, delay, length, delay, length... }

    /**
     * sWantSilence is set by silence() and cleared by restore(); the two Silent flags are read
     * before the silence callback runs; sActive is set by start() and cleared by stop().
     */
    volatile static boolean sWantSilence;
    volatile static boolean sSpeakerSilent;
    volatile static boolean sMicrophoneSilent;
    volatile static boolean sActive;
    
    /**
     * Both Silent flags start true, so a silence() call made right after start() runs its callback
     * at once. The Handler binds to the calling thread, which needs a Looper, and later silence
     * callbacks run there.
     */
    public static void start() {
        Log.d(TAG, "Starting, current route is " + getRoute().toString() + ", desired is " + getDesiredRoute().toString() + "...");

        sWantSilence = false;
        sMicrophoneSilent = true;
        sSpeakerSilent = true;
        sActive = true;

        sOnSilenceFinishedHandler = new Handler();

        if(hasPlaybackMode())
            sPlaybackThread = new PlaybackThread();
        if(hasRecorderMode())
            sRecorderThread = new RecorderThread();

        if(sPlaybackThread != null)
            sPlaybackThread.start();

        Log.d(TAG, "VoiceUnit started");
    }
    
    /**
     * If join is interrupted, the thread fields after that point stay set; Bluetooth SCO is
     * stopped either way.
     */
    public static void stop() {
        Log.d(TAG, "Stopping...");
        sActive = false;
        try {
            if(sPlaybackThread != null)
            {
                sPlaybackThread.join();
                sPlaybackThread = null;
            }
            if(sRecorderThread != null)
            {
                sRecorderThread.join();
                sRecorderThread = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        trySetBluetooth(false);
        Log.d(TAG, "VoiceUnit stopped");
    }
    
    static Vibrator sVibrator;

    private static Handler sOnSilenceFinishedHandler;
    private static Runnable sOnSilenceFinished = null;

    /**
     * The vibrator is looked up lazily, and a non-null sVibrator is what isVibrating reports. With
     * repeat index 0 the pattern of no delay, 1000 ms on, 1000 ms off loops until stopVibrate.
     */
    public static void vibrate() {
    	if (sVibrator == null)
        	sVibrator = (Vibrator)AndroidUtil.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        sVibrator.vibrate(VIBRATION, 0);
    }

    public static boolean isVibrating() {
    	return sVibrator != null;
    }
    
    /**
     * Dropping the reference makes isVibrating return false until the next vibrate call.
     */
    public static void stopVibrate() {
    	if (sVibrator != null) {
	    	sVibrator.cancel();
	    	sVibrator = null;
    	}
    }

    /**
     * The option genericRecPreset equal to "1" forces MODE_IN_CALL; any other value uses the mode
     * detected in init().
     */
    private static int getCallMode()
    {
        if (Instance.Settings.getOptionValue("genericRecPreset").equals("1"))
        {
            return AudioManager.MODE_IN_CALL;
        }
        else
            return sCallMode;
    }

    /**
     * Resets the audio mode to normal and unmutes the microphone before detecting the call mode.
     */
    public static void init()
    {
        Context context = AndroidUtil.getContext();

        PowerManager pm = (PowerManager)(context.getSystemService(Context.POWER_SERVICE));
        sWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, VoiceUnit.class.getName());

        sAudioManager = (AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));        
        sAudioManager.setMode(AudioManager.MODE_NORMAL);
        sAudioManager.setMicrophoneMute(false);

        sTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try
        {
            // Reading the constant by reflection lets the code run where AudioManager lacks
            // MODE_IN_COMMUNICATION; the failed lookup lands in the catch.
            sCallMode = AudioManager.class.getField("MODE_IN_COMMUNICATION").getInt(AudioManager.class);
            AndroidUtil.log(TAG, "Detected call mode: MODE_IN_COMMUNICATION");
        }
        catch (Throwable e)
        {
            sCallMode = AudioManager.MODE_IN_CALL;
            AndroidUtil.log(TAG, "Detected call mode: MODE_IN_CALL");
        }
    }
    
    /**
     * If both sides are already silent, the callback runs at once on the calling thread. Otherwise
     * it is stored and sWantSilence is raised, and a second call before it fires replaces the
     * stored callback.
     */
    public static void silence(Runnable onSilenceFinished)
    {
        if( sMicrophoneSilent && sSpeakerSilent)
        {
            onSilenceFinished.run();
        }
        else
        {
            sOnSilenceFinished = onSilenceFinished;
            sWantSilence = true;
        }
    }
    
    /**
     * Posts the check to the handler created in start(), so the callback runs on that thread. It
     * fires only when both flags are set, and because the field is cleared before the callback
     * runs, two threads reporting in turn still run it once.
     */
    public static void oneThreadSwitchedToSilence()
    {
        sOnSilenceFinishedHandler
                .post(new Runnable()
                {
                    public void run() {
                        if(sSpeakerSilent && sMicrophoneSilent && sOnSilenceFinished != null)
                        {
                            Runnable callback = sOnSilenceFinished;
                            sOnSilenceFinished = null;
                            callback.run();
                        }
                    }
                });
    }
    
    /**
     * Clears only the request; a callback stored by silence() stays pending.
     */
    public static void restore() {
        sWantSilence = false;
    }
    
    public static native void onRouteChanged(AudioRoute route);

    public static native boolean isActive();

    // try 32khz, then 16khz
    public static int getBestNativeSamplingRate()
    {
        // getMinBufferSize returns a negative error code when 32000 Hz mono 16-bit recording is
        // unsupported, so any non-positive size falls back to 16000 without checking that rate.
        int minSize = AudioRecord.getMinBufferSize(32000, AudioFormat.CHANNEL_IN_MONO, AUDIO_FORMAT);

        if (minSize <= 0)
        {
            return 16000;
        }
        else
        {
            return 32000;
        }
    }

}

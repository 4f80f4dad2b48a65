package cz.dorvezo.sound;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Call audio over a Bluetooth headset (SCO link) through AudioManager. The Receiver keeps track
 * of the SCO link and of the headset connection.
 */
public class BluetoothSCO {
    private static volatile boolean sConnected;
    private static volatile boolean sHeadsetConnected;

    /**
     * True while the SCO audio link is up.
     */
    public static boolean isConnected() {
        return sConnected;
    }

    public static boolean isHeadsetConnected() {
        return sHeadsetConnected;
    }

    /**
     * True when a headset is connected and the device can use SCO outside a cellular call.
     */
    public static boolean isAvailable() {
        return sHeadsetConnected && VoiceUnit.sAudioManager.isBluetoothScoAvailableOffCall();
    }

    public static void start() {
        VoiceUnit.sAudioManager.startBluetoothSco();
        VoiceUnit.sAudioManager.setBluetoothScoOn(true);
    }

    public static void stop() {
        VoiceUnit.sAudioManager.setBluetoothScoOn(false);
        VoiceUnit.sAudioManager.stopBluetoothSco();
    }

    public static class Receiver extends BroadcastReceiver {
        /**
         * Reads the current headset state and registers for SCO and headset changes. The SCO
         * broadcast is sticky, so its current state arrives at once.
         */
        public static void init() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            sHeadsetConnected = adapter != null
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            AndroidUtil.getApplicationContext().registerReceiver(new Receiver(), filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
                sConnected = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED) == AudioManager.SCO_AUDIO_STATE_CONNECTED;
            } else {
                sHeadsetConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
            }
        }
    }
}

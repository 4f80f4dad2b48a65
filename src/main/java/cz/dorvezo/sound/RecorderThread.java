package cz.dorvezo.sound;

import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone for the engine: while VoiceUnit is active it reads frames from an
 * AudioRecord and hands them to VoiceUnit.send. When VoiceUnit wants silence it releases the
 * microphone, sets sMicrophoneSilent and reports it; when the wish is gone it opens the
 * microphone again at the current sample rate. The playback thread starts it.
 */
class RecorderThread extends Thread {
    private AudioRecord mRecord;

    RecorderThread() {
        super("RecorderThread");
    }

    @Override
    public void run() {
        short[] frame = null;
        while (VoiceUnit.sActive) {
            if (VoiceUnit.sWantSilence) {
                if (mRecord != null) {
                    close();
                    VoiceUnit.sMicrophoneSilent = true;
                    VoiceUnit.oneThreadSwitchedToSilence();
                }
                pause();
                continue;
            }
            if (mRecord == null) {
                // Cleared before opening, so a silence request from now on waits for this thread.
                VoiceUnit.sMicrophoneSilent = false;
                int rate = VoiceUnit.sSampleRate;
                mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                        VoiceUnit.CHANNEL_CONFIGURATION, VoiceUnit.AUDIO_FORMAT, VoiceUnit.getRecorderBufferSize(rate));
                mRecord.startRecording();
                frame = new short[VoiceUnit.sFrameSize];
            }
            int read = mRecord.read(frame, 0, frame.length);
            if (read > 0)
                VoiceUnit.send(read, frame);
        }
        if (mRecord != null)
            close();
    }

    private static void pause() {
        try {
            Thread.sleep(VoiceUnit.FRAME_LENGTH);
        } catch (InterruptedException e) {
        }
    }

    private void close() {
        mRecord.stop();
        mRecord.release();
        mRecord = null;
    }
}

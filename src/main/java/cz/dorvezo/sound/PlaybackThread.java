package cz.dorvezo.sound;

import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the engine's audio: while VoiceUnit is active it takes frames from VoiceUnit.recv and
 * writes them to an AudioTrack. Once its track plays it starts the recorder thread. When
 * VoiceUnit wants silence it releases the track, sets sSpeakerSilent and reports it; when the
 * wish is gone it opens a track again at the current sample rate.
 */
class PlaybackThread extends Thread {
    private volatile AudioTrack mTrack;

    PlaybackThread() {
        super("PlaybackThread");
    }

    @Override
    public void run() {
        short[] frame = null;
        while (VoiceUnit.sActive) {
            if (VoiceUnit.sWantSilence) {
                if (mTrack != null) {
                    close();
                    VoiceUnit.sSpeakerSilent = true;
                    VoiceUnit.oneThreadSwitchedToSilence();
                }
                pause();
                continue;
            }
            if (mTrack == null) {
                // Cleared before opening, so a silence request from now on waits for this thread.
                VoiceUnit.sSpeakerSilent = false;
                open();
                frame = new short[VoiceUnit.sFrameSize];
                Thread recorder = VoiceUnit.sRecorderThread;
                if (recorder != null && recorder.getState() == Thread.State.NEW)
                    recorder.start();
            }
            VoiceUnit.recv(frame.length, frame);
            mTrack.write(frame, 0, frame.length);
        }
        if (mTrack != null)
            close();
    }

    /**
     * Gives the track the volume set for the voice call stream.
     */
    void syncPlaybackVolume() {
        AudioTrack track = mTrack;
        if (track != null)
            track.setVolume(AudioTrack.getMaxVolume() * VoiceUnit.getVolume() / VoiceUnit.getMaxVolume());
    }

    private void open() {
        int rate = VoiceUnit.sSampleRate;
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, VoiceUnit.CHANNEL_CONFIGURATION,
                VoiceUnit.AUDIO_FORMAT, VoiceUnit.getPlaybackBufferSize(rate), AudioTrack.MODE_STREAM);
        track.play();
        mTrack = track;
        syncPlaybackVolume();
    }

    private static void pause() {
        try {
            Thread.sleep(VoiceUnit.FRAME_LENGTH);
        } catch (InterruptedException e) {
        }
    }

    private void close() {
        AudioTrack track = mTrack;
        mTrack = null;
        track.stop();
        track.release();
    }
}

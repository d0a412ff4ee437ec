/*
 * Java side of the "dorsaria" native library, which is loaded when the class initializes; it
 * declares the native game methods and the Java methods that receive messages, frame values and
 * audio. gameMessage reposts each message to the main thread before handing it to messages, while
 * gameFrame passes values to frames on the calling thread. writeAudio streams 16-bit stereo
 * samples into an AudioTrack that it creates lazily and rebuilds when the rate changes.
 * setAudioPaused and releaseAudio share that track, and all three synchronize on this object.
 */
package com.dorsaria.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.function.Consumer;

public final class NativeEngine {
    static {
        System.loadLibrary("dorsaria");
    }

    interface Frames {
        void frame(int scene, int level, long score, int food, int lives,
                int time, int energy, int banner, int boss);
    }

    /**
     * Volatile so an observer set on one thread is seen by the thread calling gameFrame.
     */
    volatile Frames frames;

    public Consumer<String> messages;

    public void gameMessage(String message) {
        // Posts through a new main-thread Handler for each message; messages is read when the task
        // runs, not when it is posted.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (messages != null) {
                messages.accept(message);
            }
        });
    }

    public void gameFrame(int scene, int level, long score, int food, int lives,
            int time, int energy, int banner, int boss) {
        // Copied to a local so the null check and the call use the same observer even if frames is
        // cleared concurrently.
        Frames observer = frames;
        if (observer != null) {
            observer.frame(scene, level, score, food, lives, time, energy, banner, boss);
        }
    }

    private AudioTrack audio;
    private int rate;
    private volatile boolean audioPaused;

    public synchronized void setAudioPaused(boolean paused) {
        audioPaused = paused;
        // With no track yet, only the flag is recorded, and writeAudio then drops samples until
        // unpaused.
        if (audio == null) {
            return;
        }
        if (paused) {
            audio.pause();
            // flush drops queued samples so resuming does not play stale audio.
            audio.flush();
        } else {
            audio.play();
        }
    }

    public synchronized void writeAudio(short[] samples, int frequency) {
        // Samples that arrive while paused are discarded, not queued.
        if (audioPaused) {
            return;
        }
        if (audio == null || rate != frequency) {
            releaseAudio();
            rate = frequency;

            // The buffer is at least 16384 bytes, which is 4096 stereo 16-bit frames, about 93 ms
            // at 44100 Hz.
            int minimum = AudioTrack.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            audio = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minimum, 16384))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            audio.play();
        }
        // Non-blocking, so if the buffer lacks room only part of the array is written and the rest
        // is dropped rather than waited on.
        audio.write(samples, 0, samples.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    public synchronized void releaseAudio() {
        if (audio != null) {
            audio.release();
            // Clearing the field makes the next writeAudio build a new track.
            audio = null;
        }
    }

    public native void prepare();

    public native void surface(Surface surface);

    public native String run(String resourcePath, int level, boolean optimized, boolean resume);

    public native void hd(boolean enabled);

    public native void key(int index, boolean pressed);

    public native void stop();

    public native void pause(boolean paused);

    public native void keyFromSource(int mask, int index, boolean pressed);

    public static native int[] savePreview();

    public static native String inspectSave(byte[] bytes);
}

/*
 * Captures microphone audio for a caller that first sets a listener, then calls prepare to build
 * the AudioRecord at 44100 Hz mono 16-bit with the platform's minimum buffer size, then start to
 * launch the reader thread, and last release. The volatile running flag is the only signal between
 * release and the reader thread. Release joins that thread before it stops and frees the
 * AudioRecord, and it clears the shared instance under the same class lock that getInstanse uses.
 */
package tv.dalvorio.dalvorio.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

import tv.dalvorio.dalvorio.utils.ResultListener;

/**
 * Reads 16-bit mono PCM from the microphone on its own thread and hands every chunk, as a byte[],
 * to the data listener. One instance at a time; after release getInstanse makes a new one.
 */
public class PCMRecorder {
    private static final int SAMPLE_RATE = 44100;
    private static final int NUM_CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    private static PCMRecorder sInstance;

    private AudioRecord mRecord;
    private ResultListener<byte[]> mListener;
    private Thread mThread;
    private volatile boolean isRunning = false;
    private int mBufferSize;

    private PCMRecorder() {
    }

    public static synchronized PCMRecorder getInstanse() {
        if (sInstance == null) {
            sInstance = new PCMRecorder();
        }
        return sInstance;
    }

    public void setDataListener(ResultListener<byte[]> listener) {
        mListener = listener;
    }

    public void prepare() {
        if (mRecord == null) {
            mBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
        }
    }

    /**
     * Without a usable microphone nothing is delivered, so the listener never hears of data.
     */
    public void start() {
        if (isRunning || mRecord == null || mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return;
        }
        mRecord.startRecording();
        isRunning = true;
        // The thread keeps its own reference, so release setting mRecord to null does not affect a
        // read in progress.
        final AudioRecord record = mRecord;
        mThread = new Thread(() -> {
            byte[] buffer = new byte[mBufferSize];
            while (isRunning) {
                int n = record.read(buffer, 0, buffer.length);
                ResultListener<byte[]> listener = mListener;
                if (n > 0 && listener != null) {
                    // The buffer is reused for every read, so each chunk is copied to exactly n
                    // bytes; a read that returns 0 or a negative error code delivers nothing.
                    listener.onResult(Arrays.copyOf(buffer, n));
                }
            }
        }, "PCMRecorder");
        mThread.start();
    }

    public void release() {
        isRunning = false;
        if (mThread != null) {
            try {
                // Waiting here means the loop has seen the cleared flag and left its last read
                // before the record is stopped and released below.
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mThread = null;
        }
        if (mRecord != null) {
            if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mRecord.stop();
            }
            mRecord.release();
            mRecord = null;
        }
        mListener = null;
        synchronized (PCMRecorder.class) {
            // Only the current instance is cleared, so releasing an older object cannot drop a
            // newer one.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public int getSampleRate() {
        return SAMPLE_RATE;
    }

    public int getNumChannels() {
        return NUM_CHANNELS;
    }

    public int getBitsPerSample() {
        return BITS_PER_SAMPLE;
    }
}

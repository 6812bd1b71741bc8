/*
 * The call order is setOutputFile, prepare, start, stop, release. prepare opens and truncates the
 * file and writes a header with a zero payload size. start spawns a thread that reads microphone
 * samples, appends them as little-endian bytes and adds to payloadSize. stop ends that loop, waits
 * for the thread, then rewrites the header with the final sizes. While the thread runs, the
 * volatile flag is the only state both it and the caller touch.
 */
package com.valdelia.voicechanger;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM from the microphone into a WAV file: a 44-byte header whose sizes are
 * written at stop, then the samples, read on a thread of its own until stop.
 */
public class ExtAudioRecorder {

    static final int SAMPLE_RATE = 44100;

    private AudioRecord audioRecord;
    private String outputFile;
    private RandomAccessFile file;
    private Thread thread;
    /**
     * Volatile so the reader thread sees stop's false and leaves its loop. The thread also clears
     * it itself after a write error.
     */
    private volatile boolean recording = false;
    /**
     * Bytes of sample data written so far, 2 per sample, so 10000 samples give 20000.
     */
    private int payloadSize;

    /** Only uncompressed recording is written, the one that MainActivity asks for. */
    public static ExtAudioRecorder getInstanse(boolean compressed) {
        return new ExtAudioRecorder();
    }

    public void setOutputFile(String path) {
        outputFile = path;
    }

    public void prepare() {
        // Asks for the smallest buffer the platform accepts for 44100 Hz mono 16-bit. The reads
        // below take up to 4096 samples each time, whatever this size is.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try {
            file = new RandomAccessFile(outputFile, "rw");
            // Truncates any earlier take at the same path so its leftover bytes don't trail the
            // new data.
            file.setLength(0);
            // Leaves the file pointer just after the 44 header bytes, so the samples that start
            // writes follow at offset 44.
            writeHeader();
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "can't open " + outputFile, e);
            // A null file makes start return at once, so a failed open records nothing.
            file = null;
        }
    }

    public void start() {
        if (file == null) {
            return;
        }
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(new Runnable() {
            public void run() {
                short[] samples = new short[4096];
                // Each 16-bit sample becomes two bytes, low byte first, as WAV stores PCM
                // little-endian: 0x1234 becomes 0x34 then 0x12.
                byte[] bytes = new byte[samples.length * 2];
                while (recording) {
                    int count = audioRecord.read(samples, 0, samples.length);
                    for (int i = 0; i < count; i++) {
                        bytes[2 * i] = (byte) samples[i];
                        bytes[2 * i + 1] = (byte) (samples[i] >> 8);
                    }
                    try {
                        // read can return zero or a negative error code; only positive counts are
                        // written and added to the size.
                        if (count > 0) {
                            file.write(bytes, 0, count * 2);
                            payloadSize += count * 2;
                        }
                    } catch (IOException e) {
                        Log.e("ExtAudioRecorder", "write failed", e);
                        recording = false;
                    }
                }
            }
        }, "ExtAudioRecorder");
        thread.start();
    }

    /** Does nothing unless recording. */
    public void stop() {
        if (thread == null) {
            return;
        }
        recording = false;
        try {
            // Joining before the header is rewritten makes sure the last buffer and its size are
            // counted in payloadSize.
            thread.join();
        } catch (InterruptedException e) {
        }
        thread = null;
        audioRecord.stop();
        try {
            // Seeks back to 0 and overwrites only the header with the real sizes; the sample data
            // is left as written.
            writeHeader();
            file.close();
        } catch (IOException e) {
            Log.e("ExtAudioRecorder", "can't finish " + outputFile, e);
        }
    }

    public void release() {
        // stop returns at once when no thread is running, so release also works when start never
        // ran.
        stop();
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void writeHeader() throws IOException {
        file.seek(0);
        file.writeBytes("RIFF");
        // The RIFF size counts everything after its first 8 bytes: 36 header bytes plus the data,
        // so 36 + 20000 = 20036. RandomAccessFile writes big-endian, so each number is
        // byte-reversed to get the little-endian order WAV requires.
        file.writeInt(Integer.reverseBytes(36 + payloadSize));
        file.writeBytes("WAVEfmt ");
        file.writeInt(Integer.reverseBytes(16));
        // Audio format 1 (PCM), then 1 channel on the next line.
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeShort(Short.reverseBytes((short) 1));
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
        // Byte rate is the sample rate times 2 bytes per mono sample, 88200. Then come a 2-byte
        // block size and 16 bits per sample.
        file.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
        file.writeShort(Short.reverseBytes((short) 2));
        file.writeShort(Short.reverseBytes((short) 16));
        file.writeBytes("data");
        file.writeInt(Integer.reverseBytes(payloadSize));
    }
}

/*
 * Records microphone audio for the WebView page and returns it as a base64-encoded WAV. start
 * takes transient audio focus and opens an AudioRecord at 16 kHz mono 16-bit. It then starts a
 * background thread that appends each read to pcmBuffer. stop clears the volatile isRecording
 * flag, waits for that thread, releases the recorder and the focus, and wraps the collected PCM in
 * a 44-byte WAV header. isRecording is the switch shared by the page-facing calls and the reader
 * thread, so start must come before stop; a stop with no recording running returns an empty
 * string.
 */
package com.dorsavan.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;

/**
 * 原生麦克风插件 — 通过 JavascriptInterface 桥接 WebView。
 * 使用 AudioRecord API 录音（16kHz mono PCM），返回 base64 编码的 WAV。
 */
public class NativeMicPlugin {
    private static final String TAG = "NativeMic";
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    private final Context context;
    private AudioRecord audioRecord;
    private Thread recordingThread;
    /**
     * Volatile so the reader thread sees the write made by stop and leaves its loop.
     */
    private volatile boolean isRecording = false;
    /**
     * Written only by the reader thread while recording; stop reads it after joining that thread.
     */
    private ByteArrayOutputStream pcmBuffer;
    private AudioManager audioManager;
    /**
     * Ignores focus changes. One fixed instance is kept because abandonAudioFocus finds the
     * request by this same listener object.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {};

    public NativeMicPlugin(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Checks only the RECORD_AUDIO permission; it neither asks for it nor tests for hardware.
     */
    @JavascriptInterface
    public boolean isAvailable() {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void start() {
        // A second start while recording is ignored, so one recorder and one thread exist at a
        // time.
        if (isRecording) {
            Log.w(TAG, "已经在录音中，忽略重复 start");
            return;
        }
        try {
            // 请求音频焦点
            requestAudioFocus();

            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING);
            // getMinBufferSize signals failure with negative codes. The fallback 32000 bytes is
            // one second of 16-bit mono at 16 kHz (16000 × 2).
            if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                bufferSize = SAMPLE_RATE * 2; // 1秒缓冲，16bit mono
            }

            // The recorder's internal buffer is twice the chunk the thread reads, leaving room
            // while each chunk is copied out.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE,
                    CHANNEL,
                    ENCODING,
                    bufferSize * 2
            );

            // A failed init returns with isRecording still false and sends nothing to the page; a
            // later stop then returns an empty string.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord 初始化失败");
                audioRecord.release();
                audioRecord = null;
                return;
            }

            pcmBuffer = new ByteArrayOutputStream();
            audioRecord.startRecording();
            // Set only after startRecording, so the reader loop starts against a live recorder.
            isRecording = true;

            final int bufSize = bufferSize;
            recordingThread = new Thread(() -> {
                byte[] buffer = new byte[bufSize];
                while (isRecording) {
                    // read blocks until data arrives. Zero and other non-error results just loop
                    // again, while the two error codes end the thread.
                    int read = audioRecord.read(buffer, 0, bufSize);
                    if (read > 0) {
                        try {
                            pcmBuffer.write(buffer, 0, read);
                        } catch (Exception e) {
                            Log.e(TAG, "写入缓冲失败: " + e.getMessage());
                        }
                    } else if (read == AudioRecord.ERROR_INVALID_OPERATION ||
                               read == AudioRecord.ERROR_BAD_VALUE) {
                        Log.e(TAG, "AudioRecord 读取错误: " + read);
                        break;
                    }
                }
            }, "NativeMic-Record");
            recordingThread.start();

            Log.d(TAG, "🎤 原生录音已启动 (16kHz mono PCM)");
        } catch (Exception e) {
            Log.e(TAG, "🎤 录音启动失败: " + e.getMessage());
            // Resets the flag and releases any half-built recorder so a later start can try again.
            isRecording = false;
            if (audioRecord != null) {
                try { audioRecord.release(); } catch (Exception ignored) {}
                audioRecord = null;
            }
        }
    }

    @JavascriptInterface
    public String stop() {
        // Nothing is recording, so the caller gets an empty string instead of audio.
        if (!isRecording) return "";
        isRecording = false;

        // 等待录音线程结束
        if (recordingThread != null) {
            try {
                // Waits at most 2 s for the reader to see the flag and exit before the recorder is
                // stopped and released.
                recordingThread.join(2000);
            } catch (InterruptedException ignored) {}
            recordingThread = null;
        }

        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception ignored) {}
            audioRecord = null;
        }

        // 释放音频焦点
        abandonAudioFocus();

        // Empty when the thread read nothing, for example on a stop right after start.
        if (pcmBuffer == null || pcmBuffer.size() == 0) {
            Log.e(TAG, "🎤 无录音数据");
            return "";
        }

        byte[] pcmData = pcmBuffer.toByteArray();
        pcmBuffer = null;

        // 构造 WAV 格式
        byte[] wavData = pcmToWav(pcmData, SAMPLE_RATE, 1, 16);
        // NO_WRAP gives a single line for the string returned to JavaScript.
        String base64 = Base64.encodeToString(wavData, Base64.NO_WRAP);
        Log.d(TAG, "🎤 返回 WAV 音频, PCM 大小: " + pcmData.length + " bytes, WAV 大小: " + wavData.length + " bytes");
        return base64;
    }

    @JavascriptInterface
    public boolean isRecording() {
        return isRecording;
    }

    private void requestAudioFocus() {
        if (audioManager == null) return;
        try {
            int result = audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            );
            Log.d(TAG, "🎯 音频焦点请求: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "成功" : "失败"));
        } catch (Exception e) {
            Log.e(TAG, "🎯 音频焦点请求异常: " + e.getMessage());
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null) return;
        try {
            audioManager.abandonAudioFocus(focusListener);
            Log.d(TAG, "🎯 释放音频焦点");
        } catch (Exception ignored) {}
    }

    /**
     * PCM → WAV 转换
     */
    private static byte[] pcmToWav(byte[] pcmData, int sampleRate, int channels, int bitsPerSample) {
        // Header fields follow the standard 44-byte RIFF/WAVE layout in little-endian order. For
        // one second of 16 kHz mono 16-bit audio, dataSize is 32000, totalSize is 32044 and the
        // RIFF size at offset 4 is 32036.
        int dataSize = pcmData.length;
        int totalSize = dataSize + 44;
        byte[] header = new byte[44];

        // RIFF header
        header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';
        writeInt32(header, 4, totalSize - 8);
        header[8] = 'W'; header[9] = 'A'; header[10] = 'V'; header[11] = 'E';

        // fmt chunk
        header[12] = 'f'; header[13] = 'm'; header[14] = 't'; header[15] = ' ';
        writeInt32(header, 16, 16); // chunk size
        writeInt16(header, 20, (short) 1); // PCM format
        writeInt16(header, 22, (short) channels);
        writeInt32(header, 24, sampleRate);
        // Byte rate is 16000 × 1 × 16 / 8 = 32000 per second. Offset 32 holds the block align,
        // which is 2 bytes per sample frame here.
        writeInt32(header, 28, sampleRate * channels * bitsPerSample / 8);
        writeInt16(header, 32, (short) (channels * bitsPerSample / 8));
        writeInt16(header, 34, (short) bitsPerSample);

        // data chunk
        header[36] = 'd'; header[37] = 'a'; header[38] = 't'; header[39] = 'a';
        writeInt32(header, 40, dataSize);

        byte[] result = new byte[totalSize];
        System.arraycopy(header, 0, result, 0, 44);
        System.arraycopy(pcmData, 0, result, 44, dataSize);
        return result;
    }

    /**
     * Writes the low byte first, as WAV requires; 32000 (0x7D00) becomes 00 7D 00 00.
     */
    private static void writeInt32(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
        buf[offset + 2] = (byte) ((value >> 16) & 0xFF);
        buf[offset + 3] = (byte) ((value >> 24) & 0xFF);
    }

    /**
     * Same low-byte-first order over two bytes; 1 becomes 01 00.
     */
    private static void writeInt16(byte[] buf, int offset, short value) {
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >> 8) & 0xFF);
    }
}

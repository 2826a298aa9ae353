/*
 * Captures audio that other apps play through a MediaProjection as 48 kHz stereo 16-bit PCM and
 * forwards it to WriteRecorderMessageHandler. The handler frames it as AUD and sends it over USB.
 * run builds the AudioRecord on Android Q and later, then loops reading chunks of the minimum
 * buffer size, posting each as message what=1. The loop has no exit condition of its own and ends
 * only when an exception escapes it. stopRecorder, called from another thread, stops and releases
 * the recorder and clears the shared field.
 */
package com.eldevan.usbmirror.mirror;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Message;

public class AudioRecorderThread extends Thread {
    private final MediaProjection mediaProjection;
    private AudioRecord audioRecord;

    private final WriteRecorderMessageHandler handler;

    private static final int audioFrequency = 48000;                                                    // 48khz
    private static final int audioChannel   = AudioFormat.CHANNEL_IN_STEREO;                            // 스테레오
    private static final int audioFormat    = AudioFormat.ENCODING_PCM_16BIT;                           // 16bit

    public AudioRecorderThread(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
        this.handler = WriteRecorderMessageHandler.getInstance();
        this.setName("AudioRecorderThread");
    }

    /**
     * Returns null below Q, but run already returns early on those versions, so run never receives
     * that null. The capture config ties the recorder to the projection's permission.
     */
    private AudioRecord createAudioRecord(MediaProjection mediaProjection) {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return null;
        }

        AudioRecord.Builder builder = new AudioRecord.Builder();
        builder.setAudioFormat(this.createAudioFormat());
        // Sets a 1 MiB internal buffer, far larger than the chunks run reads, so playback can
        // queue up while a chunk is being posted.
        builder.setBufferSizeInBytes(1024 * 1024);
        builder.setAudioPlaybackCaptureConfig(this.createAudioPlaybackCaptureConfig(mediaProjection));
        return builder.build();
    }

    private AudioFormat createAudioFormat() {
        AudioFormat.Builder builder = new AudioFormat.Builder();
        builder.setEncoding(audioFormat);                                                               //오디오 포맷(16bit)
        builder.setSampleRate(audioFrequency);                                                          //오디오 스트리밍 frequency정보
        builder.setChannelMask(audioChannel);                                                           //모노 or 스테레오
        return builder.build();
    }

    private AudioPlaybackCaptureConfiguration createAudioPlaybackCaptureConfig(MediaProjection mediaProjection) {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return null;
        }

        AudioPlaybackCaptureConfiguration.Builder confBuilder = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
        // Only playback tagged with one of these three usages is captured; sound with any other
        // usage is not recorded.
        confBuilder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
        confBuilder.addMatchingUsage(AudioAttributes.USAGE_GAME);
        confBuilder.addMatchingUsage(AudioAttributes.USAGE_UNKNOWN);
        return confBuilder.build();
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
            return;
        }

        this.audioRecord  = this.createAudioRecord(this.mediaProjection);
        // Each read and each posted chunk is this many bytes, computed from the same rate, channel
        // mask and encoding used to build the record.
        int minRecordSize = AudioRecord.getMinBufferSize(audioFrequency, audioChannel, audioFormat);    //레코딩할 최소크기 읽기

        try {
            this.audioRecord.startRecording();

            while (true) {
                // A fresh array is needed on every pass because it travels to the handler thread
                // in Message.obj. A reused array could be overwritten by the next read before the
                // handler has sent it.
                byte[] buffer      = new byte[minRecordSize];                                           //read data할 buffer
                int readOffsetSize = this.audioRecord.read(buffer, 0, minRecordSize);                   //data read하기

                // read returns the byte count or a negative error code, so zero and error results
                // post nothing and the loop reads again.
                if (readOffsetSize > 0) {
                    Message message  = this.handler.obtainMessage();
                    message.what = 1;
                    message.obj = buffer;
                    this.handler.sendMessage(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only stops the record here; releasing it and clearing the field is left to
            // stopRecorder.
            if (this.audioRecord != null) {
                this.audioRecord.stop();
            }
        }
    }

    /**
     * The field is cleared even when stop or release throws, so a second call does nothing.
     */
    public void stopRecorder() {
        if (this.audioRecord != null) {
            try {
                this.audioRecord.stop();
                this.audioRecord.release();
                this.audioRecord = null;
            } catch (Exception e) {
                this.audioRecord = null;
            }
        }
    }
}

/*
 * Encodes the screen, captured through a MediaProjection, to H.264 (AVC) and forwards each encoded
 * output buffer to WriteRecorderMessageHandler as message what=0, which sends it over USB as VID.
 * createMediaCodec configures the encoder and takes its input surface. It then points a virtual
 * display at that surface, so frames flow display → encoder without passing through this class.
 * run starts the codec and drains its output until the mediaCodec field is cleared or the codec
 * throws IllegalStateException. stopRecorder shares that field with run and is called from another
 * thread.
 */
package com.eldevan.usbmirror.mirror;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Message;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoRecorderThread extends Thread {
    private final MediaProjection mediaProjection;
    private MediaCodec mediaCodec;
    private VirtualDisplay virtualDisplay;

    private final Integer width;
    private final Integer height;
    private final Integer dpi;

    private final WriteRecorderMessageHandler handler;

    public VideoRecorderThread(MediaProjection mediaProjection, Integer width, Integer height, Integer dpi) {
        this.width           = width;
        this.height          = height;
        this.dpi             = dpi;
        this.mediaProjection = mediaProjection;
        this.handler         = WriteRecorderMessageHandler.getInstance();
        this.setName("VideoRecorderThread");
    }

    /**
     * Requests 16 Mbit/s at 60 fps with a key frame every 10 seconds. COLOR_FormatSurface makes
     * the encoder take frames from its input surface rather than from queued byte buffers.
     */
    private MediaFormat createMediaFormat() {
        int bitRate = 16000000;                                                                 // 비트 전송 속도
        int frameRate = 60;                                                                     // 1초당 프레임 수
        int frameInterval = 10;                                                                 // i 프레임 간격
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height); // width, height 화면해상도
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);                          // 비디오 전송 데이터 속도(1초당 프레임 수)
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frameInterval);                // i 프레임 간격
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);                              // 비트 전송 속도
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); // 서피스 입력 컬러 포맷
        return mediaFormat;
    }

    /**
     * MediaCodec requires configure before createInputSurface, and both before start. If
     * createEncoderByType throws, null is returned and no virtual display is made.
     */
    private MediaCodec createMediaCodec() {
        MediaFormat mediaFormat = this.createMediaFormat();
        MediaCodec mediaCodec = null;

        try {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);                                // AVC 인코더 생성
            mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface inputSurface = mediaCodec.createInputSurface();                                                     // 입력서페이스 받기
            // The display uses the given width, height and dpi, matching the encoder format, so
            // captured frames fill the encoded picture one to one.
            this.virtualDisplay = this.mediaProjection.createVirtualDisplay("screen-display", this.width, this.height, this.dpi,              // 화면을 인코더 입력 서피스로 출력하는 가상 디스플레이
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, inputSurface,null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mediaCodec;
    }

    @Override
    public void run() {
        super.run();
        this.mediaCodec = this.createMediaCodec();

        // A null codec means encoder creation failed; the thread ends without sending anything.
        if (this.mediaCodec == null) {
            return;
        }

        this.mediaCodec.start();
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // stopRecorder clears the field, which ends the loop too.
        while (this.mediaCodec != null) {
            try {
                // Waits up to 10000 µs (10 ms) for output. Negative results, such as try-later or
                // format-changed codes, are skipped and the loop polls again.
                int index = this.mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);                                     // 인코딩된 출력 버퍼 가져오기

                if (index >= 0) {
                    ByteBuffer byteBuffer = this.mediaCodec.getOutputBuffer(index);
                    // Copies the encoded bytes, because releaseOutputBuffer hands the buffer back
                    // to the codec for reuse while the message is delivered later. Flags are not
                    // checked, so codec-config buffers are sent as VID too.
                    byte[] data = new byte[byteBuffer.remaining()];
                    byteBuffer.get(data);

                    Message message = this.handler.obtainMessage();
                    message.what = 0;
                    message.obj = data;
                    this.handler.sendMessage(message);

                    // false means the buffer is only returned to the codec, not rendered to a
                    // surface.
                    this.mediaCodec.releaseOutputBuffer(index, false);
                }
            } catch (IllegalStateException e) {
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The display is released first so it stops drawing into the encoder. Errors while stopping
     * are swallowed, and the field is cleared either way.
     */
    public void stopRecorder() {
        if (this.virtualDisplay != null) {
            this.virtualDisplay.release();
        }
        if (this.mediaCodec != null) {
            try {
                this.mediaCodec.stop();
                this.mediaCodec.release();
                this.mediaCodec = null;
            } catch (Exception e) {
                this.mediaCodec = null;
            }
        }
    }
}

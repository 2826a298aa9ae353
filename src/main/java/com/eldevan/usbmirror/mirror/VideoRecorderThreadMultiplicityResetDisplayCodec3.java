/*
 * Streams the screen with one AVC encoder and one virtual display kept for the thread's life. The
 * display starts at 720×1080 and the codec is created once in run(). Each session reads the
 * display info, reconfigures the codec for that size, and points the display at the new input
 * surface. It resizes the display right away, before the codec starts. A restart stops the codec
 * and pauses 500 ms before the next session. A stop, a failed setup, or a codec error with a stop
 * queued ends the thread.
 */
package com.eldevan.usbmirror.mirror;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Message;
import android.view.Surface;

import com.eldevan.usbmirror.bean.MirrorBean;
import com.eldevan.usbmirror.utils.MessageUtil;

import java.io.IOException;

public class VideoRecorderThreadMultiplicityResetDisplayCodec3 extends VideoRecorderThreadMultiplicityBase implements VideoRecorderThreadMultiplicity {

    public VideoRecorderThreadMultiplicityResetDisplayCodec3(Context context, MediaProjection mediaProjection, Integer dpi){
        super(context, mediaProjection, dpi);
        // Fixed starting size; the first session resizes it to the display info before its codec
        // starts.
        this.virtualDisplay = mediaProjection.createVirtualDisplay("screen-display", 720,
                1080, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, null, null, null);
    }

    @Override
    protected MediaCodec createMediaCodec(Integer width, Integer height, Integer dpi){
        try {
            this.mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        this.mediaFormat = createMediaFormat(width, height);
        return this.mediaCodec;
    }

    @Override
    protected MediaCodec configureMediaCodec(Integer width, Integer height, Integer dpi){
        if (this.mediaCodec == null || this.mediaFormat == null){
            return null;
        }

        try {
            this.mediaCodec.reset();
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            this.mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = this.mediaCodec.createInputSurface();
            virtualDisplay.setSurface(surface);
            keepInputSurface(surface);
            return this.mediaCodec;
        }catch (Exception e) {
            // The codec made for this session goes with it, since run() overwrites the field.
            e.printStackTrace();
            this.mediaCodec.release();
            return null;
        }
    }

    @Override
    protected void stopMediaCodec(){
        try {
            if (mediaCodec != null) {
                mediaCodec.stop();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        // The size here only sets the first format; each session writes its own size into it.
        this.mediaCodec = createMediaCodec(720, 1080, dpi);
        while (true) {
            MirrorBean displayInfo = getDisplayInfo();
            sendDisplayInfo(displayInfo);
            this.mediaCodec = configureMediaCodec(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            // The display is resized here, right after it is pointed at the new surface and before
            // start(), not after a delay.
            this.virtualDisplay.resize(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            if (this.mediaCodec == null) {
                stopMediaCodec();
                return;
            }
            this.mediaCodec.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                byte[] data = null;
                try {
                    // A queued event ends the wait, so it is handled while no frames come.
                    while (data == null && this.eventQueue.isEmpty()) {
                        data = getNextFrame(mediaCodec, bufferInfo);
                    }
                } catch (Exception e) {
                    stopMediaCodec();
                    // stopRecorder releases the codec under this loop; its queued stop ends the
                    // thread rather than a new session.
                    if (this.eventQueue.contains("stop")) {
                        return;
                    }
                    break;
                }
                // data is null only when an event ended the wait.
                if (data != null) {
                    Message message = handler.obtainMessage();
                    message.what = MessageUtil.Type.VID.getTypeNumber();
                    message.obj = data;
                    handler.sendMessage(message);
                }
                if (this.eventQueue.size() > 0) {
                    String action = this.eventQueue.get(0);
                    this.eventQueue.remove(0);
                    if (action.equals("restart")) {
                        stopMediaCodec();
                        // The pause comes between stopping the codec and the next session's setup;
                        // an interrupt during it is rethrown unchecked, which ends run().
                        try {
                            sleep(500);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    } else if (action.equals("stop")) {
                        // Stop only stops the codec; the display is not released on this path.
                        stopMediaCodec();
                        return;
                    }
                }
            }
        }
    }
}

/*
 * Streams the screen with one AVC encoder and one virtual display kept for the thread's life. The
 * constructor makes the display at 720×1080, and run() creates the codec once, before its loop, at
 * that size. Each session only resets and reconfigures the codec for the current display info and
 * points the display at a new input surface. It then resizes the display once, at the first
 * wake-up more than 500 ms after the encoder starts. Teardown only stops the codec, so the same
 * codec can be reset for the next session.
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

public class VideoRecorderThreadMultiplicityResetDisplayCodec extends VideoRecorderThreadMultiplicityBase implements VideoRecorderThreadMultiplicity {

    public VideoRecorderThreadMultiplicityResetDisplayCodec(Context context, MediaProjection mediaProjection, Integer dpi){
        super(context, mediaProjection, dpi);
        // Fixed starting size; each session later resizes the display to its own display info.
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
        // Created outside the loop, so restarts reuse it; if creation fails, the first configure
        // returns null and the thread ends at once.
        this.mediaCodec = createMediaCodec(720, 1080, dpi);
        while (true) {
            MirrorBean displayInfo = getDisplayInfo();
            sendDisplayInfo(displayInfo);
            // The fresh display info sets both the codec size and the later resize.
            this.mediaCodec = configureMediaCodec(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            if (this.mediaCodec == null) {
                stopMediaCodec();
                return;
            }
            this.mediaCodec.start();
            // Per-session flag and start time, so every session resizes the display once.
            boolean resized = false;
            long startTime = System.currentTimeMillis();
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
                if (data != null) {
                    Message message = handler.obtainMessage();
                    message.what = MessageUtil.Type.VID.getTypeNumber();
                    message.obj = data;
                    handler.sendMessage(message);
                }
                // resize the virtual display once, 500 ms after the encoder started
                if (!resized) {
                    // Checked only after a frame or event wakes the loop; started at 0 ms, a frame
                    // at 510 ms triggers the resize, and later frames skip it.
                    if (System.currentTimeMillis() > startTime + 500) {
                        virtualDisplay.resize(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
                        resized = true;
                    }
                }
                if (this.eventQueue.size() > 0) {
                    String action = this.eventQueue.get(0);
                    this.eventQueue.remove(0);
                    // Restart leaves the stopped codec for the next configureMediaCodec to reset.
                    if (action.equals("restart")) {
                        stopMediaCodec();
                        break;
                    } else if (action.equals("stop")) {
                        stopMediaCodec();
                        return;
                    }
                }
            }
        }
    }
}

/*
 * Overrides the base session hooks so that none of them creates or releases a display.
 * createMediaCodec also builds the format, configureMediaCodec only changes its size, and
 * stopMediaCodec only stops and releases the codec. run() keeps the base session loop but adds a
 * one-time timed resize in each session, and it releases the display itself on each path that ends
 * the thread.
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

/**
 * Keeps one virtual display for the thread's whole life, released when the thread ends. Each
 * session only gives it a new encoder surface and resizes it once to the current display info.
 */
public class VideoRecorderThreadMultiplicityResetDisplay extends VideoRecorderThreadMultiplicityBase implements VideoRecorderThreadMultiplicity {

    /**
     * super() must run first, because getDisplayInfo reads the context it sets; the display's
     * first size is the display info at construction.
     */
    public VideoRecorderThreadMultiplicityResetDisplay(Context context, MediaProjection mediaProjection, Integer dpi){
        super(context, mediaProjection, dpi);
        MirrorBean displayInfo = getDisplayInfo();
        this.virtualDisplay = mediaProjection.createVirtualDisplay("screen-display", displayInfo.getWidth(),
                displayInfo.getHeight(), dpi,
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
                mediaCodec.release();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        while (true) {
            MirrorBean displayInfo = getDisplayInfo();
            sendDisplayInfo(displayInfo);
            this.mediaCodec = createMediaCodec(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            this.mediaCodec = configureMediaCodec(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            // A failed setup ends the thread, so the display is released here along with the
            // codec.
            if (this.mediaCodec == null) {
                stopMediaCodec();
                virtualDisplay.release();
                return;
            }
            this.mediaCodec.start();
            // resized and startTime are per session, so every restart resizes again; a session
            // started at 1000 ms resizes at its first wake-up after 1500 ms.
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
                        virtualDisplay.release();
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
                    // This check runs only when a frame or event ends the wait, so the resize
                    // happens at the first wake-up after 500 ms, not exactly at 500 ms.
                    if (System.currentTimeMillis() > startTime + 500) {
                        virtualDisplay.resize(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
                        resized = true;
                    }
                }
                if (this.eventQueue.size() > 0) {
                    String action = this.eventQueue.get(0);
                    this.eventQueue.remove(0);
                    // Restart keeps the display; the next session points it at a new encoder
                    // surface.
                    if (action.equals("restart")) {
                        stopMediaCodec();
                        break;
                    } else if (action.equals("stop")) {
                        // Stop ends the thread, so the display is released as well as the codec.
                        stopMediaCodec();
                        virtualDisplay.release();
                        return;
                    }
                }
            }
        }
    }
}

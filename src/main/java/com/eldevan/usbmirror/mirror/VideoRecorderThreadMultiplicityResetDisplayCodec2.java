/*
 * Streams the screen with one AVC encoder and one virtual display that live for the whole thread.
 * The display starts at 720×1080 and the codec is created once in run(); each session resets and
 * reconfigures it for the current display info. Until a session resizes the display, at the first
 * wake-up more than 500 ms after the encoder starts, only SPS and PPS frames are forwarded. Right
 * after the resize it waits for a fresh IDR frame through getNextKeyFrame and sends it. From then
 * on every frame is sent.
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

public class VideoRecorderThreadMultiplicityResetDisplayCodec2 extends VideoRecorderThreadMultiplicityBase implements VideoRecorderThreadMultiplicity {

    public VideoRecorderThreadMultiplicityResetDisplayCodec2(Context context, MediaProjection mediaProjection, Integer dpi){
        super(context, mediaProjection, dpi);
        // Fixed starting size; each session resizes the display to its display info once frames
        // have started.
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
        // Created before the loop, so every restart reconfigures this codec; a failed creation
        // makes the first configure return null.
        this.mediaCodec = createMediaCodec(720, 1080, dpi);
        while (true) {
            MirrorBean displayInfo = getDisplayInfo();
            sendDisplayInfo(displayInfo);
            this.mediaCodec = configureMediaCodec(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            if (this.mediaCodec == null) {
                stopMediaCodec();
                return;
            }
            this.mediaCodec.start();
            // resized is per session, so after a restart frames are held back again until that
            // session's own resize and key frame.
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
                // before the resize only SPS (0x67) and PPS (0x68) frames are forwarded; no frame
                // means an event is waiting
                if (resized && data != null){
                    Message message = handler.obtainMessage();
                    message.what = MessageUtil.Type.VID.getTypeNumber();
                    message.obj = data;
                    handler.sendMessage(message);
                }else if (data != null) {
                    // The length check keeps data[4] in range; frames of five bytes or fewer are
                    // dropped before the resize.
                    if (data.length > 5 && data[4] == 0x67){
                        Message message = handler.obtainMessage();
                        message.what = MessageUtil.Type.VID.getTypeNumber();
                        message.obj = data;
                        handler.sendMessage(message);
                    }else if (data.length > 5 && data[4] == 0x68){
                        Message message = handler.obtainMessage();
                        message.what = MessageUtil.Type.VID.getTypeNumber();
                        message.obj = data;
                        handler.sendMessage(message);
                    }
                }
                // The resize and the key-frame request happen in the same pass. That way the first
                // picture frame sent in a session is an IDR, with the SPS and PPS already
                // forwarded.
                if (!resized) {
                    if (System.currentTimeMillis() > startTime + 500) {
                        virtualDisplay.resize(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
                        resized = true;
                        // Blocks this thread until an IDR frame arrives; every other frame
                        // meanwhile is dropped, and queued events wait until it returns.
                        byte[] keyFrame = getNextKeyFrame(mediaCodec, bufferInfo);
                        if (keyFrame != null){
                            Message message = handler.obtainMessage();
                            message.what = MessageUtil.Type.VID.getTypeNumber();
                            message.obj = keyFrame;
                            handler.sendMessage(message);
                        }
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

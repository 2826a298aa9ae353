/*
 * Captures the screen through a MediaProjection virtual display and encodes it with an AVC
 * MediaCodec that reads the display's frames from its input surface. Each encoded buffer goes to
 * the USB handler as a VID message. run() works in sessions: each one reads the display info,
 * posts it as an SINF message, builds and starts a codec and display, then polls frames until the
 * codec fails or an event is queued. Other threads steer run() only through the event queue, which
 * restartRecorder and stopRecorder append to. Subclasses override the setup and teardown hooks and
 * run().
 */
package com.eldevan.usbmirror.mirror;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Message;
import android.view.Surface;

import com.eldevan.usbmirror.bean.MirrorBean;
import com.eldevan.usbmirror.usb.UsbCommunicationHandle;
import com.eldevan.usbmirror.utils.DisplayUtil;
import com.eldevan.usbmirror.utils.MessageUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoRecorderThreadMultiplicityBase extends Thread implements VideoRecorderThreadMultiplicity {

    protected Context context;
    protected MediaProjection mediaProjection;
    /**
     * Density passed to every virtual display this class or its subclasses create or resize.
     */
    protected Integer dpi;
    /**
     * Receives the SINF and VID messages; taken from the handle's shared instance when the thread
     * is built.
     */
    protected UsbCommunicationHandle handler;
    /**
     * Commands for run(), read oldest first and at most one after each frame is sent or while no
     * frame comes. Other threads add to it, so it is synchronized.
     */
    protected List<String> eventQueue = Collections.synchronizedList(new ArrayList<>());
    /**
     * Format last built by createMediaFormat; the base builds a new one in every
     * configureMediaCodec call.
     */
    protected MediaFormat mediaFormat;
    /**
     * Display the projection draws into; here a new one is made per session and stopMediaCodec
     * releases it.
     */
    protected VirtualDisplay virtualDisplay;
    /**
     * Encoder of the current session, written by run() and also cleared by stopRecorder() from the
     * caller's thread.
     */
    protected MediaCodec mediaCodec;
    /**
     * Encoder input surface the display currently draws into, kept so the next session can release
     * it.
     */
    protected Surface inputSurface;

    public VideoRecorderThreadMultiplicityBase(Context context, MediaProjection mediaProjection, Integer dpi){
        super();
        this.context = context;
        this.dpi = dpi;
        this.handler = UsbCommunicationHandle.getInstance();
        this.mediaProjection = mediaProjection;
    }

    /**
     * Builds the encoder format: 60 frames per second, a key frame every 10 seconds, 16,000,000
     * bits per second, and surface input so frames come from the display rather than from queued
     * buffers.
     */
    protected MediaFormat createMediaFormat(Integer width, Integer height){
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 16000000);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return mediaFormat;
    }

    /**
     * Creates an AVC encoder, stores it in the field and also returns it; returns null when no
     * such encoder can be created.
     */
    protected MediaCodec createMediaCodec(Integer width, Integer height, Integer dpi){
        try {
            this.mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return this.mediaCodec;
    }

    /**
     * Prepares the session's codec and a new display. reset() returns the codec to the
     * uninitialized state so configure() is allowed. The input surface can only be made after
     * configure() and before start(), and the display is then pointed at it. Returns null when
     * there is no codec or any step throws.
     */
    protected MediaCodec configureMediaCodec(Integer width, Integer height, Integer dpi){
        if (mediaCodec == null){
            return null;
        }
        try {
            mediaCodec.reset();
            this.mediaFormat = createMediaFormat(width, height);
            mediaCodec.configure(this.mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.virtualDisplay = mediaProjection.createVirtualDisplay("screen-display", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, null, null, null);
            Surface surface = mediaCodec.createInputSurface();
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

    /**
     * Keeps the surface that the display now draws into, and releases the one before it.
     */
    protected void keepInputSurface(Surface surface){
        if (this.inputSurface != null) {
            this.inputSurface.release();
        }
        this.inputSurface = surface;
    }

    /**
     * Ends a session: releases the display, then stops and releases the codec. Errors are
     * swallowed, so a codec that stopRecorder already released does not propagate an exception to
     * run().
     */
    protected void stopMediaCodec(){
        try {
            if (this.virtualDisplay != null){
                this.virtualDisplay.release();
            }
            if (mediaCodec != null) {
                mediaCodec.stop();
                mediaCodec.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the output config and, when the reported orientation value is 1, swaps its width and
     * height before returning it.
     */
    protected MirrorBean getDisplayInfo(){
        MirrorBean displayInfo = DisplayUtil.getOutConfig(this.context);
        int screenOrientation = DisplayUtil.getScreenOrientation(this.context);
        boolean isHorizontal = screenOrientation == 1;
        if(isHorizontal){
            displayInfo.exchangeWidthHeight();
        }
        return displayInfo;
    }

    /**
     * Packs orientation, width, height, real width and real height, in that order, by appending
     * each int's byte encoding. It then posts the array as an SINF message. Returns false without
     * sending when there is no handler.
     */
    protected Boolean sendDisplayInfo(MirrorBean displayInfo){
        if (this.handler == null) {
            return false;
        }
        int orientation = displayInfo.getOrientation();
        byte[] bytes_orientation = MessageUtil.int2BytesArray(orientation);
        int width = displayInfo.getWidth();
        byte[] bytes_width = MessageUtil.int2BytesArray(width);
        int height = displayInfo.getHeight();
        byte[] bytes_height = MessageUtil.int2BytesArray(height);
        int width_real = displayInfo.getRealWidth();
        byte[] bytes_width_real = MessageUtil.int2BytesArray(width_real);
        int height_real = displayInfo.getRealHeight();
        byte[] bytes_height_real = MessageUtil.int2BytesArray(height_real);
        // The array is exactly the sum of the five encodings, and pos advances by each length so
        // they sit back to back.
        byte[] bytes = new byte[bytes_orientation.length + bytes_width.length + bytes_height.length + bytes_width_real.length + bytes_height_real.length];
        int pos = 0;
        System.arraycopy(bytes_orientation, 0, bytes, pos, bytes_orientation.length);
        pos += bytes_orientation.length;
        System.arraycopy(bytes_width, 0, bytes, pos, bytes_width.length);
        pos += bytes_width.length;
        System.arraycopy(bytes_height, 0, bytes, pos, bytes_height.length);
        pos += bytes_height.length;
        System.arraycopy(bytes_width_real, 0, bytes, pos, bytes_width_real.length);
        pos += bytes_width_real.length;
        System.arraycopy(bytes_height_real, 0, bytes, pos, bytes_height_real.length);
        Message message = this.handler.obtainMessage();
        message.what = MessageUtil.Type.SINF.getTypeNumber();
        message.obj = bytes;
        this.handler.sendMessage(message);
        return true;
    }

    /**
     * Waits up to 10,000 microseconds for one encoded buffer, copies its remaining bytes out, and
     * returns the buffer to the codec without rendering. A negative id means no buffer yet or a
     * format or buffers change notice, and yields null.
     */
    protected byte[] getNextFrame(MediaCodec mc, MediaCodec.BufferInfo bufferInfo){
        int outputBufferId = mc.dequeueOutputBuffer(bufferInfo, 10000);
        if (outputBufferId >= 0) {
            ByteBuffer byteBuffer = mc.getOutputBuffer(outputBufferId);
            byte[] bytes = new byte[byteBuffer.remaining()];
            byteBuffer.get(bytes);
            mc.releaseOutputBuffer(outputBufferId, false);
            return bytes;
        }
        return null;
    }

    /**
     * Asks the codec for an immediate sync frame, then drops every frame until one matches the IDR
     * test and returns it. It blocks until such a frame arrives and does not look at the event
     * queue.
     */
    protected byte[] getNextKeyFrame(MediaCodec mc, MediaCodec.BufferInfo bufferInfo){
        Bundle syncFrame = new Bundle();
        syncFrame.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
        mc.setParameters(syncFrame);
        byte[] result = null;
        // skip frames until an IDR frame arrives (NAL header 0x65 after the 4-byte start code)
        while (true){
            byte[] frame = getNextFrame(mc, bufferInfo);
            // The length check keeps frame[4] in range; buffers of five bytes or fewer are
            // skipped.
            if (frame != null && frame.length > 5 && frame[4] == 0x65){
                result = frame;
                break;
            }
        }
        // After the key frame is found, the sync-frame request parameter is set once more, this
        // time with the value 30.
        Bundle syncFrame2 = new Bundle();
        syncFrame2.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 30);
        mc.setParameters(syncFrame2);
        return result;
    }

    @Override
    public void stopRecorder() {
        this.eventQueue.add("stop");
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
                mediaCodec = null;
            } catch (Exception e) {
                mediaCodec.release();
                mediaCodec = null;
            }
        }
    }

    @Override
    public void restartRecorder() {
        this.eventQueue.add("restart");
    }

    @Override
    public void run() {
        while (true) {
            // Display info is read again every session, so a restart picks up a changed size or
            // orientation.
            MirrorBean displayInfo = getDisplayInfo();
            sendDisplayInfo(displayInfo);
            // createMediaCodec also sets the field that configureMediaCodec works on, so these two
            // calls must stay in this order.
            mediaCodec = createMediaCodec(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            mediaCodec = configureMediaCodec(displayInfo.getWidth(), displayInfo.getHeight(), dpi);
            // Setup failed, so the thread ends; with no codec, stopMediaCodec releases only the
            // display, if there is one.
            if (mediaCodec == null) {
                stopMediaCodec();
                return;
            }
            mediaCodec.start();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                byte[] data = null;
                try {
                    // getNextFrame returns null on each 10 ms timeout, so this polls until a frame
                    // appears or an event is queued.
                    while (data == null && this.eventQueue.isEmpty()) {
                        data = getNextFrame(mediaCodec, bufferInfo);
                    }
                } catch (Exception e) {
                    // A codec error ends only this session, and the outer loop builds a new one.
                    // stopRecorder releases the codec under this loop, and its queued stop ends
                    // the thread instead.
                    stopMediaCodec();
                    if (this.eventQueue.contains("stop")) {
                        return;
                    }
                    break;
                }
                // data is null when the wait ended because an event is waiting, so no frame is
                // posted.
                if (data != null) {
                    Message message = this.handler.obtainMessage();
                    message.what = MessageUtil.Type.VID.getTypeNumber();
                    message.obj = data;
                    this.handler.sendMessage(message);
                }
                // At most one event is taken per pass, oldest first. Only run() removes entries,
                // so the head read by get(0) is the one remove(0) drops. Unknown strings are
                // discarded.
                if (this.eventQueue.size() > 0) {
                    String action = this.eventQueue.get(0);
                    this.eventQueue.remove(0);
                    // Breaking out of the inner loop lets the outer loop start a new session.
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

/*
 * Encodes the screen, drawn into a virtual display, as AVC video and hands each encoded frame to a
 * handler as a VID message. run() creates one encoder, then repeats sessions: it reads and sends
 * the display info, resets and reconfigures the codec at that size, attaches its new input surface
 * to the virtual display and polls frames. Before each poll it takes one queued event. A "restart"
 * rebuilds the session at once, and a "stop" ends the thread. A session is also rebuilt when no
 * frame has arrived for over two seconds.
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

public class VideoRecorderThreadMultiplicityResetDisplayCodec5 extends VideoRecorderThreadMultiplicityBase implements VideoRecorderThreadMultiplicity {

    protected long restartTimeMillis;

    public VideoRecorderThreadMultiplicityResetDisplayCodec5(Context context, MediaProjection mediaProjection, Integer dpi){
        super(context,mediaProjection,dpi);
        // The display starts at 720x1080 with no surface, and each session attaches the encoder's
        // surface and resizes it.
        this.virtualDisplay = mediaProjection.createVirtualDisplay("screen-display", 720, 1080, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, null, null, null);
    }
    @Override
    protected MediaCodec createMediaCodec(Integer width,Integer height,Integer dpi){
        try{
            // Returns null on IOException, so the first configureMediaCodec call returns null and
            // run() ends.
            this.mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }catch(IOException e){
            e.printStackTrace();
            return null;
        }
        this.mediaFormat = createMediaFormat(width,height);
        return this.mediaCodec;
    }
    @Override
    protected MediaCodec configureMediaCodec(Integer width,Integer height,Integer dpi){
        if(this.mediaCodec == null || this.mediaFormat == null) {
            return null;
        }
        try{
            // reset() lets the stopped codec from the earlier session be configured again.
            this.mediaCodec.reset();
            this.mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            this.mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            this.mediaCodec.configure(this.mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface is valid only after configure() and before start(), so every
            // session gets a fresh surface.
            Surface surface = this.mediaCodec.createInputSurface();
            this.virtualDisplay.setSurface(surface);
            keepInputSurface(surface);
            return this.mediaCodec;
        }catch (Exception ex){
            // The codec made for this session goes with it, since run() overwrites the field.
            ex.printStackTrace();
            this.mediaCodec.release();
            return null;
        }
    }
    @Override
    protected void stopMediaCodec(){
        try {
            if (this.mediaCodec != null) {
                this.mediaCodec.stop();
            }
        }catch(Exception ex){
        }
    }

    @Override
    public void restartRecorder(){
        // "restart" is added only to an empty queue, so a repeated restart, or one asked for while
        // another event waits, adds nothing.
        this.restartTimeMillis = System.currentTimeMillis();
        if(this.eventQueue.size() == 0){
            this.eventQueue.add("restart");
        }
    }

    @Override
    public void run(){
        // One encoder serves all sessions, and each reconfigure reuses it through reset().
        this.mediaCodec = createMediaCodec(720, 1080, this.dpi);
        MirrorBean mirrorBean;
        byte[] buffer;
        while(true) {
            mirrorBean = getDisplayInfo();
            sendDisplayInfo(mirrorBean);
            this.mediaCodec = configureMediaCodec(mirrorBean.getWidth(), mirrorBean.getHeight(), this.dpi);
            this.virtualDisplay.resize(mirrorBean.getWidth(), mirrorBean.getHeight(), this.dpi);
            // Null means creation or configuration failed, and stopMediaCodec ignores a null
            // field.
            if(this.mediaCodec == null){
                stopMediaCodec();
                return;
            }
            this.mediaCodec.start();
            // This is reset at each session start, so a new session gets a full two seconds before
            // the silence check can fire.
            long lastSendTime = System.currentTimeMillis();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while(true) {
                // Events are checked before every poll, so a request waits at most one poll.
                if (this.eventQueue.size() > 0) {
                    String event = this.eventQueue.get(0);
                    this.eventQueue.remove(0);
                    if (event.equals("restart")) {
                        stopMediaCodec();
                        // Unlike a debounced restart, this rebuilds at once at the size
                        // getDisplayInfo reports next.
                        break;
                    } else if (event.equals("stop")){
                        stopMediaCodec();
                        return;
                    }
                }
                try {
                    buffer = getNextFrame(this.mediaCodec, info);
                } catch (Exception ex) {
                    stopMediaCodec();
                    // stopRecorder releases the codec under this loop; its queued stop ends the
                    // thread rather than a new session.
                    if (this.eventQueue.contains("stop")) {
                        return;
                    }
                    break;
                }
                long currentTime = System.currentTimeMillis();
                // Example: last frame at t=5000; an empty poll at t=6900 continues, while one at
                // t=7001 reconfigures.
                if(buffer == null){
                    // reconfigure when no frame arrived for more than two seconds
                    if(currentTime - lastSendTime > 2000){
                        break;
                    }
                    continue;
                }
                // Only sent frames move the silence timer.
                lastSendTime = currentTime;
                Message message = handler.obtainMessage();
                message.what = MessageUtil.Type.VID.getTypeNumber();
                message.obj = buffer;
                handler.sendMessage(message);
            }
        }
    }

}

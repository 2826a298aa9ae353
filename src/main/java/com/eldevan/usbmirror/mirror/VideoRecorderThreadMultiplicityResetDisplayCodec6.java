/*
 * Encodes the screen, drawn into a virtual display, as AVC video and hands each encoded frame to a
 * handler as a VID message. run() creates one encoder, then repeats sessions: it reads and sends
 * the display info, resets and reconfigures the codec at that size, attaches its new input surface
 * to the display and polls frames. Before each poll it takes one queued event. A "restart"
 * rebuilds the session and a "stop" ends the thread. A session that has not sent an IDR frame
 * within two seconds of starting is rebuilt. After that first IDR, empty polls never end the
 * session.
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

public class VideoRecorderThreadMultiplicityResetDisplayCodec6 extends VideoRecorderThreadMultiplicityBase implements VideoRecorderThreadMultiplicity {

    protected long restartTimeMillis;

    public VideoRecorderThreadMultiplicityResetDisplayCodec6(Context context, MediaProjection mediaProjection, Integer dpi){
        super(context,mediaProjection,dpi);
        // The display starts at 720x1080 with no surface, and each session attaches the encoder's
        // surface and resizes it.
        this.virtualDisplay = mediaProjection.createVirtualDisplay("screen-display", 720, 1080, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, null, null, null);
    }
    @Override
    protected MediaCodec createMediaCodec(Integer width,Integer height,Integer dpi){
        try{
            // Returns null on IOException, so configureMediaCodec returns null and run() ends.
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
            // reset() is what lets the same codec, stopped after an earlier session, accept
            // configure() again.
            this.mediaCodec.reset();
            this.mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            this.mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            this.mediaCodec.configure(this.mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only between configure() and start(), so each
            // session builds its own surface.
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
        // "restart" is queued only when the queue is empty, so duplicates and requests made behind
        // another event are dropped.
        this.restartTimeMillis = System.currentTimeMillis();
        if(this.eventQueue.size() == 0){
            this.eventQueue.add("restart");
        }
    }

    @Override
    public void run(){
        this.mediaCodec = createMediaCodec(720, 1080, this.dpi);
        MirrorBean mirrorBean;
        byte[] buffer;
        while(true) {
            mirrorBean = getDisplayInfo();
            sendDisplayInfo(mirrorBean);
            this.mediaCodec = configureMediaCodec(mirrorBean.getWidth(), mirrorBean.getHeight(), this.dpi);
            this.virtualDisplay.resize(mirrorBean.getWidth(), mirrorBean.getHeight(), this.dpi);
            if(this.mediaCodec == null){
                stopMediaCodec();
                return;
            }
            this.mediaCodec.start();
            // Set per session, so each rebuilt session must again see an IDR before its watchdog
            // stops.
            boolean iFrameSent = false;
            // Started at t=0 with no IDR yet, the first empty poll after t=2000 ms reconfigures,
            // even if other frames were sent.
            long startTime = System.currentTimeMillis();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while(true) {
                // Events come ahead of the poll, so a queued restart or stop is acted on within
                // one poll.
                if (this.eventQueue.size() > 0) {
                    String event = this.eventQueue.get(0);
                    this.eventQueue.remove(0);
                    if (event.equals("restart")) {
                        stopMediaCodec();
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
                // Once iFrameSent is true, an empty poll always continues, however long the
                // encoder stays silent.
                if(buffer == null){
                    // reconfigure when no key frame came within two seconds after start
                    if(!iFrameSent){
                        if(System.currentTimeMillis() > startTime + 2000){
                            break;
                        }
                    }
                    continue;
                }
                // NAL header 0x65 after the start code marks an IDR frame
                if(buffer.length > 5 && buffer[4] == 0x65){
                    iFrameSent = true;
                }
                // Every frame is sent, key frame or not.
                Message message = handler.obtainMessage();
                message.what = MessageUtil.Type.VID.getTypeNumber();
                message.obj = buffer;
                handler.sendMessage(message);
            }
        }
    }

}

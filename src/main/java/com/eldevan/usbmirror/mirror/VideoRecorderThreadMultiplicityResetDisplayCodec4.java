/*
 * Encodes the screen, drawn into a virtual display, as AVC video and hands each encoded frame to a
 * handler as a VID message. run() creates one encoder, then repeats sessions: it reads and sends
 * the display info, resets and reconfigures the same codec at that size, points the virtual
 * display at the codec's new input surface and polls frames. A "restart" queued by restartRecorder
 * stops the codec and waits until no restart has been requested for over a second before the next
 * session. A queued "stop" or a failed configuration ends the thread. restartTimeMillis and
 * eventQueue are shared between the thread calling restartRecorder and run().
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

public class VideoRecorderThreadMultiplicityResetDisplayCodec4 extends VideoRecorderThreadMultiplicityBase implements VideoRecorderThreadMultiplicity {

    /**
     * Time of the latest restart request, written by restartRecorder and compared against in run()
     * to delay the next session.
     */
    protected long restartTimeMillis;

    public VideoRecorderThreadMultiplicityResetDisplayCodec4(Context context, MediaProjection mediaProjection, Integer dpi){
        super(context,mediaProjection,dpi);
        // The display starts at 720x1080 with no surface, and run() later gives it the encoder's
        // input surface and resizes it to the reported display size.
        this.virtualDisplay = mediaProjection.createVirtualDisplay("screen-display", 720, 1080, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, null, null, null);
    }
    @Override
    protected MediaCodec createMediaCodec(Integer width,Integer height,Integer dpi){
        try{
            // Returns null on IOException, which leaves the field null so configureMediaCodec also
            // returns null and run() ends.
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
            // reset() returns the codec, stopped after an earlier session, to the uninitialized
            // state so configure() can be called again on the same instance.
            this.mediaCodec.reset();
            // Only width and height change per session, and the other keys set by
            // createMediaFormat carry over.
            this.mediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
            this.mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
            this.mediaCodec.configure(this.mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec allows createInputSurface only between configure() and start(), so each
            // session gets a new surface.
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
                // Exceptions are swallowed, so stopping a codec in a state where stop() throws
                // does not end run().
                this.mediaCodec.stop();
            }
        }catch(Exception ex){
        }
    }

    @Override
    public void restartRecorder(){
        // The time is stamped on every call, but "restart" is added only to an empty queue, so a
        // burst yields one event while pushing the wait in run() forward.
        this.restartTimeMillis = System.currentTimeMillis();
        if(this.eventQueue.size() == 0){
            this.eventQueue.add("restart");
        }
    }

    @Override
    public void run(){
        // The encoder is created once per thread, and later sessions reuse it through reset().
        this.mediaCodec = createMediaCodec(720, 1080, this.dpi);
        MirrorBean mirrorBean;
        MediaCodec.BufferInfo info;
        byte[] buffer;
        while(true) {
            mirrorBean = getDisplayInfo();
            sendDisplayInfo(mirrorBean);
            this.mediaCodec = configureMediaCodec(mirrorBean.getWidth(), mirrorBean.getHeight(), this.dpi);
            this.virtualDisplay.resize(mirrorBean.getWidth(), mirrorBean.getHeight(), this.dpi);
            // Null means creation or configuration failed, and stopMediaCodec does nothing on a
            // null field.
            if(this.mediaCodec == null){
                stopMediaCodec();
                return;
            }
            this.mediaCodec.start();
            info = new MediaCodec.BufferInfo();
            while(true) {
                try {
                    // Spins until the encoder yields a frame or an event is queued. A codec
                    // exception leaves the inner loop and reconfigures, or ends on a queued stop.
                    while ((buffer = getNextFrame(this.mediaCodec, info)) == null && this.eventQueue.isEmpty()) {
                    }
                } catch (Exception ex) {
                    stopMediaCodec();
                    if (this.eventQueue.contains("stop")) {
                        return;
                    }
                    break;
                }
                // A null buffer here means the spin ended because an event was queued.
                if (buffer != null) {
                    Message message = handler.obtainMessage();
                    message.what = MessageUtil.Type.VID.getTypeNumber();
                    message.obj = buffer;
                    handler.sendMessage(message);
                }
                // Events are looked at after a frame has been sent, or when one is queued while
                // no frame comes.
                if (this.eventQueue.size() > 0) {
                    // Only the head event is handled per pass, and any others wait for later
                    // passes.
                    String event = this.eventQueue.get(0);
                    this.eventQueue.remove(0);
                    if (event.equals("restart")) {
                        stopMediaCodec();
                        // wait until no restart was requested for more than a second
                        while(true){
                            try {
                                // Example: restart handled at t=0 and another requested at t=1500;
                                // after waking at t=1000 the gap is 1000, not over 1000; at t=2000
                                // the gap is 500; at t=3000 it is 1500, so the wait ends.
                                sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupt ends run() with an unchecked exception after the
                                // codec was already stopped.
                                throw new RuntimeException(e);
                            }
                            if(System.currentTimeMillis() - this.restartTimeMillis > 1000){
                                break;
                            }
                        }
                        // Leaving to the outer loop rereads the display info, so the new session
                        // uses the current size.
                        break;
                    } else if (event.equals("stop")){
                        stopMediaCodec();
                        return;
                    }
                }
            }
        }
    }

}

/*
 * Runs on the Looper of the thread that first calls getInstance. It turns byte-array messages from
 * the recorder threads into framed packets and writes them through UsbCommunication, so USB sends
 * happen on that one thread, not on the capture threads. The message's what picks the frame type:
 * 0 is VID, 1 is AUD and 2 is SETS.
 */
package com.eldevan.usbmirror.mirror;

import android.os.Handler;
import android.os.Message;

import com.eldevan.usbmirror.usb.UsbCommunication;
import com.eldevan.usbmirror.utils.MessageUtil;

public class WriteRecorderMessageHandler extends Handler {
    protected static volatile WriteRecorderMessageHandler instance;

    /**
     * Lazily creates the single instance. The no-argument Handler constructor binds to the calling
     * thread's Looper and throws if that thread has none, so the first call must come from a
     * thread with a Looper.
     */
    public static WriteRecorderMessageHandler getInstance() {
        if (instance == null) {
            instance = new WriteRecorderMessageHandler();
        }
        return instance;
    }

    public WriteRecorderMessageHandler() {

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Any what value other than 0, 1 or 2 is ignored and nothing is sent.
        switch(msg.what) {
            case 0 :
                byte[] messageVID = MessageUtil.getSendByte(MessageUtil.Type.VID, (byte[])msg.obj);
                UsbCommunication.getInstance().send(messageVID);
                break;
            case 1 :
                byte[] messageAUD = MessageUtil.getSendByte(MessageUtil.Type.AUD, (byte[])msg.obj);
                UsbCommunication.getInstance().send(messageAUD);
                break;
            case 2 :
                byte[] messageSETS = MessageUtil.getSendByte(MessageUtil.Type.SETS, (byte[])msg.obj);
                UsbCommunication.getInstance().send(messageSETS);
                break;
        }
    }
}

/*
 * A singleton Handler on its own HandlerThread turns each message into bytes, using
 * MessageUtil.getSendByte with the type found from message.what, and sends them through
 * UsbCommunication.
 */
package com.eldevan.usbmirror.usb;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.eldevan.usbmirror.utils.MessageUtil;

public class UsbCommunicationHandle extends Handler {
    protected static volatile UsbCommunicationHandle instance;
    public static UsbCommunicationHandle getInstance(){
        if(UsbCommunicationHandle.instance == null){
            HandlerThread handlerThread = new HandlerThread("UsbCommunicationHandleThread");
            handlerThread.start();
            // The first call starts the thread, and all later messages run in order on its looper.
            UsbCommunicationHandle.instance = new UsbCommunicationHandle(handlerThread.getLooper());
        }
        return UsbCommunicationHandle.instance;
    }
    UsbCommunicationHandle(Looper loop){
        super(loop);
    }
    @Override
    public void handleMessage(Message message){
        super.handleMessage(message);
        MessageUtil.Type type = MessageUtil.Type.getMessageTypeByNumber(message.what);
        // message.obj must be a byte array, or the cast throws on the handler thread.
        byte[] usbBytes = (byte[]) (message.obj);
        byte[] sendByte = MessageUtil.getSendByte(type,usbBytes);
        UsbCommunication.getInstance().send(sendByte);
    }
}

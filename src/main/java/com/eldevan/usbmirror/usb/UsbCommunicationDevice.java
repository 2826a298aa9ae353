/*
 * Host-mode transport over a device's bulk endpoints. init picks the first interface with both a
 * bulk IN and a bulk OUT endpoint, opens the device and claims that interface. send writes data in
 * chunks of at most 16384 bytes, one queued request at a time, and receive performs a single bulk
 * read with a 500 ms timeout. close clears the endpoint references and closes the connection.
 */
package com.eldevan.usbmirror.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

public class UsbCommunicationDevice implements UsbCommunicationInterface {

    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mUsbEndpointIn;
    private UsbEndpoint mUsbEndpointOut;
    private UsbInterface mUsbInterface;

    public boolean init(Context context, UsbDevice usbDevice) {
        //获取usb设备接口
        int interfaceCount = usbDevice.getInterfaceCount();
        for (int intfId = 0; intfId < interfaceCount; intfId++) {
            UsbInterface intf = usbDevice.getInterface(intfId);
            // Within one interface a later bulk endpoint of the same direction replaces an earlier
            // one.
            for (int epId = 0; epId < intf.getEndpointCount(); epId++) {
                UsbEndpoint ep = intf.getEndpoint(epId);
                // Only bulk endpoints count; others are skipped.
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        mUsbEndpointOut = ep;
                    } else if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                        mUsbEndpointIn = ep;
                    }
                }
            }
            if (mUsbEndpointIn != null && mUsbEndpointOut != null) {
                mUsbInterface = intf;
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // openDevice may return null. init still returns true, and send and receive then
                // return false. The interface is claimed before any transfer on its endpoints.
                mUsbDeviceConnection = usbManager.openDevice(usbDevice);
                if (mUsbDeviceConnection != null) {
                    mUsbDeviceConnection.claimInterface(intf, true);
                }
                return true;
            }
            // Reset after each interface without a full pair, so IN and OUT never come from
            // different interfaces. Example: interface 0 has only bulk IN and is cleared;
            // interface 1 has both and is chosen.
            mUsbEndpointIn = null;
            mUsbEndpointOut = null;
            mUsbInterface = null;
        }
        // No interface had both directions.
        return false;
    }

    @Override
    public boolean close() {
        // Closes the device connection, which releases the claimed interface, and clears references.
        try {
            if (mUsbEndpointIn != null) {
                mUsbEndpointIn = null;
            }
            if (mUsbEndpointOut != null) {
                mUsbEndpointOut = null;
            }
            if (mUsbInterface != null) {
                mUsbInterface = null;
            }
            if (mUsbDeviceConnection != null) {
                mUsbDeviceConnection.close();
                mUsbDeviceConnection = null;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean send(byte[] data) throws Throwable {
        if (mUsbDeviceConnection == null || mUsbEndpointOut == null) {
            return false;
        }

        int maxRequest = 16384;

        // With 40000 bytes splitBytes gives chunks of 16384, 16384 and 7232.
        byte[][] buffs = splitBytes(data, maxRequest);
        for (byte[] buff : buffs) {
            // Each chunk gets a fresh request; requestWait blocks until a queued request
            // completes, and with only this one queued the chunks go out in order, one at a time.
            UsbRequest usbRequest = new UsbRequest();
            usbRequest.initialize(mUsbDeviceConnection, mUsbEndpointOut);
            usbRequest.queue(ByteBuffer.wrap(buff), buff.length);
            mUsbDeviceConnection.requestWait();
            usbRequest.close();

            // A zero-length packet marks the end of a transfer that fills whole 512-byte packets.
            // It follows the last chunk only. For example, 32768 bytes give two chunks, the second
            // followed by one.
            if (data.length % 512 == 0 && buff == buffs[buffs.length - 1]) {
                UsbRequest zeroLengthRequest = new UsbRequest();
                zeroLengthRequest.initialize(mUsbDeviceConnection, mUsbEndpointOut);
                zeroLengthRequest.queue(ByteBuffer.wrap(new byte[0]), 0);
                mUsbDeviceConnection.requestWait();
                zeroLengthRequest.close();
            }
        }

        return true;
    }

    @Override
    public boolean receive(byte[] data) throws Throwable {
        // bulkTransfer returns the byte count or a negative value on error or timeout; zero or
        // less gives false, which makes the reader thread sleep before trying again.
        if (mUsbDeviceConnection != null && mUsbEndpointIn != null) {
            int receiveBytes = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, data, data.length, 500);
            return receiveBytes > 0;
        }
        return false;
    }

    /**
     * count is the rounded-up chunk total; with count 1 the source array itself is returned, not a
     * copy, and only the last chunk may be shorter than maxLength.
     */
    private byte[][] splitBytes(byte[] src, int maxLength) {
        int count = (int) Math.ceil(src.length / (double) maxLength);
        //创建二维数据
        byte[][] result = new byte[count][];
        if (count < 2) {
            result[0] = src;
            return result;
        } else {
            for (int i = 0; i < count; i++) {
                int length = maxLength;
                if (i == count - 1) {
                    // For 40000 bytes at i = 2 this is 40000 - 32768 = 7232.
                    length = src.length - i * maxLength;
                }
                int pos = i * maxLength;
                byte[] item = new byte[length];
                System.arraycopy(src, pos, item, 0, length);
                result[i] = item;
            }
        }
        return result;
    }

}

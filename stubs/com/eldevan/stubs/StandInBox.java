/*
 * Stand-in for the mirroring box at the other end of the USB cable (a device, not rebuilt here).
 * It plays a host-mode USB device over Robolectric's USB shadows: ShadowUsbManager lists it, and the
 * two shadows below carry the bytes by endpoint direction, since Robolectric's own ones take every
 * bulk transfer as phone-to-box and every queued request as box-to-phone. It frames its own bytes,
 * answers SETR with a SETV built from what it is given, sends SETC, SETF and STOP when told to, and
 * keeps the frames it received. As on a device, transfers need the interface claimed first, and a
 * zero-length packet ends a transfer: a frame that is not whole by then is cut short and lost.
 */
package com.eldevan.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbRequest;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public class StandInBox {

    /** The box on the cable now; the shadows below talk to it. */
    static volatile StandInBox current;

    public final String product;
    public final long version;
    public final String jsonUrl;
    public int mirrorType = 0;
    public int resolution = 0;
    public int audio = 0;
    /** The trailing SETV fields; null leaves them out of the reply. */
    public Integer verticalMode;
    public Integer verticalAutoRevolve;
    public Integer fullMode;

    private UsbDevice device;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final List<byte[]> received = new ArrayList<>();
    private final BlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();

    public StandInBox(String product, long version, String jsonUrl) {
        this.product = product;
        this.version = version;
        this.jsonUrl = jsonUrl;
    }

    /** Plugs the box in, as vendor 0xabcd product 0x0002, with one bulk IN and one bulk OUT endpoint. */
    public UsbDevice attach(Context context, boolean permissionHeld) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "mirror", 0xff, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "mirror", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0xabcd, 0x0002, 0, 0, 0, "box", product,
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        current = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permissionHeld);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    /** Unplugs the box. */
    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    public UsbDevice device() {
        return device;
    }

    public void sendSetc(int verticalMode) {
        send("SETC", ints(verticalMode));
    }

    public void sendSetf(int verticalAutoRevolve, int fullMode) {
        send("SETF", ints(verticalAutoRevolve, fullMode));
    }

    public void sendStop() {
        send("STOP", new byte[0]);
    }

    /** The payloads of the frames received with this tag ("SETR", "UPG " ...), in order. */
    public synchronized List<byte[]> received(String tag) {
        List<byte[]> payloads = new ArrayList<>();
        for (byte[] frame : received) {
            if (new String(frame, 4, 4, StandardCharsets.US_ASCII).equals(tag)) {
                payloads.add(Arrays.copyOfRange(frame, 16, frame.length));
            }
        }
        return payloads;
    }

    /** Sends a frame: the whole length big-endian, the four-character tag, eight zero bytes, the payload. */
    public void send(String tag, byte[] payload) {
        ByteBuffer frame = ByteBuffer.allocate(16 + payload.length);
        frame.putInt(16 + payload.length).put(tag.getBytes(StandardCharsets.US_ASCII)).put(new byte[8]).put(payload);
        toPhone.add(frame.array());
    }

    private void answerSetr() {
        ByteBuffer payload = ByteBuffer.allocate(316);
        payload.putInt(mirrorType).putInt(resolution).putInt(audio);
        payload.put(Arrays.copyOf(product.getBytes(StandardCharsets.UTF_8), 32));
        payload.putInt((int) version);
        payload.put(Arrays.copyOf(jsonUrl.getBytes(StandardCharsets.UTF_8), 256));
        for (Integer trailing : new Integer[] {verticalMode, verticalAutoRevolve, fullMode}) {
            if (trailing == null) {
                break;
            }
            payload.putInt(trailing);
        }
        send("SETV", Arrays.copyOf(payload.array(), payload.position()));
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    /** Bytes from the phone, in transfers of any size: whole frames are kept, SETR is answered. */
    synchronized void fromPhone(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] all = pending.toByteArray();
        int start = 0;
        while (all.length - start >= 16) {
            int length = ByteBuffer.wrap(all, start, 4).getInt();
            if (all.length - start < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(all, start, start + length);
            received.add(frame);
            if (new String(frame, 4, 4, StandardCharsets.US_ASCII).equals("SETR")) {
                answerSetr();
            }
            start += length;
        }
        pending.reset();
        pending.write(all, start, all.length - start);
    }

    /** The end of a transfer: bytes of a frame not yet whole are lost. */
    synchronized void transferEnd() {
        pending.reset();
    }

    /** One frame for the phone's read, or 0 when none comes within the timeout. */
    int toPhone(byte[] buffer, int length, int timeout) {
        try {
            byte[] frame = toPhone.poll(timeout, TimeUnit.MILLISECONDS);
            if (frame == null) {
                return 0;
            }
            int count = Math.min(length, frame.length);
            System.arraycopy(frame, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    /** Bulk transfers: IN reads what the box sends, OUT hands the bytes to the box. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private boolean claimed;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            claimed = true;
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (!claimed) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                return current.toPhone(buffer, length, timeout);
            }
            current.fromPhone(Arrays.copyOf(buffer, length));
            return length;
        }
    }

    /** Queued requests on an OUT endpoint hand their bytes to the box. */
    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        private UsbEndpoint endpoint;
        private Connection connection;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.endpoint = endpoint;
            this.connection = Shadow.extract(connection);
            return super.initialize(connection, endpoint);
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                if (!connection.claimed) {
                    return false;
                }
                if (length == 0) {
                    current.transferEnd();
                    return true;
                }
                byte[] bytes = new byte[length];
                buffer.get(bytes);
                current.fromPhone(bytes);
                return true;
            }
            return super.queue(buffer, length);
        }
    }
}

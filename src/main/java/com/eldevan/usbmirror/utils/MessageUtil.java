package com.eldevan.usbmirror.utils;

import java.nio.charset.StandardCharsets;

/**
 * Frames exchanged with the box. A frame is a 16-byte header and a payload: bytes 0-3 hold the
 * whole frame's length, header included, big-endian; bytes 4-7 the type's four-character ASCII
 * tag, space-padded; bytes 8-15 are zero; the payload starts at byte 16.
 */
public class MessageUtil {

    public static final int HEADER_LENGTH = 16;

    /**
     * The numbers of VID, AUD and SETS are the "what" values that WriteRecorderMessageHandler
     * reads. UNKNOWN stands for a frame whose tag is none of these.
     */
    public enum Type {
        VID(0, "VID "),
        AUD(1, "AUD "),
        SETS(2, "SETS"),
        SETR(3, "SETR"),
        SETV(4, "SETV"),
        SINF(5, "SINF"),
        SETC(6, "SETC"),
        SETF(7, "SETF"),
        STOP(8, "STOP"),
        UPGI(9, "UPGI"),
        UPG(10, "UPG "),
        UNKNOWN(-1, "    ");

        private final int number;
        private final String tag;

        Type(int number, String tag) {
            this.number = number;
            this.tag = tag;
        }

        public int getTypeNumber() {
            return number;
        }

        public String getTypeName() {
            return name();
        }

        public static Type getMessageTypeByNumber(int number) {
            for (Type type : values()) {
                if (type.number == number) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    public static byte[] getSendByte(Type type, byte[] payload) {
        byte[] message = new byte[HEADER_LENGTH + payload.length];
        System.arraycopy(int2BytesArray(message.length), 0, message, 0, 4);
        System.arraycopy(type.tag.getBytes(StandardCharsets.US_ASCII), 0, message, 4, 4);
        System.arraycopy(payload, 0, message, HEADER_LENGTH, payload.length);
        return message;
    }

    public static Type getMessageType(byte[] message) {
        if (message == null || message.length < 8) {
            return Type.UNKNOWN;
        }
        String tag = new String(message, 4, 4, StandardCharsets.US_ASCII);
        for (Type type : Type.values()) {
            if (type != Type.UNKNOWN && type.tag.equals(tag)) {
                return type;
            }
        }
        return Type.UNKNOWN;
    }

    public static byte[] int2BytesArray(int value) {
        return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static int byteArrayToInt(byte[] bytes) {
        return (int) byteArrayToLong(bytes, true);
    }

    /**
     * Four bytes as an unsigned value, most significant byte first when bigEndian is true.
     */
    public static long byteArrayToLong(byte[] bytes, boolean bigEndian) {
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int index = bigEndian ? i : 3 - i;
            value = (value << 8) | (bytes[index] & 0xFF);
        }
        return value;
    }

    /**
     * The text before the first zero byte.
     */
    public static String byteToStr(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }
}

/*
 * Checks MessageUtil's framing: a 4-byte big-endian total length, a 4-byte tag, 8 zero bytes, then
 * the payload. It also checks reading the tag back, numbering of types, the UNKNOWN type, and
 * conversions between bytes, numbers and text.
 */
package com.eldevan.usbmirror.utils;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The framing rules that every exchange with the box rests on. */
public class MessageUtilTest {

    @Test
    public void framesCarryLengthTagAndPayload() {
        byte[] frame = MessageUtil.getSendByte(MessageUtil.Type.UPG, new byte[] {9, 8});
        // 4 length bytes + 4 tag bytes + 8 zero bytes + 2 payload bytes = 18, the value in the
        // first four bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 18, 'U', 'P', 'G', ' ', 0, 0, 0, 0, 0, 0, 0, 0, 9, 8}, frame);
        assertEquals(MessageUtil.Type.UPG, MessageUtil.getMessageType(frame));
        assertEquals(MessageUtil.Type.AUD, MessageUtil.Type.getMessageTypeByNumber(1));
    }

    @Test
    public void anUnknownTagIsATypeThatNoCaseHandles() {
        MessageUtil.Type type = MessageUtil.getMessageType(new byte[1024]);
        // A buffer with no known tag maps to UNKNOWN rather than throwing.
        assertEquals(MessageUtil.Type.UNKNOWN, type);
        assertEquals("UNKNOWN", type.getTypeName());
    }

    @Test
    public void numbersAndTextFromTheBox() {
        byte[] bytes = {(byte) 0x80, 0, 0, 1};
        // Big-endian, 0x80 0 0 1 reads as 0x80000001 and stays positive in the long;
        // little-endian, the same bytes read as 0x01000080.
        assertEquals(0x80000001L, MessageUtil.byteArrayToLong(bytes, true));
        assertEquals(0x01000080L, MessageUtil.byteArrayToLong(bytes, false));
        assertArrayEquals(bytes, MessageUtil.int2BytesArray(MessageUtil.byteArrayToInt(bytes)));
        // Text stops at the first zero byte, so the trailing 'x' is not included.
        assertEquals("MB", MessageUtil.byteToStr(new byte[] {'M', 'B', 0, 'x'}));
    }
}

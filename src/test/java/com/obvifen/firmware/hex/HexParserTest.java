package com.obvifen.firmware.hex;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HexParserTest {

    @Test
    public void decodesIntelHexRecordsIntoAPaddedImage() {
        String hex = ":0400000001020304F2\r\n:02000400A0B5A5\r\n:00000001FF\r\n";
        HexParser parser = new HexParser();

        byte[] image = parser.decodeHex(hex.getBytes(StandardCharsets.US_ASCII));

        assertEquals(1, image[0]);
        assertEquals(4, image[3]);
        assertEquals((byte) 0xA0, image[4]);
        assertEquals((byte) 0xB5, image[5]);
        // The six data bytes are followed by padding of 0xff.
        assertEquals((byte) 0xff, image[6]);
        // six bytes of data are rounded up to a 12-byte image: 3 words of 4 bytes
        assertEquals(3, parser.header.size);
        // The first data record is at address 0.
        assertEquals(0, parser.header.offset);
    }

    @Test
    public void theOffsetReadsTheAddressUnsigned() {
        // the first data record is at 0x80F0: offset 0x80F0 / 4 = 0x203C
        String hex = ":0480F0000102030482\r\n:00000001FF\r\n";
        HexParser parser = new HexParser();

        parser.decodeHex(hex.getBytes(StandardCharsets.US_ASCII));

        // As a signed 16-bit value, 0x80F0 would be negative. 0x203C is 33008 / 4.
        assertEquals(0x203C, parser.header.offset);
    }
}

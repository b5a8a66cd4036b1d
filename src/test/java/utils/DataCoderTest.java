/*
 * Round-trips one 20-byte packet through a DataCoder built from a service UUID, and also through
 * the static Encode and Decode, expecting each decode to give back its input.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataCoderTest {

    @Test
    public void decodingAnEncodedPacketGivesItBack() {
        byte[] packet = new byte[20];
        for (int i = 0; i < packet.length; i++) {
            // i * 13 - 7 spreads values across the byte range, including negatives: -7 at i = 0,
            // and 240, which wraps to -16, at i = 19.
            packet[i] = (byte) (i * 13 - 7);
        }
        DataCoder coder = new DataCoder(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));

        assertArrayEquals(packet, coder.decode(coder.encode(packet)));
        assertArrayEquals(packet, DataCoder.Decode(DataCoder.Encode(packet)));
    }
}

/*
 * Writes an int, a short and a long with BytesWriter and reads them back in the same order with
 * BytesReader. readAvailable is expected to say whether enough bytes remain for a value of the
 * given type.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BytesReaderTest {

    @Test
    public void readsBigEndianValuesUpToTheEndAndNoFurther() {
        BytesWriter writer = new BytesWriter();
        writer.writeInt(0x01020304);
        writer.writeShort((short) -2);
        writer.writeLong(123456789012L);
        BytesReader reader = new BytesReader(writer.toBytes());

        assertTrue(reader.readAvailable(Integer.class));
        assertEquals(0x01020304, reader.readInt());
        assertEquals(-2, reader.readShort());
        assertTrue(reader.readAvailable(Long.class));
        assertEquals(123456789012L, reader.readLong());
        // 4 + 2 + 8 = 14 bytes were written and all have been read, so even a one-byte read is
        // refused.
        assertFalse(reader.readAvailable(Short.class));
        assertFalse(reader.readAvailable(Byte.class));
    }
}

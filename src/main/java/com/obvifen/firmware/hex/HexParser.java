/*
 * Decodes Intel HEX text into a fixed 128000-byte image and fills a header that describes it.
 * decodeHex reads the text one byte at a time and pairs hex digits into bytes in a 100-byte record
 * buffer. At each newline it acts on the buffered record: a data record is appended to the image,
 * and an end-of-file record pads the byte count. After the loop it derives the size and a CRC of
 * the image with crc16_update and sets the fixed header fields, so header is only filled in once
 * decodeHex returns.
 */
package com.obvifen.firmware.hex;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class HexParser
{
    private static final int RECORD_TYPE_DATA = 0;
    private static final int RECORD_TYPE_EOF  = 1;

    public HexHeader header = new HexHeader();

    // Converts Intel HEX text into a binary image (unused bytes stay 0xff) and fills in the header.
    public byte[] decodeHex( byte[] hexBin )
    {
      // state 0 waits for the high nibble of a byte, state 1 for the low nibble.
      int state = 0;
      int hexByte = 0;
      byte[] hexbin = new byte[128000];
      ByteBuffer buffers = ByteBuffer.allocate(100);
      // cnt is the write position in the image, and its final value is the image length used for
      // size and checksum.
      int cnt = 0;
      boolean find = false;

      for( int index = 0; index < hexbin.length; index += 1 )
      {
        hexbin[index] = (byte)0xff;
      }

      for( byte item : hexBin )
      {
        if( (item == ':') || (item == '\r') )
        {
          continue;
        }
        else if( item == '\n' )
        {
          // record bytes: length, address high, address low, type, data...
          switch( buffers.get(3) )
          {
          case RECORD_TYPE_DATA:
            if( find == false )
            {
              find = true;
              // Only the first data record sets offset: its 16-bit address divided by 4, so
              // address 0x1000 gives 1024.
              header.offset = (((buffers.get(1) & 0xff)<<8)+(buffers.get(2) & 0xff))/4;
            }
            // Copies the smaller of the declared length and the bytes actually buffered after the
            // 4-byte prefix.
            int length = Math.min( buffers.get(0), buffers.position() - 4 );
            for( int index = 0; (index < length) && (cnt < hexbin.length); index += 1 )
            {
              hexbin[cnt++] = buffers.get(index+4);
            }
            break;

          case RECORD_TYPE_EOF:
            // Rounds cnt up to a multiple of 12; for example 100 becomes 111 and then 108, while
            // 96 stays 96.
            cnt += 11;
            cnt = (cnt/12)*12;
            cnt = Math.min( cnt, hexbin.length );
            break;

          default:
            break;
          }
          ((Buffer) buffers).clear();
        }
        else if( state == 0 )
        {
          if( (item >= '0') && (item <= '9') )
            hexByte = (item - '0');
          else
            hexByte = (item - 55);
          state = 1;
        }
        else
        {
          if( (item >= '0') && (item <= '9') )
            hexByte = (hexByte<<4) + (item-'0');
          else
            hexByte = (hexByte<<4) + (item-55);
          // Digit pairs beyond the buffer's 100-byte capacity are dropped.
          if( buffers.hasRemaining() )
          {
            buffers.put((byte)hexByte);
          }
          state = 0;
        }
      }

      short crc = 0;
      // size, like offset, counts 4-byte units.
      header.size = cnt/4;
      // The CRC skips the first 4 image bytes, and the two zero bytes fed in afterwards push the
      // last data bits out through the register.
      for( int index = 4; index < cnt; index += 1 )
      {
        crc = crc16_update( crc, hexbin[index]);
      }
      crc = crc16_update( crc, (byte) 0);
      crc = crc16_update( crc, (byte) 0);
      header.checksum = (short)crc;

      header.crcInit = 0xffff;
      header.mask = 0xff;
      header.magic = 0x45454545;
      header.flags = 0;
      header.version = 1;

      return hexbin;
    }

    // Shifts one byte, most significant bit first, into a CRC-16 with polynomial 0x1021.
    static short crc16_update(short crc, byte data)
    {
      short i;
      byte tmp;
      boolean flag;

      // Each pass shifts the register left and moves the next data bit into bit 0, then XORs the
      // polynomial in if the bit shifted out was set.
      for( i = 0, tmp = data; i < 8; i+=1, tmp <<= 1 )
      {
        flag = ((0x8000 & crc) != 0);
        crc <<= 1;
        if( (tmp & 0x80) != 0 )
        {
          crc |= 1;
        }
        if( flag == true )
        {
          crc ^= 0x1021;
        }
      }
      return crc;
    }

    public class HexHeader
    {
        public int magic;
        public int crcInit;
        public int mask;
        public int offset;
        public int size;
        public int checksum;
        public int flags;
        public int version;
    }
}

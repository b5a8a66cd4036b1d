/*
 * Drives a 12-channel ECG recorder over BLE through three service and characteristic pairs:
 * commands go out on the write pair, status and response packets arrive on the read pair, and ECG
 * frames stream on the ECG pair. Outgoing commands are framed by createParamsBytes as A0 A1, a
 * length byte, a command byte, optional parameters and an XOR checksum. ECG notifications are
 * reassembled in a shared ByteBuffer by intoBytes and decoded by parse into twelve channels per
 * sample, two measured plus four derived and six more measured. The first channel feeds QRS
 * detection for heart rate, and all twelve go to the converter and, as two bytes per value, to the
 * callback. Read-channel responses pass through parseNotify to the callback stored by
 * notifyEightL, so that method must be called for configuration, version and check replies to
 * reach anyone.
 */
package com.torvovik.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleEigthLDataCallBack;
import com.torvovik.ble.callback.TorvovikBleWriteCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleNotifyCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.blecore.exception.OtherException;
import com.torvovik.jni.util.QRSDetCache;
import com.torvovik.jni.util.QRSDetUtil;
import com.torvovik.util.ByteUtil;
import com.torvovik.util.UUIDUtil;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Parcels only converter, keepData and prepareDuration; the reassembly buffer, elapsed time, beat
 * counters and response callback start fresh in every instance.
 */
public class WecardioEightL extends SimpleTorvovikDevice {

  /**
   * Command codes passed to write or sendCommandType and placed as the command byte of the frame;
   * set_parameter_command has the same value as the PART_ONE tag used by getParameterBytes.
   */
  public static final int set_parameter_command = 1;
  public static final int get_parameter_command = 3;
  public static final int get_Version_command = 4;
  public static final int start_Command = 6;
  public static final int stop_command = 13;
  /**
   * 64HZ
   */
  private final int SAMPLING = 64;
  /**
   * AD增益值（误差）
   */
  private final int ADUNIT = 102;
  /**
   * 心电通道数
   */
  private final int PASSAGE_NUMBERS = 12;

  /**
   * Holds the type byte (offset 7) of the most recent ECG frame seen by parse.
   */
  private byte PARSE_TYPE = 0x00;

  private int PARSE_PACKAGE_LENGHT = 2000;

  @Override
  public int getSampling() {
    return SAMPLING;
  }

  @Override
  public int getADUnit() {
    return ADUNIT;
  }

  @Override
  public int getPassageNumbers() {
    return PASSAGE_NUMBERS;
  }

  @Override
  public String getName() {
    return "WeCardio 8L";
  }

  @Override
  public boolean isReverse() {
    return false;
  }

  @Override
  @DrawableRes
  public int getDeviceIcon() {
    return R.drawable.ic_device_wecardio_un;
  }

  /**
   * Write
   */
  private final int WRITE_SUUID = 65441;
  /**
   * Short ids 0xFFA1 and 0xFFA2 resolved through UUIDUtil; this pair carries outgoing commands and
   * is also subscribed by notifyOne.
   */
  private final int WRITE_CUUID = 65442;
  /**
   * Read
   */
  private final int READ_SUUID = 65457;
  /**
   * 0xFFB1 and 0xFFB2: response, progress and status notifications, subscribed by notify and
   * notifyEightL.
   */
  private final int READ_CUUID = 65458;
  /**
   * ECG DATA
   */
  private final int ECG_SUUID = 65473;
  /**
   * 0xFFC1 and 0xFFC2: the streaming ECG characteristic subscribed by getData.
   */
  private final int ECG_CUUID = 65474;

  /**
   * Starts every outgoing command frame and every read-channel response; in responses byte 2 is
   * passed on as param and byte 3 is the packet type.
   */
  private final byte[] PACKAGE_HEADER = new byte[]{(byte) 0xA0, (byte) 0xA1};
  /**
   * Marks the start of each ECG frame; the two bytes right after it are the length field read by
   * both intoBytes and parse.
   */
  private final byte[] ECG_HEADER = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFA};

  /**
   * Reads fields in exactly the order writeToParcel writes them: converter, keepData as a byte,
   * prepareDuration.
   */
  protected WecardioEightL(Parcel in) {
    converter = in.readParcelable(IConverter.class.getClassLoader());
    keepData = in.readByte() != 0;
    prepareDuration = in.readInt();
    // Both constructors make three doQRSDet calls with PART_ONE as the last argument before
    // calcHRValue feeds samples with 0, then create a new QRSDetCache.
    QRSDetUtil.doQRSDet(160, 0, PART_ONE);
    QRSDetUtil.doQRSDet(200, 0, PART_ONE);
    QRSDetUtil.doQRSDet(SAMPLING, 0, PART_ONE);
    qrsDetCache = new QRSDetCache();
  }

  public WecardioEightL() {
    converter = new WeCardioEightLConverter();

    // Same setup as the parcel constructor, except the third rate passed is 320 rather than
    // SAMPLING.
    QRSDetUtil.doQRSDet(160, 0, PART_ONE);
    QRSDetUtil.doQRSDet(200, 0, PART_ONE);
    QRSDetUtil.doQRSDet(320, 0, PART_ONE);
    qrsDetCache = new QRSDetCache();
  }

  public static final Parcelable.Creator<WecardioEightL> CREATOR = new Parcelable.Creator<WecardioEightL>() {
        @Override
        public WecardioEightL createFromParcel(Parcel in) {
          return new WecardioEightL(in);
        }

        @Override
        public WecardioEightL[] newArray(int size) {
          return new WecardioEightL[size];
        }
      };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Order must match the Parcel constructor, since fields are read back positionally.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(converter, flags);
    dest.writeByte(keepData ? (byte) 1 : (byte) 0);
    dest.writeInt(prepareDuration);
  }

  /**
   * Subscribes to the command pair itself and forwards every notification unfiltered, unlike
   * notify, which filters on the A0 A1 header.
   */
  @Override
  public void notifyOne(BleDevice bleDevice, TorvovikBleDataCallback callback) {
    BleManager.getInstance().notify(
        bleDevice,
        UUIDUtil.getUUID(WRITE_SUUID).toString(),
        UUIDUtil.getUUID(WRITE_CUUID).toString(),
        new BleNotifyCallback() {
          @Override
          public void onNotifySuccess() {
            callback.onDataSuccess();
          }

          @Override
          public void onNotifyFailure(BleException exception) {
            callback.onDataFailure(exception);
          }

          @Override
          public void onCharacteristicChanged(byte[] data) {
            callback.onDataChanged(data);
          }
        }
    );
  }

  @Override
  public void notify(BleDevice bleDevice, TorvovikBleDataCallback callback) {
    BleManager.getInstance().notify(
        bleDevice,
        UUIDUtil.getUUID(READ_SUUID).toString(),
        UUIDUtil.getUUID(READ_CUUID).toString(),
        new BleNotifyCallback() {
          @Override
          public void onNotifySuccess() {
            callback.onDataSuccess();
          }

          @Override
          public void onNotifyFailure(BleException exception) {
            callback.onDataFailure(exception);
          }

          @Override
          public void onCharacteristicChanged(byte[] data) {
            // Progress packets (A0 A1 with type 0x07 at byte 3) report byte 4 as progress; other
            // A0 A1 packets are forwarded raw; anything without that header is dropped.
            if (data == null)
              return;
            //如果是进度包
            if (IsFormatDevice(data)) {
              callback.onDataProgress(data[4]);
            } else if (IsPackHeader(data)) {
              callback.onDataChanged(data);
            }
          }

        }
    );
  }

  /**
   * Matches a progress packet by header and type byte only; byte 2 is not checked.
   */
  private boolean IsFormatDevice(byte[] data) {
    return data[0] == (byte) 0xa0 && data[1] == (byte) 0xa1 && 0x07 == (byte) data[3];
  }

  private boolean IsPackHeader(byte[] data) {
    return data[0] == (byte) 0xa0 && data[1] == (byte) 0xa1;
  }

  @Override
  public void getData(@NonNull DataProvider dataProvider,
                      BleDevice bleDevice,
                      TorvovikBleDataCallback callback, boolean keepProgress) {
    //清空存储区
    if (byteBuffer != null) {
      // Emptying the reassembly buffer keeps leftover bytes from an earlier stream out of the
      // first new frame.
      byteBuffer.clear();
    }

    BleManager.getInstance().notify(
        bleDevice,
        UUIDUtil.getUUID(ECG_SUUID).toString(),
        UUIDUtil.getUUID(ECG_CUUID).toString(),
        new BleNotifyCallback() {
          @Override
          public void onNotifySuccess() {
            callback.onDataSuccess();
          }

          @Override
          public void onNotifyFailure(BleException exception) {
            callback.onDataFailure(exception);
          }

          @Override
          public void onCharacteristicChanged(byte[] data) {
            // Null until a whole frame is gathered, so the progress, parsing and output below run
            // once per complete frame, not once per notification.
            byte[] fullData = intoBytes(data);
            if (fullData == null)
              return;
            // Grows by 1/64 per assembled frame, reaching 1.0 after 64 frames; it is not reset
            // between getData calls.
            time += 1F / 64F;
            callback.onDataProgress(time);
            // Only type 4 frames decode; any other type yields null and this frame produces no
            // output.
            int[][] points = parse(fullData);
            int[] rPoint = null;
            if (points != null)
              rPoint = points[0];
            // Row 0 is the first channel; its samples go to the QRS detector in order.
            if (rPoint != null)
              calcHRValue(rPoint);
            if (points != null) {
              // The callback receives 24 bytes per sample, channels interleaved, while the
              // converter receives the row arrays.
              byte[] bytes16 = pointsToBytes(points);
              // The flag turns true only once time exceeds prepareDuration and keepData is set, so
              // earlier frames are passed with false.
              converter.convert(
                  dataProvider,
                  points,
                  1,
                  time > prepareDuration && keepData);
              callback.onDataChanged(
                  bytes16);
            }

          }

        }
    );
  }

  /**
   * Elapsed-time counter advanced by getData's notification handler and carried across sessions.
   */
  private float time = 0;
  private final int POINTS_EACH_RECEIVED = 1;

  private static final int MIN = 0;
  private static final int MAX = 2000;
  /**
   * Serves as the command tag for parameter writes and as the last argument of the constructors'
   * detector calls.
   */
  private static final int PART_ONE = 1;

  /**
   * Sample indices of the previous beat and of the current sample; preOffsetPoint 0 means no beat
   * yet, which is safe because currentOffsetPoint is incremented before any beat is recorded, so a
   * real beat index is at least 1.
   */
  private int preOffsetPoint = 0;
  private int currentOffsetPoint = 0;

  /**
   * 计算心率
   */
  public void calcHRValue(int... data) {
    if (data == null) {
      return;
    }
    for (int i = 0; i < data.length; i++) {
      // A nonzero result marks a beat at this sample; currentOffsetPoint counts every sample
      // passed in, across calls.
      int r = QRSDetUtil.doQRSDet(SAMPLING, data[i], 0);
      currentOffsetPoint++;

      if (r != 0) {
        // The first beat only sets the reference; from the second on, the interval is turned into
        // a rate, pushed into the cache, and the value polled back from the cache is what the
        // listener gets. Example: beats at samples 10 and 74 are 64 samples, one second at 64 Hz,
        // apart.
        if (preOffsetPoint != 0) {
          float HR = QRSDetUtil.getHRValueFromPoint(SAMPLING, preOffsetPoint, currentOffsetPoint);
          qrsDetCache.add((int) HR);
          int heatRate = qrsDetCache.poll();
          if (listener != null) {
            listener.onReceiver(heatRate);
          }
        }
        preOffsetPoint = currentOffsetPoint;
      }
    }
  }

  /**
   * Created by each constructor and kept between calcHRValue calls.
   */
  private QRSDetCache qrsDetCache;

  private int currentEcgPackLength = 0;
  /**
   * Allocated lazily at 2048 bytes and shared by all notifications of a stream;
   * currentEcgPackLength above holds the expected frame length set whenever a header is seen.
   */
  private ByteBuffer byteBuffer;
  private int packOffset = 0;

  /**
   * Frames a bare command as five bytes: A0 A1, length 1, command, checksum. For start_Command
   * (6): A0 ^ A1 = 01, ^ 01 = 00, ^ 06 = 06, giving A0 A1 01 06 06.
   */
  public byte[] commandBytes(int command) {
    return createParamsBytes(PACKAGE_HEADER, command, null/*default param*/);
  }

  /**
   * Writes the framed command to the command pair; sendCommandType below performs the same write.
   */
  @Override
  public void write(BleDevice bleDevice, int command, TorvovikBleWriteCallback callback) {
    BleManager.getInstance().write(
        bleDevice,
        UUIDUtil.getUUID(WRITE_SUUID).toString(),
        UUIDUtil.getUUID(WRITE_CUUID).toString(),
        commandBytes(command),
        new BleWriteCallback() {
          @Override
          public void onWriteSuccess(int current, int total, byte[] justWrite) {
            callback.onWriteSuccess(current, total, justWrite);
          }

          @Override
          public void onWriteFailure(BleException exception) {
            callback.onWriteFailure(exception);
          }
        }
    );
  }

  @Override
  public void sendCommandType(BleDevice bleDevice, int command, TorvovikBleWriteCallback callback) {
    BleManager.getInstance().write(
        bleDevice,
        UUIDUtil.getUUID(WRITE_SUUID).toString(),
        UUIDUtil.getUUID(WRITE_CUUID).toString(),
        commandBytes(command),
        new BleWriteCallback() {
          @Override
          public void onWriteSuccess(int current, int total, byte[] justWrite) {
            callback.onWriteSuccess(current, total, justWrite);
          }

          @Override
          public void onWriteFailure(BleException exception) {
            callback.onWriteFailure(exception);
          }
        }
    );
  }

  @Override
  public void notifyEightL(BleDevice bleDevice, TorvovikBleEigthLDataCallBack callback) {
    // Stored before subscribing so the parse helpers can reach it for every later response; a
    // second call replaces it.
    mCallback = callback;
    BleManager.getInstance().notify(
        bleDevice,
        UUIDUtil.getUUID(READ_SUUID).toString(),
        UUIDUtil.getUUID(READ_CUUID).toString(),
        new BleNotifyCallback() {
          @Override
          public void onNotifySuccess() {
            callback.onDataSuccess();
          }

          @Override
          public void onNotifyFailure(BleException exception) {
            callback.onDataFailure(exception);
          }

          @Override
          public void onCharacteristicChanged(byte[] data) {
            if (data == null)
              return;
            //如果是进度包
            if (IsFormatDevice(data)) {
              callback.onDataProgress(data[4]);
            } else {  //其他notify包
              // Non-progress packets are dispatched by type in parseNotify; those without the A0
              // A1 header are ignored there.
              parseNotify(data);
              if (IsPackHeader(data)) {
              }
            }
          }

        }
    );
  }

  /**
   * 5. 设置心电设备参数
   *
   * @param dataMap 录制天数(day)与开始时间(time)
   */
  @Override
  public void setDeviceParameter(BleDevice bleDevice, Map<String, String> dataMap, TorvovikBleWriteCallback callback) {
    // When a value is missing or not a number, the failure is reported to the callback and nothing
    // is written.
    Integer state = 0;
    Long timestamp = 0L;
    try {
      state = Integer.parseInt(dataMap.get("day"));
      timestamp = Long.parseLong(dataMap.get("time"));
    } catch (Exception e) {
      e.printStackTrace();
      callback.onWriteFailure(new OtherException(e.getMessage()));
      return;
    }
    // The parsed day count becomes the collect-time byte and the timestamp the six date bytes; see
    // getParameterBytes.
    BleManager.getInstance().write(
        bleDevice,
        UUIDUtil.getUUID(WRITE_SUUID).toString(),
        UUIDUtil.getUUID(WRITE_CUUID).toString(),
        getParameterBytes(state, timestamp),
        new BleWriteCallback() {
          @Override
          public void onWriteSuccess(int current, int total, byte[] justWrite) {
            callback.onWriteSuccess(current, total, justWrite);
          }

          @Override
          public void onWriteFailure(BleException exception) {
            callback.onWriteFailure(exception);
          }
        }
    );
  }

  /**
   * Reassembles ECG frames split across notifications. A notification holding a header sets the
   * expected length and, if bytes were already buffered, releases everything from the first header
   * up to the byte before the last header, keeping the rest buffered. A headerless notification is
   * appended and releases exactly currentEcgPackLength bytes once that many are buffered.
   */
  private byte[] intoBytes(byte[] data) {
    if (byteBuffer == null) {
      byteBuffer = ByteBuffer.allocate(2 * 1024);
    }

    int headerPos = containsHeader(data);
    boolean isNormalPack = headerPos != -1;
    byte[] allData = null;
    if (isNormalPack) {
      //包中含有头，头之后两个字节为长度
      byte highlen = data[headerPos + ECG_HEADER.length];
      byte lowlen = data[headerPos + ECG_HEADER.length + 1];
      // Header, two length bytes, body and one trailing byte. Example: a length field of 48 gives
      // 4 + 2 + 48 + 1 = 55.
      currentEcgPackLength = ECG_HEADER.length + 2 + ByteUtil.getPointForBE(highlen, lowlen) + 1;
      int packLen = byteBuffer.position();
      byteBuffer.put(data);
      // A header landing in an empty buffer only starts a frame; allData stays null and null is
      // returned below.
      if (packLen != 0) {//二次半包在putByte后面,获取ByteBuffer里面数据
        allData = new byte[byteBuffer.position()];
        byteBuffer.flip();
        //将缓冲区中的内容放入allData中
        byteBuffer.get(allData);
        byteBuffer.clear();
        int startPos = containsHeader(allData);
        // Because endPos is the byte before the last header, a notification that begins a new
        // frame releases the previous frame whole. Example: frame A of 55 bytes buffered, then a
        // notification starting with a header: startPos 0, endPos 54, packData is A, and the new
        // header with its bytes goes back into the buffer.
        int endPos = containsHeaderDesc(allData);
        //取startPos到endPos之间的数据
        byte[] packData = new byte[endPos - startPos + 1];
        System.arraycopy(allData, startPos, packData, 0, packData.length);
        //把最后一个ECG_HEADER起的剩余数据放回buffer
        byte[] temp = new byte[allData.length - endPos - 1];
        System.arraycopy(allData, endPos + 1, temp, 0, temp.length);
        byteBuffer.put(temp);
        allData = packData;
      }
    } else {
      byteBuffer.put(data);
      //判断数据是否小于预想的长度
      if (byteBuffer.position() < currentEcgPackLength) {
        return null;
      } else {
        //如果可以组包，从缓冲区中取一包完整数据出来。
        allData = new byte[currentEcgPackLength];
        // get reads only the first currentEcgPackLength bytes; clear then empties the buffer, so
        // bytes beyond that length are discarded.
        byteBuffer.flip();
        byteBuffer.get(allData);
        byteBuffer.clear();
      }
    }
    if (allData == null || allData.length == 0) {
      Log.e("Tiger", "fullData is null 00");
      return null;
    }
    return allData;
  }

  /**
   * 第一个ECG_HEADER的地址
   *
   * @param data
   * @return
   */
  private int containsHeader(byte[] data) {
    // Returns the index of the first full FF FF FF FA run, or -1. A partial match resumes at the
    // next byte, so FF FF FF FF FA is found at index 1; a 0xFF in the last three bytes ends the
    // search with -1.
    for (int i = 0; i < data.length; i++) {
      if (data[i] == ECG_HEADER[0]) {
        if (i + ECG_HEADER.length > data.length)
          return -1;
        boolean isTrue = false;
        for (int j = 0; j < ECG_HEADER.length; j++) {
          if (ECG_HEADER[j] != data[i + j]) {
            isTrue = true;
            break;
          }
          if (j == ECG_HEADER.length - 1)
            isTrue = false;
        }
        if (isTrue)
          continue;
        return i;
      }
    }
    return -1;
  }

  /**
   * 最后一个头之前一个字节的位置
   *
   * @param data
   * @return
   */
  private int containsHeaderDesc(byte[] data) {
    // Scans backward for the last header's final 0xFA, checks the three bytes before it, and
    // returns the index just before that header begins. Example: a header at indices 10 to 13
    // gives 9.
    for (int i = data.length - 1; i >= 0; i--) {
      if (data[i] == ECG_HEADER[ECG_HEADER.length - 1]) {
        boolean isTrue = false;
        for (int j = ECG_HEADER.length - 1; j >= 0; j--) {
          if (ECG_HEADER[j] != data[i - (ECG_HEADER.length - 1 - j)]) {
            isTrue = true;
            break;
          }
          if (j == 0)
            isTrue = false;
        }
        if (isTrue)
          continue;
        return i - ECG_HEADER.length;
      }
    }
    return -1;
  }

  private int containsHeaderString(byte[] data) {
    String srcData = new String(data);
    String desData = new String(ECG_HEADER);
    return srcData.indexOf(desData);
  }


  private int[][] parse(byte[] data) {

    // Bytes 4 and 5 are the length field after the header, and length becomes field - 2 (48 gives
    // 46). Byte 7 selects the decoding, and samples begin at byte 8.
    int offset = ByteUtil.getPointForBE(data[4], data[5]);
    int length = offset - ECG_HEADER.length + 2;

    byte type = data[7];
    PARSE_TYPE = data[7];
    return getPoints(data, length, ECG_HEADER.length + 4, type);

  }

  /**
   * 解析notify通道的数据包
   */
  private void parseNotify(byte[] data) {
    // Only A0 A1 packets are handled; byte 3 chooses the handler.
    if (data[0] == (byte) 0xa0 && data[1] == (byte) 0xa1) {
      byte type = data[3];
      byte param = data[2];
      switch (type) {
        // 参数配置包
        case (byte) 0x02:
          Log.d("Tiger", "配置响应包");
          parseConfigPack(data, param);
          break;
        // 固件信息响应包
        case (byte) 0x05:
          Log.d("Tiger", "固件信息响应包");
          parseVersionPack(data, param);
          break;
        case (byte) 0x07:
          parseFormatProgress(data, param);
          break;
        // 查岗响应包
        case (byte) 0x08:
          parseGuardianshipPack(data, param);
          break;
        default:
          break;
      }
    }
  }

  /**
   * 格式化进度包
   */
  private void parseFormatProgress(byte[] data, int param) {
    //进度在第五位
    byte progress = data[4];
    if (mCallback != null)
      mCallback.onDataProgress(progress);
  }

  /**
   * 配置后PACK类型2的处理
   *
   * @param pack
   */
  private void parseConfigPack(byte[] pack, int param) {
    // Byte 5 is passed on as length, bytes 6 to 11 are the year offset from 2000, month (1-based),
    // day, hour, minute and second, and bit 4 of byte 12 becomes the boolean.
    byte length = pack[5];
    byte year = pack[6];
    byte month = pack[7];
    byte day = pack[8];
    byte hour = pack[9];
    byte minute = pack[10];
    byte second = pack[11];
    byte state = pack[12];

    if (mCallback != null) {
      mCallback.onDeviceConfig((state >> 4 & 0x1) == 1,
          length,
          getDate(2000 + year, month, day, hour, minute, second));
    }
  }

  //notify通道各类响应包的回调
  private TorvovikBleEigthLDataCallBack mCallback;

  /**
   * 查询到固件信息返回
   *
   * @param pack
   */
  private void parseVersionPack(byte[] pack, int param) {

    // Low nibble is minor, high nibble major; masking with 0xf0 before the shift strips the sign
    // bits of a negative byte, so 0xA3 gives major 10, minor 3.
    byte version = pack[4];
    int minor = version & 0x0f;
    int major = (version & 0xf0) >> 4;

    if (mCallback != null) {
      mCallback.onVersion(minor, major);
    }
  }

  /**
   * Calendar months are zero-based, hence month - 1; fields are taken in the default time zone.
   */
  public static long getDate(int year, int month, int day, int hour, int minute, int second) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(year, month - 1, day, hour, minute, second);
    return calendar.getTimeInMillis();
  }

  /**
   * 查岗信息
   *
   * @param pack
   * @param param
   */
  private void parseGuardianshipPack(byte[] pack, int param) {
    // Bytes 4 to 9 are read unsigned. Only when byte 9 equals 1 are month, length, voltage and
    // result reported, with true; otherwise false and zeros are sent, keeping only state.
    int state = pack[4] & 0xff;
    int result = pack[5] & 0xff;
    int voltage = pack[6] & 0xff;
    int length = pack[7] & 0xff;
    int month = pack[8] & 0xff;
    int day = pack[9] & 0xff;

    if (mCallback != null) {

      if (day == 1) {
        mCallback.onCheckedInfo(true, month, length, voltage, result, state);
      } else {
        mCallback.onCheckedInfo(false, 0, 0, 0, 0, state);
      }
    }
  }

  /**
   * Mirrors parseConfigPack's layout: six bytes of local time, the year stored as n for a year of
   * 2000 + n, and the zero-based Date month shifted to 1 to 12.
   */
  private byte[] getDataParameter(long millis) {
    Date date = new Date(millis);
    int year = date.getYear() + 1900 - OFFSET_YEAR;
    int month = date.getMonth();
    int day = date.getDate();
    int hour = date.getHours();
    int minute = date.getMinutes();
    int second = date.getSeconds();
    return new byte[]{
        (byte) (0xFF & year),
        (byte) ((0xFF & month) + 1),
        (byte) (0xFF & day),
        (byte) (0xFF & hour),
        (byte) (0xFF & minute),
        (byte) (0xFF & second)
    };
  }

  private final int OFFSET_YEAR = 2000;

  /**
   * Parameters are nine bytes: a bit-string settings byte, the low 8 bits of collectTime, six date
   * bytes and a closing bit-string byte. Framed with tag 1 (PART_ONE), the result is 14 bytes with
   * a length byte of 10.
   */
  private byte[] getParameterBytes(int collectTime, long startTime) {
    byte[] setting = {
        ByteUtil.bitToByte("00101000"),
        (byte) collectTime
    };
    byte[] timeByte = getDataParameter(startTime);
    byte[] stop = {ByteUtil.bitToByte("10000000")};

    byte[] param = new byte[setting.length + timeByte.length + stop.length];

    System.arraycopy(setting, 0, param, 0, setting.length);
    System.arraycopy(timeByte, 0, param, setting.length, timeByte.length);
    System.arraycopy(stop, 0, param, setting.length + timeByte.length, stop.length);

    return createParamsBytes(PACKAGE_HEADER, PART_ONE, param);
  }

  /**
   * Only type 4 produces points; types 1 to 3 and any other value return null, which getData
   * treats as no output.
   */
  private int[][] getPoints(byte[] fullData, int length, int sampling, int type) {
    int[][] result = null;
    switch (type) {
      case 1:
        break;
      case 2:
        break;
      case 3:
        break;
      case 4:
        result = parseHighTwelve(fullData, length);
        break;
      default:
        break;
    }
    return result;
  }

  @Override
  protected byte[] createParamsBytes(byte[] header, int tag, byte[] data) {
    // The length byte counts the command byte plus parameters, not header or checksum. The
    // checksum is the XOR of every preceding byte and lands at the last index, where current ends
    // up.
    int contentLen = (data == null ? 0 : data.length) + 1/*command length*/;
    byte[] total = new byte[header.length /*A0A1*/ + 1/*Length*/ + contentLen + 1/*checkSum*/];

    System.arraycopy(header, 0, total, 0, header.length);
    int current = header.length;
    //contentLen占一个字节
    byte contentLenByte = (byte) (contentLen & 0xFF);
    total[current++] = contentLenByte;
    //收到的是command type（tag）
    byte cmd = (byte) (tag & 0xFF);
    total[current++] = cmd;
    if (data != null) {
      System.arraycopy(data, 0, total, current, data.length);
      current += data.length;
    }
    byte checkSum = 0;
    for (int i = 0; i < total.length - 1; i++) {
      checkSum ^= (byte) (total[i] & 0xFF);
    }
    total[current] = (byte) (checkSum & 0xFF);
    return total;
  }

  /**
   * Copies bytes from index 8 up to length - 1 as signed values into the front of an array of size
   * length.
   */
  private int[] parseLowThree(byte[] fullData, int length) {
    int[] result = new int[length];
    int index = 0;
    for (int i = ECG_HEADER.length + 4; i < length; i++, index++) {
      result[index] = fullData[i];
    }
    return result;
  }

  //int的高三字节 拆分
  private int[] parseHighThree(byte[] fullData, int length) {
    int[] result = new int[length];
    int index = 0;
    for (int i = ECG_HEADER.length + 4; i < length; i += 2) {
      result[index++] = ByteUtil.getPointForLE(fullData[i], fullData[i + 1]);
      index++;
    }
    return result;
  }

  /**
   * 每3个字节拆成两个12位的点，每12个字节为一组并补算III、aVR、aVL、aVF。
   * 第一个点在(8， 9，10)字节
   *
   * @param fullData
   * @param length
   * @return
   */
  private int[][] parseHighTwelve(byte[] fullData, int length) {
    //ECG_HEADER.length + 4为头、长度和通道标志位字节之后的心电数据起点
    int start = ECG_HEADER.length + 4;
    int[] result = new int[length];
    int pos = 0;
    // Each step takes three bytes and yields two 12-bit values: the first from the middle byte's
    // high nibble with byte i, the second from its low nibble with byte i + 2.
    for (int i = start; i < fullData.length - 1; i += 3) {
      // True at the start of every 12-byte group (i = 8, 20, 32 …), that is every four triples or
      // eight measured values.
      boolean needCalc = (((i - start) % 12) == 0);
      int first = ByteUtil.getPointForBE(
          (byte) (fullData[i + 1] >> 4 & 0x0f),
          fullData[i]);
      int second = ByteUtil.getPointForBE((byte) (fullData[i + 1] & 0x0f),
          fullData[i + 2]);
      result[pos++] = first;
      result[pos++] = second;
      // The group's first two values feed calcLead and the four derived values follow them, so
      // each 12-byte group becomes one 12-value sample: two measured, four derived, then six
      // measured from the remaining three triples.
      if (needCalc) {
        int[] lead = calcLead(first, second);
        System.arraycopy(lead, 0, result, pos, lead.length);
        pos += lead.length;
      }
    }
    // Splits the flat list into rows per channel, giving result[channel][sample].
    int[][] outputs = ecgPointToTowArraysPoint(PASSAGE_NUMBERS, result, true);
    return outputs;
  }

  private int[] parseLowTwelve(byte[] fullData, int length) {
    //ECG_HEADER.length + 4为头、长度和通道标志位字节之后的心电数据起点
    int start = ECG_HEADER.length + 4;
    int[] result = new int[length / 2 * 3];
    int pos = 0;
    for (int i = start; i < length; i++) {
      result[pos] = fullData[i];
      if (i % 9 == 0) {
        int[] lead = calcLead(result[pos - 1], result[pos]);
        System.arraycopy(lead, 0, result, pos, lead.length);
        pos += lead.length;
      }
      pos++;
    }
    return result;
  }

  /**
   * For each sample column, the 12 channel values are packed two bytes each into 24 consecutive
   * bytes. Example: two samples give 48 bytes, sample 1 starting at byte 24. Rows 0 to 11 are
   * indexed directly, so outputs needs at least 12 rows.
   */
  private byte[] pointsToBytes(int[][] outputs) {
    int len = 2;
    byte[] total = new byte[len * outputs.length * outputs[0].length];
    int pos = 0;
    for (int i = 0; i < outputs[0].length; i++) {
      byte[] temp = pointsToBytes(outputs[0][i], outputs[1][i],
          outputs[2][i], outputs[3][i],
          outputs[4][i], outputs[5][i],
          outputs[6][i], outputs[7][i],
          outputs[8][i], outputs[9][i],
          outputs[10][i], outputs[11][i]);
      System.arraycopy(temp, 0, total, pos, temp.length);
      pos += outputs.length * len;
    }
    return total;
  }

  /**
   * Two bytes per value, in argument order, in the byte order of ByteUtil.intTo2Bytes.
   */
  private byte[] pointsToBytes(int... points) {
    byte[] result = new byte[points.length * 2];
    int pos = 0;
    for (int p : points) {
      byte[] temp = ByteUtil.intTo2Bytes(p);
      System.arraycopy(temp, 0, result, pos, temp.length);
      pos += 2;
    }
    return result;
  }

  /**
   * III= II-I
   * aVR=-(I+II)/2
   * aVL=I-II/2
   * aVF=II-I/2
   * 结果均加上4095的偏移
   */
  private int[] calcLead(int i, int ii) {
    // Example with i = 2000, ii = 3000: aVR = 1595, aVL = 4595, aVF = 6095, III = 5095.
    int aVR = (int) Math.round(-0.5D * (i + ii) + 4095);
    int aVL = (int) Math.round(i - ii * 0.5D + 4095);
    int aVF = (int) Math.round(ii - i * 0.5D + 4095);
    int III = ii - i + 4095;

    return new int[]{III, aVR, aVL, aVF};
  }

  /**
   * @param activedCount 采样通道总数
   * @param source
   * @param hasHigh
   * @return result[维度][样本数]
   */
  private int[][] ecgPointToTowArraysPoint(int activedCount, int[] source, boolean hasHigh) {
    // The value at flat index k goes to row k % 12, column k / 12. Example: 24 values give 12 rows
    // of 2, and value 13 lands at row 1, column 1. activedCount sets the row count while the
    // stride is PASSAGE_NUMBERS; parseHighTwelve passes 12 for both.
    int[][] result = new int[activedCount][source.length / PASSAGE_NUMBERS];
    for (int i = 0, w = 0, h = 0; i < source.length; i++) {
      if (i != 0 && i % PASSAGE_NUMBERS == 0) {
        w++;
        h = 0;
      }
      result[h++][w] = source[i];
    }
    return result;
  }

}

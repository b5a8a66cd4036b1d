package com.obvifen.event;

/**
 * A patch event: its type code and, for some types, the bytes that came with it. Subscribers log
 * the bytes as detail, value or message too (the same array).
 */
public class DeviceEventMessage {

  /**
   * This constructor leaves data null.
   */
  public DeviceEventMessage(int type) {
    this(type, null);
  }

  public DeviceEventMessage(int type, byte[] data) {
    this.type = type;
    this.data = data;
    this.detail = data;
    this.value = data;
    this.message = data;
  }

  public int type;
  public byte[] data;
  public byte[] detail;
  public byte[] value;
  public byte[] message;
}

package com.obvifen.model2;

public class DeviceEventMessage {
  /**
   * This constructor leaves payload null, and count starts at 0.
   */
  public DeviceEventMessage(int length) {
    this.length = length;
  }

  public DeviceEventMessage(int length, byte[] payload) {
    this.length = length;
    this.payload = payload;
  }

  public int length = 0;
  public byte[] payload;
  public int count;
}

package com.obvifen.model2;

public class BluetoothStateEvent {
  /**
   * Holds the state code exactly as passed in.
   */
  public BluetoothStateEvent(int code) {
    this.code = code;
  }

  public int code;
}

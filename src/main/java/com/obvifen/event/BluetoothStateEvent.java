/*
 * An event carrying one integer Bluetooth state code.
 */
package com.obvifen.event;

public class BluetoothStateEvent {

  public BluetoothStateEvent(int state) {
    this.state = state;
  }

  public int state;
}

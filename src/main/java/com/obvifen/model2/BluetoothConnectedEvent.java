/*
 * An event carrying one Bluetooth connected flag.
 */
package com.obvifen.model2;

public class BluetoothConnectedEvent {

  public BluetoothConnectedEvent(boolean flag) {
    this.flag = flag;
  }

  public boolean flag;
}

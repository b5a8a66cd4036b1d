package com.obvifen.event;

/**
 * A request about the patch, by type code.
 */
public class DeviceRequestEvent {
  /**
   * Only the code is held; its meaning is left to whoever handles the event.
   */
  public DeviceRequestEvent(int type) {
    this.type = type;
  }

  public int type;
}

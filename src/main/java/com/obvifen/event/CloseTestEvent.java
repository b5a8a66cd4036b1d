package com.obvifen.event;

/**
 * The value is the only thing carried; subscribers read it as value or type.
 */
public class CloseTestEvent {
  public int value;
  public int type;

  public CloseTestEvent(int value) {
    this.value = value;
    this.type = value;
  }
}

/*
 * Event object carrying one integer mode, stored exactly as given.
 */
package com.obvifen.event;

public class ModeChangeEvent {
  public ModeChangeEvent(int mode) {
    this.mode = mode;
  }

  public int mode;
}

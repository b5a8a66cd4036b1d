package com.obvifen.model2;

public class CloseTestEvent {

  public int offset;

  /**
   * offset is the only value carried, and it is set here.
   */
  public CloseTestEvent(int offset) {
    this.offset = offset;
  }
}

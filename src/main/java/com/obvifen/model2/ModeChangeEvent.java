package com.obvifen.model2;

public class ModeChangeEvent {
  public ModeChangeEvent(int length) {
    this.length = length;
  }

  /**
   * The initializer runs before the constructor body, so the constructor argument always wins.
   */
  public int length = 0;
}

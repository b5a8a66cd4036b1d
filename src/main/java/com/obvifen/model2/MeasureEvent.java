package com.obvifen.model2;

public class MeasureEvent {

  public int index;

  /**
   * index is fixed at construction and is public.
   */
  public MeasureEvent(int index) {
    this.index = index;
  }
}

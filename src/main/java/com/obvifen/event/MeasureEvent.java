package com.obvifen.event;

/**
 * Switches the main screen to a page.
 */
public class MeasureEvent {

  public int page;

  public MeasureEvent(int page) {
    this.page = page;
  }
}

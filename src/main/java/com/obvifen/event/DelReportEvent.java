package com.obvifen.event;

/**
 * Names the deleted report; subscribers read its id as getId or getReportId.
 */
public class DelReportEvent {

  private int id;

  public DelReportEvent(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public int getReportId() {
    return id;
  }
}

package com.obvifen.model2;

public class DelReportEvent {
  private int level;

  /**
   * level stays mutable afterwards through setLevel.
   */
  public DelReportEvent(int level) {
    this.level = level;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }
}

package edu.melvatix.dasu.measurement.types;

public enum TimeType {
  /**
   * Each value is in seconds. YEAR is 365 days, so a leap day is not counted.
   */
  SECOND(1),MINUTE(60),HOUR(3600),DAY(86400),WEEK(604800),MONTH(2678400), YEAR(31536000);

  // NOTE: an approximation is used for month by taking the maximum number
  // of days in a month and multiplying by the number of seconds in a day

  private int val;

  private TimeType(int val) {
    this.val = val;
  }
  
  public int getVal() {
    return this.val;
  }
}

package edu.melvatix.dasu.measurement.types;

/**
 * How often a cron job runs: once or twice per hour, day, week or month since its last run, or
 * at CUSTOM hours of the day on listed days of the week.
 */
public enum CronjobType {
  ONCE_PER_HOUR, ONCE_PER_DAY, ONCE_PER_WEEK, ONCE_PER_MONTH,
  TWICE_PER_HOUR, TWICE_PER_DAY, TWICE_PER_WEEK, TWICE_PER_MONTH,
  CUSTOM;
}

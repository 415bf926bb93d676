package edu.melvatix.dasu.measurement.types;

/**
 * Enumeration for task types (Bulk versus Procedure)
 */
public enum TaskType {
  /**
   * Appending new constants keeps existing ordinal() values unchanged.
   */
  BULK, PROCEDURE;
}

/*
 * Three source kinds recorded by TestTask; NULL is an ordinary constant.
 */
package edu.melvatix.dasu.measurement.types;

public enum SourceType {
  RE, AME, NULL;
}

/*
 * Bundles a TestType, an optional parameter list and a SourceType into one task, and toString
 * prints all three.
 */
package edu.melvatix.dasu.measurement;

import java.util.Arrays;
import java.util.LinkedList;

// describes a test task: the type of test, its parameters and the source
// that requested it
public class TestTask {

  /**
   * Stays null with the first constructor; the other constructors copy the array into a new list,
   * so later writes to the array don't reach it.
   */
  public LinkedList<Object> params = null;
  public TestType testType = null;
  /**
   * Remains RE when the array-only constructor is used.
   */
  public SourceType sourceType = SourceType.RE;

  public TestTask(TestType t, SourceType sourceType) {
    this.testType = t;
    this.sourceType = sourceType;
  }

  public TestTask(TestType t, Object[] params) {
    this.params = new LinkedList<Object>(Arrays.asList(params));
    this.testType = t;
  }

  public TestTask(TestType t, Object[] params, SourceType sourceType) {
    this.params = new LinkedList<Object>(Arrays.asList(params));
    this.testType = t;
    this.sourceType = sourceType;
  }

  public String toString() {
    return new String("tesType: " + testType + "\nsourceType: " + sourceType
        + "\nparams: " + params);
  }
}

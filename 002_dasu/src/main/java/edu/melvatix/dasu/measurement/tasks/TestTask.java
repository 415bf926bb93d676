/*
 * Describes one test to run: a test type, a source type, optional parameters and a priority,
 * handed to the scheduler as a single TestSubTask. Each subtask reads its type, source and
 * priority from its parent task at call time, and keeps its own map of execution-path timestamps.
 * getSubTaskList makes a new subtask on every call.
 */
package edu.melvatix.dasu.measurement.tasks;

import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TestType;
import edu.melvatix.dasu.util.Jsonizable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TestTask extends Jsonizable implements DasuTask<TestTask.TestSubTask>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An inner, non-static class, so each instance also needs an enclosing TestTask; the getters
     * read the parent passed to the constructor.
     */
    public class TestSubTask extends Jsonizable implements EventType, DasuSubTask<TestType>, Serializable {

        private static final long serialVersionUID = 3L;
        private TestTask parent;

        public TestSubTask(TestTask parent) {
            this.parent = parent;
        }

        public TestType getType() {
            return parent.getType();
        }

        public SourceType getSourceType() {
            return parent.sourceType;
        }

        /**
         * A later value for the same key replaces the earlier one.
         */
        public void recordExecutionPathTimestamp(String key,
                                                 Object data) {
            executionPathTimestamps.put(key, data);

        }

        public Map<String, Object> executionPathTimestamps = new HashMap<String, Object>();

        public Map<String, Object> getExecutionPathTimestamps() {
            return executionPathTimestamps;
        }

        public TestTask getParent() {
            return parent;
        }

        public Integer getPriority() {
            return parent.getPriority();
        }

        public String toString() {
            return this.toJSON().toJSONString();
        }


        /**
         * Fixed answers: zero limits and bandwidth, a null event type, and false for isolation and
         * pausing.
         */
        public int getMaxPerHour() {
            return 0;
        }

        public int getMaxPerMin() {
            return 0;
        }

        public int getConsumedBW() {
            return 0;
        }

        public String getEventType() {
            return null;
        }

        public boolean isExecuteInIsolation() {
            return false;
        }

        public boolean isPauseOtherModules() {
            return false;
        }
    }


    public LinkedList<Object> params = null;
    public TestType testType = null;
    /**
     * Starts as RE; only the constructors that take a SourceType change it.
     */
    public SourceType sourceType = SourceType.RE;
    /**
     * Starts at 0 and is boxed to an Integer by getPriority.
     */
    private int priority = 0;

    public TestTask(TestType testType, SourceType sourceType) {
        this.testType = testType;
        this.sourceType = sourceType;
    }

    /**
     * Copies the array into a LinkedList so later changes to the array do not show; sourceType
     * keeps its default.
     */
    public TestTask(TestType testType, Object[] params) {
        this.params = new LinkedList<Object>(Arrays.asList(params));
        this.testType = testType;
    }

    public TestTask(TestType testType, Object[] params, SourceType sourceType) {
        this.testType = testType;
        this.sourceType = sourceType;
        // A null array leaves params null.
        if (params != null)
            this.params = new LinkedList<Object>(Arrays.asList(params));
    }


    public void setPriority(int p) {
        priority = p;
    }

    public Integer getPriority() {
        return priority;
    }

    public String toString() {
        return this.toJSON().toJSONString();
    }

    public TestType getType() {
        return testType;
    }

    public Collection<TestSubTask> getSubTaskList() {
        // Returns a fixed-size one-element list holding a new subtask, so separate calls give
        // distinct subtask objects.
        return Arrays.asList(new TestSubTask(this));
    }

    public SourceType getSourceType() {
        return sourceType;
    }

}

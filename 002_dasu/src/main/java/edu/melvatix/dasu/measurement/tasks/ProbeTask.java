/*
 * Holds a probe request: a list of targets plus shared settings (priority, a within-seconds value,
 * probe type, task and source type, params and an optional target string), and splits it into one
 * ProbeSubTask per listed target. getSubTasks builds fresh subtasks on each call, stamps each with
 * its creation time in milliseconds, and links each to this task. Subtask getters therefore read
 * the parent's fields live rather than copies. Task equality covers every setting and the list but
 * not the id, while subtask equality covers only the target string and the parent. Both classes
 * render to JSON through toString, and a subtask nests its parent's JSON inside its own.
 */
package edu.melvatix.dasu.measurement.tasks;

import org.json.simple.JSONObject;
import edu.melvatix.dasu.measurement.types.EventType;
import edu.melvatix.dasu.measurement.types.ProbeType;
import edu.melvatix.dasu.measurement.types.SourceType;
import edu.melvatix.dasu.measurement.types.TaskType;
import edu.melvatix.dasu.util.Jsonizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ProbeTask extends Jsonizable implements DasuTask<ProbeTask.ProbeSubTask>, Serializable {

    private static final long serialVersionUID = 3L;

    /**
     * One target taken from a parent task; it keeps only the target string, the parent link and
     * its own timestamp map, and answers every other setting by asking the parent.
     */
    public static class ProbeSubTask extends Jsonizable implements EventType, DasuSubTask<ProbeType>, Serializable {
        private static final long serialVersionUID = 3L;

        /**
         * Mixes the clock with random values; the id takes no part in equals or hashCode, so two
         * subtasks with different ids can still be equal.
         */
        private long id = (System.nanoTime() + new Random().nextLong() + new Random(1000).nextLong());
        public String toProbe;
        private ProbeTask parent;

        /**
         * Protected, so outside this package and its subclasses subtasks come only from
         * ProbeTask.getSubTasks.
         */
        protected ProbeSubTask(String toProbe, ProbeTask parent) {
            super();
            this.toProbe = toProbe;
            this.parent = parent;
        }

        /**
         * The map is a HashMap, so recording the same key twice keeps only the later value.
         */
        public void recordExecutionPathTimestamp(String key,
                                                 Object data) {
            executionPathTimestamps.put(key, data);

        }

        public Map<String, Object> executionPathTimestamps = new HashMap<String, Object>();

        public Map<String, Object> getExecutionPathTimestamps() {
            return executionPathTimestamps;
        }


        public long getId() {
            return this.id;
        }

        public String getToProbe() {
            return toProbe;
        }

        public void setToProbe(String toProbe) {
            this.toProbe = toProbe;
        }

        @Deprecated
        public String getIpAddress() {
            return this.getToProbe();
        }

        @Deprecated
        public void setIpAddress(String string) {
            this.setToProbe(string);
        }

        /**
         * These getters read the parent at call time, so a change made to the parent after
         * splitting shows through in every subtask; they require a non-null parent.
         */
        public SourceType getSourceType() {
            return parent.sourceType;
        }

        public Integer getTaskId() {
            return parent.taskId;
        }

        public Integer getPriority() {
            return parent.priority;
        }

        public Long getWithinSeconds() {
            return parent.withinSeconds;
        }

        public Map<String, Object> getParams() {
            return parent.params;
        }

        public String getTarget() {
            return parent.target;
        }

        public ProbeTask getParent() {
            return parent;
        }

        public void setParent(ProbeTask parent) {
            this.parent = parent;
        }

        public ProbeType getProbeType() {
            return parent.probeType;
        }

        public String toString() {
            return this.toJSON().toJSONString();
        }

        /**
         * Two subtasks are equal when their target strings and parents are equal. Duplicate
         * entries in the parent's list therefore give equal subtasks, and subtasks from separate
         * getSubTasks calls on the same task compare equal. toProbe and parent must be non-null
         * here or the call throws.
         */
        public boolean equals(Object t) {
            if (t == null || !(t instanceof ProbeSubTask)) return false;
            ProbeSubTask pst = (ProbeSubTask) t;
            if (!toProbe.equals(pst.toProbe) || !parent.equals(pst.parent)) return false;
            return true;
        }

        /**
         * Sums the hashes of the same two fields that equals compares, so equal subtasks hash
         * alike.
         */
        public int hashCode() {
            return toProbe.hashCode() + parent.hashCode();
        }


        /**
         * Adds the parent's full JSON under the key "parent", so a printed subtask carries the
         * task's settings with it.
         */
        public JSONObject toJSON() {
            JSONObject json = super.toJSON();
            JSONObject jsonParent = parent.toJSON();
            json.put("parent", jsonParent);
            return json;
        }

        public ProbeType getType() {
            return getProbeType();
        }

        /**
         * Fixed answers: zero for the per-hour limit, the per-minute limit and bandwidth, null for
         * the event type, and false for isolation and for pausing other modules.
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

    /**
     * Set from the clock at construction; like the subtask id, it is left out of equals and
     * hashCode.
     */
    private long id = System.nanoTime();
    public Integer taskId;
    public Integer priority = 0;
    public List<String> toProbe = new ArrayList<String>();
    public ProbeType probeType = null;
    public Map<String, Object> params = new HashMap<String, Object>();
    /**
     * These defaults hold unless a longer constructor overrides them; with the shorter forms
     * withinSeconds stays -1 and target stays null.
     */
    public Long withinSeconds = -1L;
    public TaskType taskType = TaskType.BULK;
    public SourceType sourceType = SourceType.AME;
    public String target = null;

    public ProbeTask(Integer tid, List<String> toProbe, ProbeType probeType) {
        this.taskId = tid;
        // Copied into a new ArrayList so later changes to the caller's list do not alter this
        // task; a null list throws here.
        this.toProbe = new ArrayList<String>(toProbe);
        this.probeType = probeType;
    }


    public ProbeTask(Integer tid, Integer prior, Long withinSeconds, List<String> toProbe, ProbeType probeType) {
        this(tid, toProbe, probeType);
        this.priority = prior;
        this.withinSeconds = withinSeconds;
    }

    public ProbeTask(Integer tid, Integer prior, Long withinSeconds, List<String> toProbe, ProbeType probeType, TaskType taskType, SourceType sourceType) {
        this(tid, prior, withinSeconds, toProbe, probeType);
        this.taskType = taskType;
        this.sourceType = sourceType;
    }

    public ProbeTask(Integer tid, Integer prior, Long withinSeconds, List<String> toProbe, ProbeType probeType, TaskType taskType, SourceType sourceType, Map<String, Object> params) {
        this(tid, prior, withinSeconds, toProbe, probeType, taskType, sourceType);
        // Stored as given, not copied, so the caller's map stays shared with this task and with
        // every subtask's getParams.
        this.params = params;
    }

    public ProbeTask(Integer tid, Integer prior, Long withinSeconds, List<String> toProbe, ProbeType probeType, TaskType taskType, SourceType sourceType, Map<String, Object> params, String target) {
        this(tid, prior, withinSeconds, toProbe, probeType, taskType, sourceType, params);
        this.target = target;
    }

    @Deprecated
    public ProbeTask(Integer tid, Integer prior, Long startTime, Long endTime, List<String> toProbe, ProbeType probeType) {
        // Chains to the three-argument form and sets only priority, so withinSeconds keeps its
        // default of -1.
        this(tid, toProbe, probeType);
        this.priority = prior;
    }

    @Deprecated
    public ProbeTask(Integer tid, Integer prior, Long startTime, Long endTime, List<String> toProbe, ProbeType probeType, TaskType taskType, SourceType sourceType) {
        this(tid, prior, startTime, endTime, toProbe, probeType);
        this.taskType = taskType;
        this.sourceType = sourceType;
    }

    @Deprecated
    public ProbeTask(Integer tid, Integer prior, Long startTime, Long endTime, List<String> toProbe, ProbeType probeType, TaskType taskType, SourceType sourceType, Map<String, Object> params) {
        this(tid, prior, startTime, endTime, toProbe, probeType, taskType, sourceType);
        this.params = params;
    }

    @Deprecated
    public List<String> getIpsToProbe() {
        return this.toProbe;
    }

    public List<String> getToProbe() {
        return this.toProbe;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(int p) {
        priority = p;
    }

    public void setSourceType(SourceType st) {
        sourceType = st;
    }

    public SourceType getSourceType() {
        return sourceType;
    }


    /**
     * Widens the int argument to a Long.
     */
    public void setWithinSeconds(int p) {
        withinSeconds = Long.valueOf(p);
    }

    public ProbeType getProbeType() {
        return probeType;
    }

    public String toString() {
        return this.toJSON().toJSONString();
    }


    /**
     * Counts list entries, duplicates included, which matches the number of subtasks getSubTasks
     * makes; a null list reports 0.
     */
    public Integer size() {
        if (toProbe != null) {
            return toProbe.size();
        } else {
            return 0;
        }
    }

    /**
     * Compares every setting, including list order and the params map contents. target is compared
     * null-safely, but the other fields must be non-null or the call throws. The id is ignored.
     */
    public boolean equals(Object t) {
        if (t != null && t instanceof ProbeTask) {
            ProbeTask pt = (ProbeTask) t;
            if (!taskId.equals(pt.taskId) ||
                    !priority.equals(pt.priority) ||
                    !probeType.equals(pt.probeType) ||
                    !withinSeconds.equals(pt.withinSeconds) ||
                    !taskType.equals(pt.taskType) ||
                    !sourceType.equals(pt.sourceType) ||
                    !toProbe.equals(pt.toProbe) ||
                    !params.equals(pt.params) ||
                    !(target == null && pt.target == null || target != null && pt.target != null && target.equals(pt.target)))
                return false;
            return true;
        }
        return false;
    }

    /**
     * Sums the hashes of the same fields equals compares, so equal tasks hash alike; a null target
     * adds 0.
     */
    public int hashCode() {
        return taskId.hashCode() +
                priority.hashCode() +
                probeType.hashCode() +
                withinSeconds.hashCode() +
                taskType.hashCode() +
                sourceType.hashCode() +
                toProbe.hashCode() +
                params.hashCode() +
                (target != null ? target.hashCode() : 0);
    }


    public void setTarget(String target) {
        this.target = target;
    }

    public String getTarget() {
        return this.target;
    }


    /**
     * Builds a new LinkedList on each call, with one subtask per list entry in list order; an
     * empty list gives an empty collection. Example: targets [a, b, a] give three subtasks, and
     * the first and third are equal.
     */
    public Collection<ProbeSubTask> getSubTasks() {
        List<ProbeSubTask> psts = new LinkedList<ProbeSubTask>();
        for (String ip : toProbe) {
            ProbeSubTask pst = new ProbeSubTask(ip, this);
            // Stamps the creation time in epoch milliseconds under subTaskCreationTime, which
            // becomes the first entry in each subtask's timestamp map.
            pst.recordExecutionPathTimestamp("subTaskCreationTime", System.currentTimeMillis());
            pst.setParent(this);
            psts.add(pst);
        }
        return psts;
    }

    /**
     * Delegates to getSubTasks, so it also returns new subtask objects every time.
     */
    public Collection<ProbeSubTask> getSubTaskList() {
        return getSubTasks();
    }

    /**
     * Returns the probe type as the task's event type, the same value each subtask's getType
     * gives.
     */
    public EventType getType() {
        return this.getProbeType();
    }

    public long getId() {
        return this.id;
    }
}

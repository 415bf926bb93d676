package edu.melvatix.cs.aqualab.cattle;

import org.json.simple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.logging.Format;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.io.Serializable;
import java.util.UUID;

/**
  * Generic Report -- the guts + enough information to handle the call.
  *
  * A Report instance should contain as much as possible about the data it
  * contains to be as transparent as possible about what it is.
  *
  * Instances thereof are serialized to disk so as to be backed up.
  * This is why Report implements {@link Serializable}.  DO NOT CHANGE the
  * serialVersionUID, unless you change the serialization interfaces.
  *
  * @hide
  */
public class Report implements Serializable {
    /**
     * Reports already on disk were written with this value; if it changes, readReports fails to
     * read them and deletes their files.
     */
    private static final long serialVersionUID = 1L;

    // Where should this instance be reported?
    protected String mHost = null;
    /**
     * -1 marks the port as unset.
     */
    protected int mPort = -1;
    protected String mProject = null;

    // And with which dataset?
    protected String mDataset;

    // What data am I running with?
    protected JSONObject mBeef = new JSONObject();

    /**
     * Report instance identifier.  This shall remain constant over the
     * lifetime of the Report.
     */
    protected UUID mUUID = UUID.randomUUID();

    // As of when was this Report conceived?
    protected long createdAt = System.currentTimeMillis();

    // Has this report ever been async sent?
    protected boolean mPreviouslyAsyncSent = false;

    // When was the last time we tried to push this report, and how many
    // attempts have we made total?
    protected long last_attempt = 0;
    /**
     * Both counters are serialized with the report, so they survive a restart through the copy on
     * disk.
     */
    protected int attempts = 0;

    /**
      * Create a report for the given dataset.
      *
      * @param dataset - The dataset this report will be posted to.
      */
    public Report(String dataset) {
        mDataset = dataset;
        // This constructor leaves mProject null, and toString prints it as "null".
        Logging.debug("Initialized: %s", this.toString());
    }

    /**
     * Create a report for the given project and dataset.
     *
     * @param project - What project should receive {@param dataset}?
     * @param dataset - What dataset should receive this Report?
     */
    public Report(String project, String dataset) {
        mProject = project;
        mDataset = dataset;
        // A UUID string always has 36 characters, so the substring cannot go out of range.
        Logging.debug(
            "Report(): %s... pointed at %s/%s",
            mUUID.toString().substring(0, 6), project, dataset);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) return false;
        if (!(other instanceof Report)) return false;

        Report otherReport = (Report)other;
        // Identity is the UUID alone, so a copy read back from disk equals the live instance and
        // can be used to delete its file.
        return mUUID.equals(otherReport.mUUID);
    }

    @Override
    public int hashCode() {
        // Hashing on the UUID alone keeps hashCode consistent with equals for HashSet use.
        return mUUID.hashCode();
    }

    @Override
    public String toString() {
        long age = System.currentTimeMillis() - createdAt;
        StringBuilder sb = new StringBuilder();
        sb.append("<Report ");
        sb.append(mUUID.toString().substring(0, 5));
        sb.append("... (");
        sb.append(Format.approximateFamiliarInterval(age));
        sb.append(" old, attempted ");
        sb.append(String.valueOf(attempts));
        sb.append(" times) facing ");
        sb.append(mHost);
        sb.append(":");
        sb.append(String.valueOf(mPort));
        sb.append("/");
        sb.append(mProject);
        sb.append("/");
        sb.append(mDataset);
        sb.append(">");
        return sb.toString();
    }

    public JSONObject getJSONObject() {
        return mBeef;
    }

    public void setJSONObject(JSONObject freshmeat) {
        mBeef = freshmeat;
    }

    public String getBody() {
        return mBeef.toJSONString();
    }
}

package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.exception.CattleInitException;
import edu.melvatix.cs.aqualab.cattle.exception.CattleStateException;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
  * Perform filesystem i/o: reading reports or writing reports or some such.
 */
public class Filesystem {
    // The prefix used on filenames containing reports.
    private static final String REPORT_PREFIX = "report-";
    // What filename is used to store our UUID on disk?
    private static final String UUID_FILENAME = "uuid";
    // What filename is used for the lock file in the root directory?
    private static final String LOCK_FILENAME = "lock";

    // Use this to lock the root directory against other processes.
    private static FileLock sExternalDiskLock = null;
    private static FileOutputStream sExternalDiskLockStream = null;
    private static FileChannel sExternalDiskLockChannel = null;
    // And there (may) be multiple threads, so lock those up as well.
    private static Object sInternalDiskLock = new Object();

    // What directory are we storing reports in?
    private static File sRootDir = null;
    // As a very crude guard against running out of disk space, we'll
    // stash away ten megabytes of space for pending reports.
    private static long sAllowableReportBytes = (long)(1024 * 1024 * 10);  // 10 MB.

    /**
      * Transform a report into a well-known filename through which it may be
      * referenced on disk.
      *
      * @param report - The report to name.
      * @return       - The report id, as a filename.
      */
    static String mkFilename(Report report) {
        // The name holds the full 36-character UUID, so the name alone identifies the report;
        // readReports asserts this match after reading a file back.
        return REPORT_PREFIX + report.mUUID.toString();
    }

    /**
      * Is the root directory set, a directory, and readable and writable?
      */
    public static boolean isRootUsable() {
        // The null test must come first; the && short-circuit keeps the File checks from running
        // on a null root.
        return ((sRootDir != null) && // Is sRootDir not null and
                 (sRootDir.isDirectory() && // a Directory and
                 // We can read/write it?
                 (sRootDir.canRead() && (sRootDir.canWrite()))));
    }

    /**
      * Set the root report directory and try to lock it up.
     */
    public static void setRoot(String dir) {
        // Get the disk set up.
        sRootDir = new File(dir);
        // The mkdirs result is ignored; if creation failed, isRootUsable below catches it.
        sRootDir.mkdirs();

        // Usability is checked before locking because the lock file is created inside this
        // directory.
        if (!isRootUsable()) {
            throw new CattleInitException(
                "Insufficient permissions on " + dir);
        }
        if (!lockRoot()) {
            throw new CattleInitException(
                "Couldn't lock " + dir);
        }
    }

    /**
      * Attempt to lock the root database.
      *
      * @return Did we actually get the lock?
      */
    protected static boolean lockRoot() {

        // Check to see if we already have a lock.
        if (sExternalDiskLock != null) {
            // Locking an already-locked region again from this JVM would throw rather than return,
            // so a live lock is reused as is.
            if (sExternalDiskLock.isValid()) {
                Logging.debug("We already have a lock for %s",
                              sRootDir);
                return true;
            }
        }

        // Make a handle to the lock file.
        File lockFile = new File(sRootDir, LOCK_FILENAME);
        // The lock file is only a marker, so it is removed when the JVM exits.
        lockFile.deleteOnExit();

        try {
            // Prepare the lock file, to check for ownership.
            sExternalDiskLockStream = new FileOutputStream(lockFile);
            sExternalDiskLockChannel = sExternalDiskLockStream.getChannel();
            // tryLock returns null, without waiting, when another process holds the lock.
            sExternalDiskLock = sExternalDiskLockChannel.tryLock();
            // Did we get the lock?
            if (sExternalDiskLock == null) {
                // The stream and channel just opened are closed here so a failed attempt leaves
                // nothing open.
                unlockRoot();
                return false;
            }

            // Make sure we unlock it when the program ends.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                // One hook is added per successful lock; unlockRoot tolerates repeated calls
                // because it nulls each field it closes.
                public void run() { unlockRoot(); }
            });
        } catch (IOException ioe) {
            ioe.printStackTrace();
            unlockRoot();
            Logging.error(
                "IOException: %s. Unsupported platform? Tread carefully.");
        }

        // This is also reached after an IOException, so true does not always mean a lock is held.
        return true;
    }

    /**
     * Unlock the Cattle root database.
     *
     * Errors while releasing are ignored.
     */
    protected static void unlockRoot() {
        // The lock is released before its channel is closed.
        if (sExternalDiskLock != null) {
            try { sExternalDiskLock.release(); }
            catch (IOException ioe) { }
            sExternalDiskLock = null;
        }
        if (sExternalDiskLockChannel != null) {
            try { sExternalDiskLockChannel.close(); }
            catch (IOException ioe) { }
            sExternalDiskLockChannel = null;
        }
        if (sExternalDiskLockStream != null) {
            try { sExternalDiskLockStream.close(); }
            catch (IOException ioe) { }
        }
    }

    /**
     * Return a set of reports which are stored on disk.
     *
     * @return A set of reports freshly read from disk.
     */
    public static Set<Report> readReports() {
        synchronized (sInternalDiskLock) {
            assert isRootUsable();

            // Bytes are summed over every report file found, including ones deleted below as
            // unreadable.
            long totalReportBytes = 0L;

            // Snatch up all files in {@link sRootDir}, and throw away the ones
            // which aren't reports.
            File[] all_files = sRootDir.listFiles();
            Set<File> report_files = new HashSet<File>();
            for (File file : all_files) {
                if (file.getName().startsWith(REPORT_PREFIX)) {
                    report_files.add(file);
                }
            }

            // Unserialize them.
            // Unreadable reports are logged and their files deleted.
            Report report = null;
            ObjectInputStream ois = null;
            Set<Report> reports = new HashSet<Report>();
            // Reports compare by UUID, so the returned set never holds two reports with the same
            // id.
            for (File file : report_files) {
                // Only check the disk once.  Delay isn't good.
                totalReportBytes += file.length();

                report = null;
                ois = null;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    ois = new ObjectInputStream(fis);
                    // A file written with a different serialVersionUID fails here with an
                    // IOException, so it is dropped and deleted.
                    report = (Report)ois.readObject();
                } catch (ClassNotFoundException cnfe) {
                    // Something is really, really wrong.
                    String msg = "readReports(): caught " +
                                  "ClassNotFoundException: Something is really, " +
                                  "really wrong.";
                    Logging.error(msg);
                    // A missing class stops the whole read instead of deleting the file, since
                    // every report file would fail the same way.
                    throw new CattleStateException(msg);
                } catch (FileNotFoundException fnfe) {
                    // Report was removed from disk since we searched for it?
                    Logging.warn(
                        "readReports(): Report disappeared?! %s",
                        file.getName());
                } catch (IOException ioe) {
                    Logging.warn(
                        "readReports(): IOException while reading %s: %s",
                        file.getName(), ioe.getMessage());
                } catch (ClassCastException cce) {
                    Logging.warn(
                        "readReports(): Unable to cast report %s to a report. "
                        + "Discarding.", file.getName());
                } finally {
                    if (ois == null && fis != null) {
                        try { fis.close(); } catch (IOException ioe) { }
                    }
                    if (ois != null) {
                        try {
                            ois.close();
                        } catch (IOException ioe) { }
                    }
                }

                // Skip null reports, but delete those files.
                if (report != null) {
                    assert file.getName().equals(Filesystem.mkFilename(report));
                    reports.add(report);
                } else {
                    // A report file that cannot be read or cast is removed so it is not retried on
                    // every read.
                    file.delete();
                }
            }

            // Wash up.
            Logging.debug("readReports(): disk usage: %,d B", totalReportBytes);

            // If our disk usage seems too large, delete 10% of our reports.
            if (totalReportBytes > sAllowableReportBytes) {
                Logging.warn("readReports(): Maximum disk usage exceeded; cleaning.");
                // cleanReports takes the same lock again; Java monitors are reentrant, so this
                // does not deadlock.
                cleanReports(reports);
            }

            return reports;
        }
    }

    /**
     * Save a report to disk.
     */
    public static void writeReport(Report report) {
        assert isRootUsable();
        synchronized(sInternalDiskLock) {
            String report_filename = Filesystem.mkFilename(report);
            File report_file = new File(sRootDir, report_filename);

            ObjectOutputStream oos = null;
            try {
                // Prepare
                oos = new ObjectOutputStream(new FileOutputStream(report_file));
                // Write
                oos.writeObject(report);
            } catch (IOException ioe) {
                Logging.warn(
                    "writeReport(): Couldn't write report %s to disk. "
                    + "Discarding.", report_filename);
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException ioe) { }
                }
            }

        } // synchronized (sInternalDiskLock)
    }

    /**
      * Remove the report from disk, if it's there to begin with.  Warn and continue if not.
      *
      * @param report - The report to delete from disk.
      */
    public static void deleteReport(Report report) {
        assert isRootUsable();
        synchronized(sInternalDiskLock) {
            String report_filename = Filesystem.mkFilename(report);
            File report_file = new File(sRootDir, report_filename);

            // A missing file is only logged, so deleting the same report twice is harmless.
            if (!report_file.exists()) {
                Logging.warn(
                    "deleteReport(): Tried to delete nonexistent %s.",
                    report_filename);
                return;
            }

            report_file.delete();
        } // synchronized (sInternalDiskLock)
    }

    /**
     * Remove every report from disk.
     */
    public static void deleteAllReports() {
        assert isRootUsable();
        synchronized(sInternalDiskLock) {
            // readReports may delete files for space before this loop runs; deleteReport then only
            // warns for those.
            Set<Report> reports = readReports();
            for (Report report : reports) {
                deleteReport(report);
            }
        } // synchronized (sInternalDiskLock)
    }

    /**
     * We've written too much data to disk.
     * 
     * Delete 10% of it to free space, oldest reports first.
     *
     * @param reportSet The set of reports to clean.
     */
    private static void cleanReports(Set<Report> reportSet) {
        List<Report> reports = new ArrayList<Report>(reportSet.size());
        reports.addAll(reportSet);

        // Sort by creation time, oldest first.
        Collections.sort(reports, new Comparator<Report>() {
            // Reports are ordered by createdAt ascending, so the oldest come first in the list.
            public int compare(Report one, Report another) {
                Long oneCreatedAt = one.createdAt;
                Long anotherCreatedAt = another.createdAt;
                return oneCreatedAt.compareTo(anotherCreatedAt);
            }
        });

        // Rounding up deletes at least one report from any non-empty set; 25 reports give
        // ceil(2.5) = 3, and an empty set gives 0.
        int numToDelete = (int)Math.ceil(reports.size() / 10.0);

        for (int i = 0; i < numToDelete; i++) {
            Report report = reports.get(i);
            Logging.warn("cleanReports(): Deleting for space: %s", report);
            deleteReport(report);
        }
    }

    /**
     * Rebuild a {@link UUID} stored on disk, if there is one.
     *
     * @return A UUID, if one has been recorded.
     */
    public static UUID readClientUUID() {
        assert isRootUsable();
        synchronized (sInternalDiskLock) {
            File UUIDFile = new File(sRootDir, UUID_FILENAME);
            UUID clientUUID = null;

            ObjectInputStream ois = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(UUIDFile);
                ois = new ObjectInputStream(fis);
                // Returns null when no file exists or it cannot be read; the caller must handle
                // that.
                clientUUID = (UUID)ois.readObject();
            } catch (FileNotFoundException fnfe) {
                Logging.debug("readClientUUID(): No saved UUID found.");
            } catch (IOException ioe) {
                Logging.warn("readClientUUID(): IOError: "
                             + ioe.getMessage());
            } catch (ClassNotFoundException cnfe) {
                // Something is really, really wrong.
                String msg = "readClientUUID(): " +
                              "ClassNotFoundException: Something is really, " +
                              "really wrong.";
                Logging.error(msg);
            } catch (ClassCastException cce) {
                Logging.warn(
                    "readClientUUID(): Unable to cast UUID file to a UUID. "
                     + "Discarding.");
                // Only a wrong-typed file is deleted; after an I/O error the file is kept for a
                // later try.
                UUIDFile.delete();
            } finally {
                if (ois == null && fis != null) {
                    try { fis.close(); } catch (IOException ioe) { }
                }
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException ioe) { }
                }
            }

            return clientUUID;
        } // synchronized (sInternalDiskLock)
    }

    /**
     * Write a {@link UUID} to disk.
     * @param clientUUID The UUID to write to disk.
     */
    public static void writeClientUUID(UUID clientUUID) {
        assert isRootUsable();
        synchronized (sInternalDiskLock) {
            File UUIDFile = new File(sRootDir, UUID_FILENAME);

            ObjectOutputStream oos = null;
            try {
                // Prepare
                oos = new ObjectOutputStream(new FileOutputStream(UUIDFile));
                // Write
                oos.writeObject(clientUUID);
            } catch (IOException ioe) {
                Logging.error("writeClientUUID(): Couldn't write UUID to disk.");
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException ioe) { }
                }
            }

        } // synchronized (sInternalDiskLock)
    }

    /**
     * Set the maximum number of bytes persistently backed reports may occupy on disk.
     *
     * Note that each call to readReports() which stumbles across too much data
     * on disk will clean about 10% of the reports.
     *
     * @param bytes Maximum disk usage, in bytes.
     */
    protected static void setDiskUsageLimit(long bytes) {
        // With 0, any report file on disk triggers a cleaning pass on every readReports call.
        sAllowableReportBytes = bytes;
        Logging.debug("setDiskUsageLimit: %,d B", bytes);
    }
}

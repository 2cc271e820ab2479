/*
 * Writes a plain-text log into a gtlocal folder under the app's external files directory, or under
 * internal storage when that is unavailable. Construction runs setup once, renaming any existing
 * log with a timestamp suffix and creating a fresh file. appendLog then writes one timestamped
 * line per call while the level is positive and logEnabled holds. Because nothing sets logEnabled
 * back to true, one I/O failure silences the instance for good.
 */
package it.evrovik.android.selrolix;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SelroLixLocalLog {
    String CTAG = "RNLLOG";
    /**
     * Only compared against zero: any positive value turns logging on, and zero or less turns it
     * off.
     */
    int localLogLevel = 0;
    Boolean logEnabled = true;

    String fileNamePrefix = "rngipstech";
    String filePathFolder = null;
    String filePathName = null;
    String lastBackupFilePath = null;

    public SelroLixLocalLog(Context context, int level) {
        localLogLevel = level;
        initFirst(context);
    }

    private void initFirst(Context context) {
        // Setup runs only while filePathFolder is still null, so repeated enable calls do not
        // rotate the file again.
        if (context != null && filePathFolder == null) {
            //setup file
            setupLogFile(context);
        }
    }

    public boolean isEnabled() {
        return localLogLevel > 0 && logEnabled;
    }

    public void enable(Context context, int level) {
        initFirst(context);
        if (!logEnabled || level <= 0) return;
        if (localLogLevel != level) {
            localLogLevel = level;
        }
        appendLog("local log enabled lvl:" + localLogLevel);
    }

    public void disable() {
        if (!logEnabled || localLogLevel <= 0) return;
        // Written before zeroing the level because appendLog drops everything once the level is
        // zero.
        appendLog("local log disabled");
        localLogLevel = 0;
    }

    private String dateString(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        fmt.setTimeZone(TimeZone.getTimeZone("CET"));
        return fmt.format(date);
    }

    private void backupPreviousFile(File f) {
        Date now = new Date();
        String strDate = dateString(now);
        // The backup is named rngipstech_end_<stamp>.log in the same folder; lastBackupFilePath is
        // updated only when the rename succeeds.
        String path = filePathFolder + "/" + fileNamePrefix + "_end_" + strDate + ".log";
        File backupFile = new File(path);
        try {
            boolean result = f.renameTo(backupFile);
            if (!result) {
                Log.w(CTAG, "setup file not renamed!");
                return;
            }
            lastBackupFilePath = path;
            Log.i(CTAG, "previous renamed to:" + path);
        } catch (Exception e) {
            Log.w(CTAG, "setup cannot move file! " + e.getMessage());
        }
    }

    private void setupLogFile(Context context) {
        File fileFolder = context.getExternalFilesDir(null);
        if (fileFolder == null) fileFolder = context.getFilesDir();
        if (fileFolder == null) {
            logEnabled = false;
            return;
        }
        filePathFolder = fileFolder.getAbsolutePath() + "/gtlocal";
        File folder = new File(filePathFolder);
        if (!folder.exists()) {
            // The mkdir result is not checked; a missing folder shows up later as the
            // createNewFile failure that disables logging.
            folder.mkdir();
        }
        filePathName = filePathFolder + "/" + fileNamePrefix + ".log";
        final File f = new File(filePathName);
        if (f.exists()) {
            backupPreviousFile(f);
        }
        // Re-tested after the backup attempt: if the rename failed, the old file is still present
        // and new lines are appended to it.
        if (!f.exists()) {
            try {
                f.createNewFile();

            } catch (IOException e) {
                Log.w(CTAG, "setup cannot create file! " + e.getMessage());
                logEnabled = false;
            }
        } else {
            Log.w(CTAG, "setup previous not renamed!");
        }
    }

    private File prepareLogFile() {
        if (filePathName == null) return null;
        File f = new File(filePathName);
        // Recreates the file if it was deleted after setup; the File is returned even if creation
        // fails, so the writer raises the error.
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                Log.w(CTAG, "cannot create file! " + e.getMessage());
                logEnabled = false;
            }
        }
        return f;
    }


    public void appendLog(String text) {
        if (localLogLevel <= 0 || !logEnabled) return;
        File f = prepareLogFile();
        if (f == null) return;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date now = new Date();
            String strDate = sdf.format(now);
            System.out.println();
            // Opened in append mode and closed on each call, so no file handle is held between
            // calls.
            try (BufferedWriter buf = new BufferedWriter(new FileWriter(f, true))) {
                buf.append(strDate);
                buf.append(" | ");
                buf.append(text);
                buf.newLine();
            }
        } catch (IOException e) {
            Log.d(CTAG, "cannot log! " + e.getMessage());
            logEnabled = false;
        }
    }

}

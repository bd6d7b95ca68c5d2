/*
 * Uploads audit data that other code leaves as text files under an external-storage directory, one
 * subdirectory per audit, and removes each subdirectory once its uploads are done. When the job
 * starts, rProcessAudits runs on a new thread and scans each audit folder. For each pending file
 * it queues one Runnable on a single-thread executor, plus a folder clean-up task. App.alRequests
 * holds a key for every queued item, so a file already pending is not queued twice. Each task
 * posts the file's JSON through API.POST, then releases its key. Most tasks delete their file on
 * an OK status, which lets the next scan queue whatever remains. After each scan, a last queued
 * task either ends the job when no audit folders are left or waits 30 seconds and starts a new
 * scan.
 */
package com.dradaza.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs as a JobService. onStartJob returns true, so the job stays active until jobFinished is
 * called, either from the stop check queued after a scan or from RemoveFolder.
 */
public class SyncService extends JobService {
    /**
     * Kept from onStartJob so that tasks running later on other threads can pass it to
     * jobFinished.
     */
    private JobParameters objParameters;
    private SharedPreferences spSettings;
    /**
     * Shared by UpdateProgress and RemoveFolder to write and clear the per-audit "<code>_Progress"
     * timestamp; both run on the executor thread.
     */
    private SharedPreferences.Editor spEditor;
    /**
     * Single-thread executor: tasks run one at a time in the order submitted. This is what lets
     * the scan place SaveComments after the uploads it depends on, and RemoveFolder after
     * everything else for that folder.
     */
    private ExecutorService esMainThread;
    /**
     * Root that is scanned; each directory below it is treated as one audit whose name is the
     * audit code.
     */
    private final String sAppDir = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda";

    /**
     * One scan pass. It only queues work and never uploads; the network calls happen on
     * esMainThread. It runs on a fresh Thread both at job start and after each 30-second wait.
     */
    final Runnable rProcessAudits = new Runnable() {
        public void run() {
            File fAppDir = new File(sAppDir);
            // If the root is missing or lacks read or write access, nothing is queued, including
            // the stop-or-rescan check at the end of this block.
            if (fAppDir.exists() && fAppDir.canRead() && fAppDir.canWrite() && fAppDir.isDirectory()) {
                String[] sAudits = fAppDir.list();
                for (int i = 0; i < sAudits.length; i++) {
                    String sAuditCode = sAudits[i];
                    if (sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
                        String sAuditDir = sAppDir + File.separator + sAuditCode;
                        File fAuditDir = new File(sAuditDir);
                        // Plain files in the root and unreadable folders are skipped.
                        if (fAuditDir.exists() && fAuditDir.canRead() && fAuditDir.isDirectory()) {
                            Log.e("Quonda", "Audit :: " + sAuditCode);

                            // Progress File
                            File fProgress = new File(sAuditDir, "progress.txt");
                            if (fProgress.exists() && fProgress.canRead()) {
                                // Modification time of the last progress.txt the server accepted.
                                // It is 0 when this audit has never reported progress, so any
                                // existing file is sent.
                                long lLastProgress = spSettings.getLong(sAuditCode + "_Progress", 0);
                                if (fProgress.lastModified() > lLastProgress) {
                                    // The key includes the modification time, so the same file
                                    // saved at two different times gives two different keys.
                                    String sRequestId = Common.md5(sAuditCode + "progress.txt" + fProgress.lastModified());
                                    // This contains-then-add pair is the de-duplication used
                                    // throughout. A key stays in App.alRequests from here until
                                    // its task removes it, so repeated scans do not queue the same
                                    // file again while it is pending.
                                    if (!App.alRequests.contains(sRequestId)) {
                                        App.alRequests.add(sRequestId);
                                        esMainThread.submit(new UpdateProgress(sAuditCode, sAuditDir));
                                    }
                                }
                            }

                            // Defects
                            try {
                                // Names are matched case-insensitively, so "Defect-7.TXT" is
                                // accepted.
                                FilenameFilter fileFilter = new FilenameFilter() {
                                    @Override
                                    public boolean accept(File fDir, String sName) {
                                        return sName.toLowerCase().startsWith("defect-") && sName.toLowerCase().endsWith(".txt");
                                    }
                                };
                                // list returns null when the folder cannot be listed. The
                                // exception that follows is swallowed by the catch below, which
                                // skips only the defect uploads.
                                String[] sDefects = fAuditDir.list(fileFilter);
                                for (int j = 0; j < sDefects.length; j++) {
                                    // Defect keys use the audit code and file name with no
                                    // timestamp. The file itself is deleted once the server
                                    // accepts it.
                                    String sRequestId = Common.md5(sAuditCode + sDefects[j]);
                                    if (!App.alRequests.contains(sRequestId)) {
                                        App.alRequests.add(sRequestId);
                                        esMainThread.submit(new SaveAuditFile(sAuditCode, sAuditDir, sDefects[j], "quonda/save-defect.php"));
                                    }
                                }
                            } catch (Exception e) {
                            }

                            // Files
                            FilenameFilter fileFilter = new FilenameFilter() {
                                @Override
                                public boolean accept(File fDir, String sName) {
                                    return sName.toLowerCase().startsWith("file-") && sName.toLowerCase().endsWith(".txt");
                                }
                            };
                            // Audit files are queued on every pass, whether or not the audit is
                            // completed.
                            String[] sFiles = fAuditDir.list(fileFilter);
                            for (int j = 0; j < sFiles.length; j++) {
                                String sRequestId = Common.md5(sAuditCode + sFiles[j]);
                                if (!App.alRequests.contains(sRequestId)) {
                                    App.alRequests.add(sRequestId);
                                    esMainThread.submit(new SaveAuditFile(sAuditCode, sAuditDir, sFiles[j], "quonda/save-audit-file.php"));
                                }
                            }

                            // Samples
                            File fCompleted = new File(sAuditDir, "completed.txt");
                            // Everything in this block waits until completed.txt exists. Samples,
                            // specs, meeting, measurement, summary, quantity and comment files are
                            // held back while the audit is still open.
                            if (fCompleted.exists()) {
                                try {
                                    FilenameFilter sampleFilter = new FilenameFilter() {
                                        @Override
                                        public boolean accept(File fDir, String sName) {
                                            return sName.toLowerCase().startsWith("sample-") && sName.toLowerCase().endsWith(".txt");
                                        }
                                    };
                                    File[] fSamples = fAuditDir.listFiles(sampleFilter);

                                    // Sorts oldest first by modification time, so samples are
                                    // uploaded in the order they were written. Example: files
                                    // modified at 200 and 100 become [100, 200].
                                    Arrays.sort(fSamples, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                                                return 1;
                                            } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                                                return -1;
                                            } else {
                                                return 0;
                                            }
                                        }
                                    });

                                    for (int j = 0; j < fSamples.length; j++) {
                                        // This block is entered only after completed.txt was
                                        // found, so the second test is normally true and every
                                        // sample is queued. The first test alone would hold back
                                        // only the newest sample, the one at index length-1.
                                        if (j < (fSamples.length-1) || fCompleted.exists()) {
                                            String sRequestId = Common.md5(sAuditCode + fSamples[j].getName());
                                            if (!App.alRequests.contains(sRequestId)) {
                                                App.alRequests.add(sRequestId);
                                                esMainThread.submit(new SaveSampleInspection(sAuditCode, sAuditDir, fSamples[j].getName()));
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // Measurement Specs
                                try {
                                    FilenameFilter specsFilter = new FilenameFilter() {
                                        @Override
                                        public boolean accept(File fDir, String sName) {
                                            return sName.toLowerCase().startsWith("size-specs-") && sName.toLowerCase().endsWith(".txt");
                                        }
                                    };
                                    // Size specs are queued only for completed audits, unlike
                                    // audit files.
                                    String[] sSampleSpecs = fAuditDir.list(specsFilter);
                                    for (int j = 0; j < sSampleSpecs.length; j++) {
                                        String sRequestId = Common.md5(sAuditCode + sSampleSpecs[j]);
                                        if (!App.alRequests.contains(sRequestId)) {
                                            App.alRequests.add(sRequestId);
                                            esMainThread.submit(new SaveAuditFile(sAuditCode, sAuditDir, sSampleSpecs[j], "quonda/save-sample-specs.php"));
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // Comments
                                File fComments = new File(sAuditDir, "comments.txt");
                                File fMeasurements = new File(sAuditDir, "measurements.txt");
                                File fSummary = new File(sAuditDir, "summary.txt");
                                File fQuantity = new File(sAuditDir, "quantity.txt");
                                File fPPMeeting = new File(sAuditDir, "pp-meeting.txt");

                                // Queued in this order: meeting, measurements, summary, quantity,
                                // then comments. Because the executor is sequential, SaveComments
                                // runs after these uploads from the same pass have finished.
                                if (fPPMeeting.exists() && fPPMeeting.canRead()) {
                                    String sRequestId = Common.md5(sAuditCode + "pp-meeting.txt");
                                    if (!App.alRequests.contains(sRequestId)) {
                                        App.alRequests.add(sRequestId);
                                        esMainThread.submit(new SaveAuditFile(sAuditCode, sAuditDir, "pp-meeting.txt", "quonda/save-pp-meeting.php"));
                                    }
                                }

                                if (fMeasurements.exists() && fMeasurements.canRead()) {
                                    String sRequestId = Common.md5(sAuditCode + "measurements.txt");
                                    if (!App.alRequests.contains(sRequestId)) {
                                        App.alRequests.add(sRequestId);
                                        esMainThread.submit(new SaveAuditFile(sAuditCode, sAuditDir, "measurements.txt", "quonda/save-measurement-result.php"));
                                    }
                                }

                                if (fSummary.exists() && fSummary.canRead()) {
                                    String sRequestId = Common.md5(sAuditCode + "summary.txt");
                                    if (!App.alRequests.contains(sRequestId)) {
                                        App.alRequests.add(sRequestId);
                                        esMainThread.submit(new SaveAuditFile(sAuditCode, sAuditDir, "summary.txt", "quonda/save-audit-summary.php"));
                                    }
                                }

                                if (fQuantity.exists() && fQuantity.canRead()) {
                                    String sRequestId = Common.md5(sAuditCode + "quantity.txt");
                                    if (!App.alRequests.contains(sRequestId)) {
                                        App.alRequests.add(sRequestId);
                                        esMainThread.submit(new SaveAuditFile(sAuditCode, sAuditDir, "quantity.txt", "quonda/save-audit-quantity.php"));
                                    }
                                }

                                // SaveComments checks for the other files again itself, since any
                                // upload above may have failed and left its file behind.
                                if (fComments.exists() && fComments.canRead()) {
                                    String sRequestId = Common.md5(sAuditCode + "comments.txt");
                                    if (!App.alRequests.contains(sRequestId)) {
                                        App.alRequests.add(sRequestId);
                                        esMainThread.submit(new SaveComments(sAuditCode, sAuditDir));
                                    }
                                }
                            }

                            // Folder Clean Up
                            String sRequestId = Common.md5(sAuditCode);
                            if (!App.alRequests.contains(sRequestId)) {
                                App.alRequests.add(sRequestId);
                                esMainThread.submit(new RemoveFolder(sAuditDir));
                            }
                        }
                    }
                }

                // Stop when no audits are left, otherwise wait 30 seconds and check again
                esMainThread.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            File fAppDir = new File(sAppDir);
                            int iAuditCount = 0;
                            if (fAppDir.exists() && fAppDir.isDirectory() && fAppDir.canRead()) {
                                // Counts subdirectories only, so loose files in the root do not
                                // keep the service running.
                                if (fAppDir.list().length > 0) {
                                    String[] fAudits = fAppDir.list();
                                    for (int i = 0; i < fAudits.length; i++) {
                                        File fAudit = new File(sAppDir, fAudits[i]);
                                        if (fAudit.isDirectory()) {
                                            iAuditCount++;
                                        }
                                    }
                                }
                            }

                            // No audit folders are left. Clearing the keys and the running flag
                            // lets the next onStartJob begin a fresh scan, and jobFinished with
                            // false asks for no reschedule.
                            if (fAppDir.exists() && fAppDir.isDirectory() && iAuditCount == 0) {
                                Log.e("Quonda", "Sync Service Stopped");
                                App.alRequests.clear();
                                App.bServiceRunning = false;
                                jobFinished(objParameters, false);
                            } else {
                                // The wait happens on the executor thread, so no queued task runs
                                // during these 30 seconds; the next scan then runs on its own
                                // thread.
                                Thread.sleep(1000 * 30);
                                new Thread(rProcessAudits).start();
                                Log.e("Quonda", "Sync Service Re-Started");
                            }
                        } catch (Exception e) {
                            Log.e("Quonda", "Service ERROR :: " + e.toString());
                        }
                    }
                });
            }
        }
    };

    /**
     * Returns true to tell the scheduler the work continues in the background. The preferences are
     * refreshed on every call, but the executor and scan thread are created only when
     * App.bServiceRunning is false. A repeated start while a scan cycle is active therefore adds
     * no second cycle.
     */
    public boolean onStartJob(JobParameters _objParameters) {
        objParameters = _objParameters;
        Log.e("Quonda", "JOB STARTED - REQUEST");
        spSettings = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        spEditor = spSettings.edit();
        if (!App.bServiceRunning) {
            App.bServiceRunning = true;
            esMainThread = Executors.newSingleThreadExecutor();
            new Thread(rProcessAudits).start();
            Log.e("Quonda", "Sync Service Started");
        }
        return true;
    }

    /**
     * Clears the shared keys and the running flag so a later onStartJob starts over; returning
     * false asks the scheduler not to reschedule this job.
     */
    public boolean onStopJob(JobParameters jobParameters) {
        Log.e("Quonda", "JOB STOPPED - REQUEST");
        App.alRequests.clear();
        App.bServiceRunning = false;
        return false;
    }

    /**
     * Posts a notification for an audit whose comments were accepted; tapping it opens AuditReport
     * with that audit code.
     */
    public void sendNotification(String sAuditCode, String sMsg) {
        String CHANNEL_ID = "QuondaManager";
        CharSequence CHANNEL_NAME = "QuondaManagerChannel";
        String CHANNEL_DESCRIPTION = getResources().getString(R.string.lblAppName);
        int IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;
        // Notification channels exist only from Android O. Creating a channel with an existing id
        // only updates its name and description, so calling this for each notification creates no
        // duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
            notificationChannel.setDescription(CHANNEL_DESCRIPTION);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create and Send Notification
        NotificationCompat.Builder notificationBuilder = null;
        // Before Android O the channel id is not used; priority and defaults set here decide how
        // the notification is shown.
        notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setAutoCancel(true)
                        .setChannelId(CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon))
                        .setContentTitle(sAuditCode + " Report Synced")
                        .setTicker(sAuditCode + " Report Synced")
                        .setContentText(sMsg)
                        .setSubText("Click to download the QA Report.")
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(sMsg));
        Intent intent = new Intent(getApplicationContext(), AuditReport.class);
        intent.putExtra("AuditCode", sAuditCode);
        intent.putExtra("AuditReport", "Y");
        // The audit code minus its first character must parse as an int, so "A1042" gives 1042,
        // and a non-numeric remainder throws NumberFormatException. The same number is the
        // PendingIntent request code and the notification id. Each audit thus gets its own intent,
        // and a later sync of the same audit replaces its earlier notification.
        int iNotifyId = Integer.valueOf(sAuditCode.substring(1));
        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with this request code take the new
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, iNotifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Turns the screen on. The timeout passed to acquire releases the lock after 15 seconds
        // without an explicit release call.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.dradaza.manager:Quonda");
        wl.acquire(15000);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(iNotifyId, notificationBuilder.build());
        try {
            // Tells in-process receivers registered for REFRESH_DATA to reload; a failure here
            // does not affect the notification already posted.
            Intent broadcastIntent = new Intent("REFRESH_DATA");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } catch (Exception e) {
        }
    }

    // Progress Update
    class UpdateProgress implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";

        public UpdateProgress(String _sAuditCode, String _sAuditDir) {
            sAuditCode = _sAuditCode;
            sAuditDir = _sAuditDir;
        }

        @Override
        public void run() {
            File fProgress = new File(sAuditDir, "progress.txt");
            // Rebuilt the same way as in the scan, so it matches the queued key as long as the
            // file has not changed since.
            String sRequestId = Common.md5(sAuditCode + "progress.txt" + fProgress.lastModified());
            // With no connection or no signed-in user, the key is released and the file left
            // alone, so a later scan queues it again.
            if (!Common.checkInternetConnection(getBaseContext()) || App.sUser.equalsIgnoreCase("")) {
                    App.alRequests.remove(sRequestId);
                    return;
            }
            try {
                File fAuditFile = new File(sAuditDir, "progress.txt");
                String sContent = "";
                StringBuilder text = new StringBuilder("");
                BufferedReader br = new BufferedReader(new FileReader(fAuditFile));
                String line;
                // Lines are joined without separators; the JSON still parses because line breaks
                // are only whitespace between tokens.
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                sContent = text.toString();

                JSONObject objContent = new JSONObject(sContent);
                ContentValues cvValues = new ContentValues();
                cvValues.put("AuditCode", sAuditCode);
                // getString throws if a key is missing. The catch below logs it, and since no
                // timestamp is stored, the next scan sends the file again.
                cvValues.put("User", objContent.getString("User"));
                cvValues.put("ReportId", objContent.getString("ReportId"));
                // The posted field is named Current but is filled from SampleChecked.
                cvValues.put("Current", objContent.getString("SampleChecked"));
                cvValues.put("SampleSize", objContent.getString("SampleSize"));
                cvValues.put("StartDateTime", objContent.getString("StartDateTime"));
                cvValues.put("EndDateTime", objContent.getString("EndDateTime"));

                String sResult = API.POST("quonda/audit-progress.php", cvValues);
                JSONObject objResult = null;
                objResult = new JSONObject(sResult);
                if (objResult.getString("Status").equalsIgnoreCase("OK")) {
                    Log.e("Quonda", "Progress Updated: " + sAuditCode);
                    // Stores the modification time read at this moment, so the scanner skips this
                    // file until it is modified again.
                    spEditor.putLong(sAuditCode + "_Progress", fProgress.lastModified());
                    spEditor.commit();
                } else {
                    Log.e("Quonda", "Progress Update Error: " + sAuditCode + " -- " + objResult.getString("Message"));
                    // A server message containing "Delete" (case-sensitive) removes progress.txt,
                    // so no further progress is sent for this audit unless the file is written
                    // again.
                    if (objResult.getString("Message").contains("Delete")) {
                        fProgress.delete();
                    }
                }
            } catch (Exception e) {
                Log.e("Quonda", "Progress Update Error: " + sAuditCode + " -- " + e.toString());
            }
            // Reached on success and on every caught error, so the key never stays behind after
            // the task ends.
            App.alRequests.remove(sRequestId);
        }
    }

    // Save Audit File
    class SaveAuditFile implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sAction = "";
        String sFile = "";

        public SaveAuditFile(String _sAuditCode, String _sAuditDir, String _sFile, String _sAction) {
            sAuditCode = _sAuditCode;
            sAuditDir = _sAuditDir;
            sFile = _sFile;
            sAction = _sAction;
        }

        @Override
        public void run() {
            String sRequestId = Common.md5(sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext()) || App.sUser.equalsIgnoreCase("")) {
                    App.alRequests.remove(sRequestId);
                    return;
            }
            try {
                File fAuditFile = new File(sAuditDir, sFile);
                String sContent = "";
                StringBuilder text = new StringBuilder("");
                BufferedReader br = new BufferedReader(new FileReader(fAuditFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                sContent = text.toString();

                // An empty file is neither posted nor deleted, so it stays in place and is queued
                // again on each pass.
                if (!sContent.equalsIgnoreCase("")) {
                    JSONObject objContent = new JSONObject(sContent);
                    ContentValues cvValues = new ContentValues();
                    // Each top-level key becomes one form field, with its value read through
                    // getString. Example: {"Id":"5","Qty":3} yields Id=5 and Qty=3.
                    Iterator<String> iter = objContent.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        cvValues.put(key, objContent.getString(key));
                    }

                    // Upload Files
                    String sResult = API.POST(sAction, cvValues);
                    JSONObject objResult = null;
                    objResult = new JSONObject(sResult);
                    if (objResult.getString("Status").equalsIgnoreCase("OK")) {
                        // Deleting the file on OK is what lets SaveComments and RemoveFolder go
                        // ahead. On any other status the file stays and is retried on a later
                        // pass.
                        fAuditFile.delete();
                        Log.e("Quonda", "File Uploaded: " + sFile);
                    } else {
                        Log.e("Quonda", "File Sync Error: " + sAuditCode + " :: " + sFile + " :: " + sAction + " -- " + objResult.getString("Message"));
                    }
                }
            } catch (Exception e) {
                Log.e("Quonda", "File Sync ERROR: " + sFile + " :: " + sAuditCode + " :: " + e.toString());
            }
            App.alRequests.remove(sRequestId);
        }
    }

    // Sample Inspected
    class SaveSampleInspection implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";
        String sFile = "";

        public SaveSampleInspection(String _sAuditCode, String _sAuditDir, String _sFile) {
            sAuditCode = _sAuditCode;
            sAuditDir = _sAuditDir;
            sFile = _sFile;
        }

        @Override
        public void run() {
            String sRequestId = Common.md5(sAuditCode + sFile);
            if (!Common.checkInternetConnection(getBaseContext()) || App.sUser.equalsIgnoreCase("")) {
                    App.alRequests.remove(sRequestId);
                    return;
            }
            try {
                File fJSONFile = new File(sAuditDir, sFile);
                String sContent = "";
                StringBuilder text = new StringBuilder("");
                BufferedReader br = new BufferedReader(new FileReader(fJSONFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                sContent = text.toString();

                JSONArray arrInsp = new JSONArray(sContent);
                ContentValues cvValues = new ContentValues();
                cvValues.put("AuditCode", sAuditCode);
                // User is read from the first entry only. An empty array throws here, and the file
                // is kept for a later pass.
                cvValues.put("User", arrInsp.getJSONObject(0).getString("User"));
                // Example: two entries give Samples=2, SampleNo0, DateTime0, SampleNo1 and
                // DateTime1.
                cvValues.put("Samples", arrInsp.length());
                for (int j = 0; j < arrInsp.length(); j++) {
                    String sSampleNo = arrInsp.getJSONObject(j).getString("SampleNo");
                    String sDateTime = arrInsp.getJSONObject(j).getString("DateTime");
                    cvValues.put("SampleNo" + j, sSampleNo);
                    cvValues.put("DateTime" + j, sDateTime);
                }

                String sResult = API.POST("quonda/save-sample-inspection.php", cvValues);
                JSONObject objResult = null;
                objResult = new JSONObject(sResult);
                if (objResult.getString("Status").equalsIgnoreCase("OK")) {
                    fJSONFile.delete();
                    Log.e("Quonda", "Sample Inspected: " + sFile);
                } else {
                    Log.e("Quonda", "Sample Sync Error: " + sFile + " -- " + objResult.getString("Message"));
                }
            } catch (Exception e) {
                Log.e("Quonda", "Sample Sync Error: " + e.toString());
            }
            App.alRequests.remove(sRequestId);
        }
    }

    // Save Comments
    class SaveComments implements Runnable {
        String sAuditCode = "";
        String sAuditDir = "";

        public SaveComments(String _sAuditCode, String _sAuditDir) {
            sAuditCode = _sAuditCode;
            sAuditDir = _sAuditDir;
        }

        @Override
        public void run() {
            String sRequestId = Common.md5(sAuditCode + "comments.txt");
            if (!Common.checkInternetConnection(getBaseContext()) || App.sUser.equalsIgnoreCase("")) {
                App.alRequests.remove(sRequestId);
                return;
            }
            try {
                // Skip if there is still "summary.txt" or "quantity.txt" or "measurements.txt" or "pp-meeting.txt" or "file-*.txt"
                File fSummary = new File(sAuditDir, "summary.txt");
                // Returning early releases the key, so a later pass queues the comments again once
                // the blocking file is gone.
                if (fSummary.exists() && fSummary.canRead()) {
                    App.alRequests.remove(sRequestId);
                    return;
                }

                File fQuantity = new File(sAuditDir, "quantity.txt");
                if (fQuantity.exists() && fQuantity.canRead()) {
                    App.alRequests.remove(sRequestId);
                    return;
                }

                File fMeasurements = new File(sAuditDir, "measurements.txt");
                if (fMeasurements.exists() && fMeasurements.canRead()) {
                    App.alRequests.remove(sRequestId);
                    return;
                }

                File fPPMeeting = new File(sAuditDir, "pp-meeting.txt");
                if (fPPMeeting.exists() && fPPMeeting.canRead()) {
                    App.alRequests.remove(sRequestId);
                    return;
                }

                FilenameFilter fileFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File fDir, String sName) {
                        return sName.toLowerCase().startsWith("file-") && sName.toLowerCase().endsWith(".txt");
                    }
                };
                File fDir = new File(sAuditDir);
                String[] sFiles = fDir.list(fileFilter);
                // A null list from an unreadable folder throws here and is logged as a comments
                // sync error.
                if (sFiles.length > 0) {
                    App.alRequests.remove(sRequestId);
                    return;
                }

                File fAuditFile = new File(sAuditDir, "comments.txt");
                String sContent = "";
                StringBuilder text = new StringBuilder("");
                BufferedReader br = new BufferedReader(new FileReader(fAuditFile));
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                br.close();
                sContent = text.toString();

                if (!sContent.equalsIgnoreCase("")) {
                    JSONObject objContent = new JSONObject(sContent);
                    ContentValues cvValues = new ContentValues();
                    Iterator<String> iter = objContent.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        cvValues.put(key, objContent.getString(key));
                    }
                    cvValues.put("Version", "280");

                    // Upload Comments
                    String sResultComments = API.POST("quonda/save-comments.php", cvValues);
                    JSONObject objResult = null;
                    objResult = new JSONObject(sResultComments);
                    if (objResult.getString("Status").equalsIgnoreCase("OK")) {
                        Log.e("Quonda", "Comments Synced: " + sAuditDir);
                        // The notification is sent before the delete. If it throws, comments.txt
                        // stays and is posted again on a later pass.
                        sendNotification(sAuditCode, "Audit Report Synced with Server");
                        fAuditFile.delete();
                    } else {
                        Log.e("Quonda", "Comments Sync Error: " + sAuditCode + " -- " + objResult.getString("Message"));
                    }
                }
            } catch (Exception e) {
                Log.e("Quonda", "Comments Sync Error: " + e.toString());
            }
            App.alRequests.remove(sRequestId);
        }
    }

    // Remove Folder
    public class RemoveFolder implements Runnable {
        String sAuditDir = "";

        public RemoveFolder(String _sAuditDir) {
            sAuditDir = _sAuditDir;
        }

        @Override
        public void run() {
            File fAuditDir = new File(sAuditDir);
            String sRequestId = Common.md5(fAuditDir.getName());

            String[] sFiles = fAuditDir.list();
            int iFiles = 0;
            for (int j = 0; j < sFiles.length; j++) {
                // Counts files other than progress.txt, defects.txt and completed.txt. Example: a
                // folder with progress.txt, completed.txt and sample-2.txt gives 1, so nothing is
                // removed.
                if (!sFiles[j].equalsIgnoreCase("progress.txt") && !sFiles[j].equalsIgnoreCase("defects.txt") && !sFiles[j].equalsIgnoreCase("completed.txt")) {
                    iFiles++;
                }
            }
            if (fAuditDir.exists() && fAuditDir.isDirectory() && fAuditDir.canRead() && iFiles == 0) {
                File fProgress = new File(sAuditDir, "progress.txt");
                File fDefects = new File(sAuditDir, "defects.txt");
                File fCompleted = new File(sAuditDir, "completed.txt");
                // Without completed.txt the audit is still open, so even an otherwise empty folder
                // is kept.
                if (fCompleted.exists()) {
                    if (fProgress.exists()) {
                        fProgress.delete();
                    }
                    if (fDefects.exists()) {
                        fDefects.delete();
                    }
                    if (fCompleted.exists()) {
                        fCompleted.delete();
                    }
                    // The folder is deleted only when empty, since File.delete does not remove a
                    // directory that still has entries.
                    if (fAuditDir.list().length == 0) {
                        // Dropping the progress timestamp means a later folder with the same code
                        // starts again from 0.
                        spEditor.remove(fAuditDir.getName() + "_Progress");
                        spEditor.commit();
                        Log.e("Quonda", "Audit Synced: " + fAuditDir.getName());
                        fAuditDir.delete();
                        App.alRequests.remove(sRequestId);

                        // This task's key was removed just above. An empty list therefore means no
                        // other upload is pending, and the job ends here rather than at the final
                        // check.
                        if (App.alRequests.size() == 0) {
                            jobFinished(objParameters, false);
                        }
                    }
                }
            }
            // Releases the key on the paths that keep the folder; after a successful delete the
            // key is already gone and this removes nothing.
            App.alRequests.remove(sRequestId);
        }
    }
}

/*
 * Base activity that the app's screens extend to share header and footer click handlers, file
 * downloads and keyboard hiding. downloadFile and downloadReport each enqueue a DownloadManager
 * request and store its id in lDownloadId and the manager in dManager. While the activity is
 * resumed, the receiver registered in onResume checks each completion broadcast against that id
 * and toasts the title on success. The navigation handlers take a View so they can act as click
 * handlers, start their target screen with CLEAR_TOP, then call Common.syncAudits. logout clears
 * the user both in preferences and in the App fields that subclasses check on resume.
 */
package com.dradaza.manager;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class HeaderFooter extends FragmentActivity {
    /**
     * Set by each download method just before enqueueing; the receiver uses it to query the
     * finished download.
     */
    protected DownloadManager dManager;
    /**
     * Holds only the most recent request's id, because each download method overwrites it.
     */
    protected long lDownloadId;
    //BroadCast Receiver to check status of downloads.
    protected BroadcastReceiver brDownloaded;
    @Override
    protected void onResume() {
        super.onResume();
        //Register receiver
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // A fresh receiver is created on every resume and unregistered in onPause, so exactly one
        // is registered while the screen is in front. Completions that arrive while paused are not
        // toasted.
        brDownloaded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long extraDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for any other download, including an earlier one whose id was
                // overwritten, are ignored.
                if (extraDownloadId == lDownloadId) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(lDownloadId);
                    Cursor cursor = dManager.query(query);
                    // moveToFirst is false when the download row no longer exists; nothing is
                    // shown then, but the cursor is still closed below.
                    if(cursor.moveToFirst()){
                        int iStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        // Failed downloads produce no message; only STATUS_SUCCESSFUL shows the
                        // toast with the request title, e.g. "File: a.jpg Downloaded
                        // successfully."
                        if (DownloadManager.STATUS_SUCCESSFUL == iStatus) {
                            String sFilePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String sTitle = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                            Toast.makeText(getBaseContext(), sTitle + " Downloaded successfully.", Toast.LENGTH_LONG).show();
                        }
                    }
                    cursor.close();
                }
            }
        };
        registerReceiver(brDownloaded, intentFilter);
    }
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(brDownloaded);
    }

    /**
     * Downloads the file at the URL sPicture into a quonda folder at the root of external storage,
     * using the URL's last path segment as the file name.
     */
    public void downloadFile(String sPicture)
    {
        String sFileName = sPicture.substring( sPicture.lastIndexOf("/")+1, sPicture.length() );
        String sFilePath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator;
        File direct = new File(sFilePath, sFileName);
        dManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request dRequest = new DownloadManager.Request(Uri.parse(sPicture));
        dRequest.setTitle("File: " + sFileName);
        dRequest.setDescription(getResources().getString(R.string.lblAppName));
        dRequest.setDestinationUri(Uri.fromFile(direct));
        dRequest.setVisibleInDownloadsUi(true);
        // The system notification stays visible after completion, in addition to the in-app toast.
        dRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        lDownloadId = dManager.enqueue(dRequest);
    }

    /**
     * Fetches the QA report PDF for one audit into the public Downloads directory, named after the
     * audit code.
     */
    public void downloadReport(String sAuditCode)
    {
        // The base address comes from the api.server system property, falling back to the built-in
        // default; App.sUser and the audit code are appended as query values, e.g. code A1 yields
        // AuditCode=A1 and file A1.pdf.
        String sUrl = System.getProperty("api.server", "https://reports.example/") + "quonda2/qa-report.php?User=" + App.sUser + "&AuditCode=" + sAuditCode;
        String sFileName = sAuditCode + ".pdf";
        String sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        Log.e("Quonda", "URL: " + sUrl);

        File direct = new File(sFilePath);
        // Creates the Downloads directory if it is missing so the destination path exists; an
        // existing directory is fine too, so the result is not checked.
        direct.mkdirs();
        File file = new File(sFilePath, sFileName);
        dManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request dRequest = new DownloadManager.Request(Uri.parse(sUrl));
        dRequest.setTitle("Audit Report: " + sAuditCode);
        dRequest.setDescription(getResources().getString(R.string.lblAppName));
        dRequest.setDestinationUri(Uri.fromFile(file));
        dRequest.setVisibleInDownloadsUi(true);
        // Lets the media scanner index the saved PDF so other apps can find it.
        dRequest.allowScanningByMediaScanner();
        dRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        lDownloadId = dManager.enqueue(dRequest);
    }

    /**
     * Routes to the auditor screen that matches the stored AuditsManager flag. "Y" in any case
     * opens ManagerMode; any other value, including the empty default when the key is absent,
     * opens TabularMode.
     */
    public void auditorMode(View v)
    {
        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        String sAuditsManager = sp.getString("AuditsManager", "");

        if(sAuditsManager.equalsIgnoreCase("Y")) //auditor manager
        {
            // Skipped when already in ManagerMode, so neither the relaunch nor the sync happens;
            // the TabularMode branch below has no such check.
            if (!(this instanceof ManagerMode))
            {
                Intent intent = new Intent(getApplicationContext(), ManagerMode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Common.syncAudits(getBaseContext(), this);
            }
        }
        else
        {
            Intent intent = new Intent(getApplicationContext(), TabularMode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Common.syncAudits(getBaseContext(), this);
        }
    }

    public void auditsSearch(View v)
    {
        // Same pattern as the other guarded handlers: do nothing when already on the target
        // screen, otherwise launch it and start an audit sync.
        if (!(this instanceof AuditsSearch))
        {
            Intent intent = new Intent(getApplicationContext(), AuditsSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Common.syncAudits(getBaseContext(), this);
        }
    }

    public void poSearch(View v)
    {
        // PoSearchResults counts as part of the PO search flow, so tapping from the results does
        // not open a new search screen.
        if (!((this instanceof PoSearch) || (this instanceof PoSearchResults)))
        {
            Intent intent = new Intent(getApplicationContext(), PoSearch.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Common.syncAudits(getBaseContext(), this);
        }
    }

    /**
     * Unlike the guarded handlers, this launches SwarmMode and syncs even when it is already the
     * current screen.
     */
    public void swarmMode(View v)
    {
        Intent intent = new Intent(getApplicationContext(), SwarmMode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Common.syncAudits(getBaseContext(), this);
    }

    public void support(View v)
    {
        Intent intent = new Intent(getApplicationContext(), Support.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Common.syncAudits(getBaseContext(), this);
    }

    public void reports(View v)
    {

    }

    /**
     * Clears the stored user identity, turns the SyncService flag off and restarts at the App
     * entry screen.
     */
    public void logout(View v)
    {
        SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor spEditor = sp.edit();
        spEditor.putString("SyncService", "N");
        spEditor.putString("User", "");
        spEditor.putString("UserType", "");
        spEditor.putString("Email", "");
        spEditor.putInt("AuditorType", 0);
        // commit writes synchronously, so the cleared values are stored before the App screen is
        // started.
        spEditor.commit();

        // Clearing App.sUser makes screens such as KeyStatsImages finish themselves in onResume
        // when they return to the front.
        App.sUser = "";
        App.sUserType = "";
        App.sEmail = "";
        App.iAuditorType = 0;

        finish();

        Intent intent = new Intent(getApplicationContext(), App.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void scheduleAudit(View v)
    {
        if (!(this instanceof AddSchedule))
        {
            Intent intent = new Intent(getApplicationContext(), AddSchedule.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Common.syncAudits(getBaseContext(), this);
        }
    }

    public void dashboard(View v)
    {
        // When already on the Dashboard it finishes itself and still starts a new Dashboard, which
        // also triggers a sync.
        if (this instanceof Dashboard) { finish(); }

        Intent intent = new Intent(getApplicationContext(), Dashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Common.syncAudits(getBaseContext(), this);
    }

    /**
     * Offers to email or download the QA report for the audit whose code is stored as the content
     * description of the ivReports image.
     */
    public void qaReport(View v)
    {
        try {
            final ImageView ivReports = (ImageView) findViewById(R.id.ivReports);
            // If the view or its content description is missing, this throws, the catch at the end
            // swallows it and the tap does nothing.
            final String sAuditCode = ivReports.getContentDescription().toString();

            if(sAuditCode != null && !sAuditCode.equalsIgnoreCase("")) {
                final CharSequence[] sOptions = {"Email QA Report", "Download QA Report"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Audit Code: " + sAuditCode);
                builder.setItems(sOptions, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Options are matched by label text, so renaming an entry in sOptions
                        // needs the same change here. The email branch casts this activity to
                        // AuditReport, so it only applies on that screen.
                        if (sOptions[item].equals("Download QA Report")) {
                            downloadReport(sAuditCode);
                        } else if (sOptions[item].equals("Email QA Report")) {
                            ((AuditReport) HeaderFooter.this).emailReport(v);
                        }
                    }
                });
                builder.show();
            }
        }catch(Exception ex){}
    }

    /**
     * Hides the soft keyboard using the window token of the focused view; with no focused view it
     * does nothing.
     */
    public void hideKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

/*
 * Lets the user choose a file from a list, starting at the external storage root. alEntries and
 * the adapter's rows are kept index-aligned: showFolder clears both and refills them together, and
 * a row tap looks up its File by position. The "show_hidden_files" extra decides whether dot-names
 * are listed.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and files of the device, starting at external storage. A folder tap opens it,
 * Back goes up, and a file tap returns its absolute path as "file_path".
 */
public class FilePicker extends Activity {

    private File fFolder;
    /**
     * Element i is the File shown in list row i.
     */
    private final ArrayList<File> alEntries = new ArrayList<File>();
    private ArrayAdapter<String> aaNames;
    private boolean bShowHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // By default, names starting with "." are left out.
        bShowHidden = getIntent().getBooleanExtra("show_hidden_files", false);
        aaNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        ListView lvFiles = new ListView(this);
        lvFiles.setAdapter(aaNames);
        lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int iPosition, long lId) {
                // The row position indexes alEntries directly, because rows were added in the same
                // order.
                File fEntry = alEntries.get(iPosition);
                if (fEntry.isDirectory()) {
                    showFolder(fEntry);
                } else {
                    setResult(RESULT_OK, new Intent().putExtra("file_path", fEntry.getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(lvFiles);

        showFolder(Environment.getExternalStorageDirectory());
    }

    // Folders first, then files, each by name.
    private void showFolder(File fNewFolder) {
        fFolder = fNewFolder;
        setTitle(fFolder.getAbsolutePath());
        alEntries.clear();
        aaNames.clear();

        File[] fFiles = fFolder.listFiles();
        // listFiles returns null for a folder that cannot be read, so it is shown as empty.
        if (fFiles == null)
            fFiles = new File[0];
        // The sort by pathname sets the order within each of the two passes below.
        Arrays.sort(fFiles);
        for (int iPass = 0; iPass < 2; iPass++) {
            for (File fFile : fFiles) {
                // Pass 0 keeps only folders and pass 1 only files. For example, "b.txt", "a" and
                // ".x" are listed as "a/" then "b.txt" when hidden files are off.
                if (fFile.isDirectory() != (iPass == 0) || (!bShowHidden && fFile.getName().startsWith(".")))
                    continue;
                alEntries.add(fFile);
                aaNames.add(fFile.getName() + (fFile.isDirectory() ? "/" : ""));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back climbs one folder until the external storage root or the filesystem root is
        // reached, and then closes the picker without a result.
        if (fFolder.getParentFile() != null && !fFolder.equals(Environment.getExternalStorageDirectory()))
            showFolder(fFolder.getParentFile());
        else
            super.onBackPressed();
    }
}

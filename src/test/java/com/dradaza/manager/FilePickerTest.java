package com.dradaza.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    @Test
    public void tappingAFolderThenAFileReturnsItsPath() throws Exception {
        File fDocs = new File(Environment.getExternalStorageDirectory(), "Docs");
        fDocs.mkdirs();
        new File(Environment.getExternalStorageDirectory(), ".cache").mkdirs();
        File fSpec = new File(fDocs, "spec.pdf");
        fSpec.createNewFile();

        Intent intent = new Intent().putExtra("show_hidden_files", false);
        FilePicker objPicker = Robolectric.buildActivity(FilePicker.class, intent).setup().get();
        ListView lvFiles = (ListView) ((ViewGroup) objPicker.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(Arrays.asList("Docs/"), names(lvFiles));
        lvFiles.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("spec.pdf"), names(lvFiles));
        lvFiles.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(objPicker).getResultCode());
        assertEquals(fSpec.getAbsolutePath(), shadowOf(objPicker).getResultIntent().getStringExtra("file_path"));
    }

    private static List<String> names(ListView lvFiles) {
        List<String> lNames = new ArrayList<String>();
        for (int i = 0; i < lvFiles.getAdapter().getCount(); i++)
            lNames.add(String.valueOf(lvFiles.getAdapter().getItem(i)));
        return lNames;
    }
}

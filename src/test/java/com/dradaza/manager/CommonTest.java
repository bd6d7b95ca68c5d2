/*
 * Direct unit tests of static helpers in `Common`: `KeyValue` list lookups, an MD5 hex digest,
 * reading a file as Base64 and lenient number parsing.
 */
package com.dradaza.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void keyValueLookupsTakeValuesInAndGiveKeysOut() {
        // "PO-A" appears twice, under keys 11 and 13, so a lookup by name can match more than one
        // entry.
        List<KeyValue> lPos = Arrays.asList(new KeyValue("11", "PO-A"), new KeyValue("12", "PO-B"), new KeyValue("13", "PO-A"));

        // Same-named POs are chosen together; keys come back comma-joined in list order.
        assertEquals("11,13", Common.getSelectedValues(lPos, Arrays.asList("PO-A")));
        // The result follows the list's order (11, 12, 13), not the order of the names asked for.
        assertEquals("11,12,13", Common.getSelectedValues(lPos, Arrays.asList("PO-B", "PO-A")));
        // Matching is by value only, so a key such as "11" finds nothing and gives "".
        assertEquals("", Common.getSelectedValues(lPos, Arrays.asList("11")));

        assertEquals("12", Common.getKey(lPos, "PO-B"));
        // `getKey` maps a value to its key, and `getValue` does the reverse; passing the wrong
        // side returns "" rather than null.
        assertEquals("", Common.getKey(lPos, "12"));
        assertEquals("PO-B", Common.getValue(lPos, "12"));
        assertEquals("", Common.getValue(lPos, "PO-B"));

        // Only the key is compared: "12" exists even though its value differs.
        assertTrue(Common.keyExists(lPos, new KeyValue("12", "Other")));
        assertFalse(Common.keyExists(lPos, new KeyValue("PO-B", "PO-B")));
    }

    @Test
    public void hashesFilesAndNumbersFollowTheCallersRules() throws Exception {
        // Leading zero bytes keep their two hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Common.md5("a"));

        // The bytes begin and end with the JPEG start and end markers.
        File fPicture = new File(Environment.getExternalStorageDirectory(), "camera.jpg");
        byte[] bData = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        FileOutputStream fosPicture = new FileOutputStream(fPicture);
        fosPicture.write(bData);
        fosPicture.close();
        // Both a file URI string and a plain path are accepted and give the same Base64 text.
        assertArrayEquals(bData, Base64.decode(Common.getFileData(Uri.fromFile(fPicture).toString()), Base64.DEFAULT));
        assertArrayEquals(bData, Base64.decode(Common.getFileData(fPicture.getAbsolutePath()), Base64.DEFAULT));
        // A file that does not exist gives an empty string, not an exception.
        assertEquals("", Common.getFileData(new File(fPicture.getParent(), "gone.jpg").getAbsolutePath()));

        // A delta of 0 demands an exact parse.
        assertEquals(31.5204, Common.getDouble("31.5204"), 0);
        assertEquals(0.0, Common.getDouble(""), 0);
        // Text that cannot be parsed, as well as null, gives 0.0 rather than throwing.
        assertEquals(0.0, Common.getDouble("N/A"), 0);
        assertEquals(0.0, Common.getDouble(null), 0);
    }
}

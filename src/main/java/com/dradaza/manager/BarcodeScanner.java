/*
 * Launches the camera app to write a photo into the app directory, then decodes every barcode it
 * can find in that photo. onCreate launches the camera; onActivityResult reads the photo, sets the
 * result and deletes the file. When no code is found, the user gets a toast and no result is set,
 * so the caller sees RESULT_CANCELED.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Takes a picture of the cartons with the camera app and returns the barcodes read from it as
 * "Barcodes".
 */
public class BarcodeScanner extends Activity {

    /**
     * This request code is matched in onActivityResult, so results for any other request are
     * ignored.
     */
    private static final int CAMERA_PHOTO = 1;
    /**
     * fPicture is rebuilt in every onCreate, so it still names the photo after the activity is
     * recreated.
     */
    private File fPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        File fAppDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + App.APP_DIR);
        fAppDir.mkdirs();
        fPicture = new File(fAppDir, "barcodes.jpg");

        // The camera is launched only on first creation, so recreating the activity while the
        // camera is open does not launch it a second time.
        if (savedInstanceState == null) {
            // FileProvider needs a provider declared under this authority. The grant flags let the
            // camera app write the photo through the content URI.
            Uri uPicture = FileProvider.getUriForFile(this, "com.dradaza.manager.provider", fPicture);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uPicture);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA_PHOTO && resultCode == RESULT_OK) {
            ArrayList<String> alBarcodes = readBarcodes();
            if (alBarcodes.size() > 0)
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("Barcodes", alBarcodes));
            else
                Toast.makeText(getBaseContext(), "No Barcode found in the Picture", Toast.LENGTH_LONG).show();
        }
        // The photo is deleted on every return path, including a cancelled capture or failed
        // decoding, so no old picture is read by the next scan.
        fPicture.delete();
        finish();
    }

    private ArrayList<String> readBarcodes() {
        ArrayList<String> alBarcodes = new ArrayList<String>();
        try {
            InputStream isPicture = new FileInputStream(fPicture);
            Bitmap bmPicture = BitmapFactory.decodeStream(isPicture);
            isPicture.close();
            // The ARGB pixels of the full-size photo feed the luminance source that the hybrid
            // binarizer thresholds into black and white.
            int[] iPixels = new int[bmPicture.getWidth() * bmPicture.getHeight()];
            bmPicture.getPixels(iPixels, 0, bmPicture.getWidth(), 0, 0, bmPicture.getWidth(), bmPicture.getHeight());
            BinaryBitmap bbPicture = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmPicture.getWidth(), bmPicture.getHeight(), iPixels)));

            Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            // TRY_HARDER makes the decoder search more thoroughly, at the cost of speed.
            mHints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            // GenericMultipleBarcodeReader keeps finding codes in different regions of the image.
            // It throws when it finds none, and the catch below then returns the empty list.
            for (Result rBarcode : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bbPicture, mHints)) {
                // A code seen twice is listed once, in the order it was first found.
                if (!alBarcodes.contains(rBarcode.getText()))
                    alBarcodes.add(rBarcode.getText());
            }
        } catch (Exception e) {
        }
        // Any exception, from an unreadable photo to no barcode found, leaves the list as filled
        // so far, possibly empty.
        return alBarcodes;
    }
}

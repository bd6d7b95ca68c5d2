package com.dradaza.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeScannerTest {

    @Test
    public void aPictureOfACartonGivesItsBarcode() throws Exception {
        BarcodeScanner objScanner = Robolectric.buildActivity(BarcodeScanner.class).setup().get();
        ShadowActivity.IntentForResult ifrCamera = shadowOf(objScanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ifrCamera.intent.getAction());

        // The camera app: a photo of a Code 128 carton label, written where it was asked to.
        BitMatrix bmLabel = new Code128Writer().encode("CTN-000417", BarcodeFormat.CODE_128, 600, 160);
        Bitmap bmPhoto = Bitmap.createBitmap(bmLabel.getWidth() + 80, bmLabel.getHeight() + 80, Bitmap.Config.ARGB_8888);
        bmPhoto.eraseColor(Color.WHITE);
        for (int x = 0; x < bmLabel.getWidth(); x++)
            for (int y = 0; y < bmLabel.getHeight(); y++)
                if (bmLabel.get(x, y))
                    bmPhoto.setPixel(x + 40, y + 40, Color.BLACK);
        Uri uOutput = ifrCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's "quonda" root is <ext>/quonda/.
        OutputStream osPhoto = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), uOutput.getPath()));
        bmPhoto.compress(Bitmap.CompressFormat.PNG, 100, osPhoto);
        osPhoto.close();

        shadowOf(objScanner).receiveResult(ifrCamera.intent, Activity.RESULT_OK, null);

        assertEquals(Activity.RESULT_OK, shadowOf(objScanner).getResultCode());
        assertEquals(Arrays.asList("CTN-000417"), shadowOf(objScanner).getResultIntent().getStringArrayListExtra("Barcodes"));
    }
}

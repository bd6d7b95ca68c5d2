/*
 * Shows a single issue picture full-screen in a TouchImageView. The URL comes from the "Picture"
 * intent extra, and a "thumbs/" segment is removed so the full-size image loads instead of the
 * thumbnail. Glide loads it with the URL as cache signature and a placeholder. Its listener closes
 * the progress box on both outcomes, and on failure it also shows a message and closes the screen.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

public class Picture extends Activity {

    private ProgressBox pbLoading;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.picture);

        // The extra must be supplied; a missing one is null and the contains call would throw.
        String sIssuePicture = getIntent().getStringExtra("Picture");

        if(sIssuePicture.contains("thumbs/")) {
            // Removes every occurrence, so "x/thumbs/a.jpg" becomes "x/a.jpg".
            sIssuePicture = sIssuePicture.replace("thumbs/", "");
        }

        pbLoading = ProgressBox.show(Picture.this, true);

        // Load picture
        GlideApp.with(Picture.this)
                .load(sIssuePicture)
                .signature(new ObjectKey(sIssuePicture))
                .placeholder(R.drawable.no_image)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        try {
                            pbLoading.hide();
                            pbLoading.dismiss();
                        } catch (Exception ee) {
                            // --
                        }
                        // finish() follows the message, so a failed load returns the user to the
                        // previous screen instead of leaving the placeholder.
                        Toast.makeText(getBaseContext(), "An ERROR occurred while loading Image", Toast.LENGTH_LONG).show();
                        finish();
                        // Returning false lets Glide carry on with its normal handling of the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            pbLoading.hide();
                            pbLoading.dismiss();
                        } catch (Exception ee) {
                            // --
                        }
                        // Returning false lets Glide put the image into the TouchImageView itself.
                        return false;
                    }
                })
                .into((TouchImageView) findViewById(R.id.ivPicture));
    }

    @Override
    protected void onDestroy() {

        // Glide drops an unfinished load with the screen and calls neither listener, so the box
        // is closed here.
        try { pbLoading.dismiss(); } catch (Exception e) { }

        super.onDestroy();
    }

}

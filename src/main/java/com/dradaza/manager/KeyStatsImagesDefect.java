/*
 * Shows one defect of an audit, built entirely from intent extras: stage, color, type, defect,
 * area, sample number and a picture URL. The picture is loaded with Glide, and tapping it opens
 * the Picture screen for that URL. When the Delete extra is "Y", the delete icon becomes visible.
 * deleteDefect posts the defect id and audit code, and on an OK reply reopens KeyStatsImages for
 * the same audit with CLEAR_TOP and closes this screen.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyStatsImagesDefect extends HeaderFooter {
    private String sAuditCode = "";
    private String sDefectId = "";

    private String sDelete = "";

    private ProgressBox pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_stats_images_defect);

        ImageView ivReports = (ImageView) findViewById(R.id.ivReports);
        ivReports.setImageResource(R.drawable.reports2);

        if(App.sUser.equalsIgnoreCase("")){ finish(); }

        Intent intent = getIntent();
        // AuditStage and Color must be present, and Color must be a string that Color.parseColor
        // accepts, because both set the stage label below directly.
        String sAuditStage = intent.getStringExtra("AuditStage");
        String sColor = intent.getStringExtra("Color");
        String sPicture = intent.getStringExtra("Picture");
        String sType = intent.getStringExtra("Type");
        String sDefect = intent.getStringExtra("Defect");
        String sArea = intent.getStringExtra("Area");
        String sSampleNo = intent.getStringExtra("SampleNo");
        sAuditCode = intent.getStringExtra("AuditCode");
        sDefectId = intent.getStringExtra("DefectId");

        // May be null here; the null check below and the "" default in KeyStatsImages both handle
        // a missing value.
        sDelete = intent.getStringExtra("Delete");

        ((TextView)findViewById(R.id.tvQuonda)).setText(Html.fromHtml("QUONDA<sup><small>&reg;</small></sup>"));
        ((TextView)findViewById(R.id.tvAuditCode)).setText(Html.fromHtml("Audit Code: <b>" + sAuditCode + "</b>"));

        ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
        ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));

        ((TextView) findViewById(R.id.tvType)).setText(sType);
        ((TextView) findViewById(R.id.tvDefect)).setText(sDefect);
        ((TextView) findViewById(R.id.tvArea)).setText(sArea);
        ((TextView) findViewById(R.id.tvSampleNo)).setText(sSampleNo);

        ImageView ivPicture = (ImageView) findViewById(R.id.ivPicture);
        // thumbnail(0.5f) shows a half-resolution version first, no_image appears until loading
        // finishes, and the full image then cross-fades in.
        GlideApp.with(this).load(sPicture).thumbnail(0.5f).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).into(ivPicture);
        // The URL is stored on the view so the click listener can read it from the tapped view.
        ivPicture.setContentDescription(sPicture);
        ivPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String sPicture = ((ImageView)view).getContentDescription().toString();
                Intent intent = new Intent(KeyStatsImagesDefect.this, Picture.class);
                intent.putExtra("Picture", sPicture);
                startActivity(intent);
            }
        });

        // Only "Y", in any case, reveals the delete icon; otherwise it keeps the visibility set in
        // the layout.
        if(sDelete != null){
            if(sDelete.equalsIgnoreCase("Y")){
                ((ImageView) findViewById(R.id.ivDelete)).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Click handler for the delete icon; the progress box shown here is dismissed in
     * DeleteDefect.onPostExecute.
     */
    public void deleteDefect(View view){
        pbLoading = ProgressBox.show(this);
        new DeleteDefect().execute(sDefectId);
    }

    private class DeleteDefect extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params) {
            ContentValues values = new ContentValues();
            // params[0] is the sDefectId passed to execute.
            values.put("Defect", params[0]);
            values.put("AuditCode", sAuditCode);
            return API.POST("quonda/delete-audit-defect.php", values);
        }

        @Override
        protected void onPostExecute(String sResult) {
            try
            {
                JSONObject jo = new JSONObject(sResult);
                // The server's Message is shown for both success and failure.
                Toast.makeText(KeyStatsImagesDefect.this, jo.getString("Message"), Toast.LENGTH_LONG).show();
                if(jo.getString("Status").equalsIgnoreCase("OK"))
                {
                    // With CLEAR_TOP, screens above an existing KeyStatsImages are removed. A
                    // newly created KeyStatsImages fetches the audit data again in onCreate, so
                    // the deleted defect no longer appears.
                    Intent intent = new Intent(getApplicationContext(), KeyStatsImages.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("AuditCode", sAuditCode);
                    // Passing Delete along keeps the delete option available to the fragments of
                    // the reopened screen.
                    intent.putExtra("Delete", sDelete);
                    startActivity(intent);
                    finish();
                }
            }
            catch(JSONException e){Toast.makeText(KeyStatsImagesDefect.this, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();}

            try
            {
                // Runs after every path; any exception while closing the box is ignored.
                pbLoading.hide();
                pbLoading.dismiss();
            }catch(Exception ex){}
        }
    }
}

/*
 * Shows the key statistics of one audit and its defect images, split over four tabs. onCreate
 * reads the AuditCode and Delete extras, shows a progress box and starts GetData, which posts the
 * audit code to key-stats-images.php in the background. On an OK reply, onPostExecute fills the
 * header views and stores the Defects, Packing, Labs and Misc arrays as JSON text in fields. Only
 * then does it attach DefectTabsAdapter, whose getItem reads those fields, so every fragment is
 * built from loaded data. The progress box is dismissed after either outcome.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyStatsImages extends HeaderFooter {

    private String sAuditCode = "";
    /**
     * Passed unchanged to every fragment; holds "" when the caller sent no Delete extra.
     */
    private String sDelete = "";

    /**
     * Filled from the server reply; besides setting the header, stage and color are forwarded to
     * each tab's fragment.
     */
    private String sAuditStage = "";
    private String sColor = "";
    private String sDefects = "";//Array in string form
    private String sPacking = "";
    private String sLabs = "";
    private String sMisc = "";

    private ProgressBox pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_stats_images);

        ImageView ivReports = (ImageView) findViewById(R.id.ivReports);
        ivReports.setImageResource(R.drawable.reports2);

        if(App.sUser.equalsIgnoreCase("")){ finish(); }

        Intent intent = getIntent();
        sAuditCode = intent.getStringExtra("AuditCode");
        sDelete = intent.getStringExtra("Delete");
        if(sDelete == null){sDelete = "";}

        ((TextView)findViewById(R.id.tvQuonda)).setText(Html.fromHtml("QUONDA<sup><small>&reg;</small></sup>"));
        ((TextView)findViewById(R.id.tvAuditCode)).setText(Html.fromHtml("Audit Code: <b>" + sAuditCode + "</b>"));

        // The box is dismissed in GetData.onPostExecute once the reply has been handled.
        pbLoading = ProgressBox.show(this);
        new GetData().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only a warning: GetData still runs and reports its own failure.
        if (!Common.checkInternetConnection(getBaseContext())){
            Toast.makeText(this, "No Internet connection found!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // logout in HeaderFooter clears App.sUser, so this screen closes itself when it comes back
        // to the front after a logout.
        if (App.sUser.equalsIgnoreCase(""))
        {
            finish();
        }
    }

    /**
     * Maps the four fixed tabs to the JSON arrays loaded by GetData; create it only after those
     * fields are filled.
     */
    public class DefectTabsAdapter extends FragmentPagerAdapter {
        private String[] sTabTitles = new String[] { "Defects", "Packing", "Lab/Specs", "Misc" };

        public DefectTabsAdapter(FragmentManager fm) { super(fm); }

        @Override
        public CharSequence getPageTitle(int position) { return sTabTitles[position]; }

        @Override
        public int getCount() { return sTabTitles.length; }

        /**
         * Position 0 uses sDefects, 1 sPacking, 2 sLabs and 3 sMisc. The fragment receives a
         * 1-based tab number, e.g. position 2 creates tab 3 with the Labs array.
         */
        @Override
        public Fragment getItem(int position) {
            // Defects is the default, covering position 0 and any position outside 1 to 3.
            String sData = sDefects;
            if(position == 1)
            {
                sData = sPacking;
            }
            else if(position == 2)
            {
                sData = sLabs;
            }
            else if(position == 3)
            {
                sData = sMisc;
            }
            return KeyStatsImagesFragment.newInstance(position + 1, sData, sAuditCode, sAuditStage, sColor, sDelete);
        }
    }

    private class GetData extends AsyncTask<Void, Void, String>
    {
        @Override
        protected String doInBackground(Void... params) {
            ContentValues values = new ContentValues();
            values.put("AuditCode", sAuditCode);
            return API.POST("quonda/key-stats-images.php", values);
        }

        @Override
        protected void onPostExecute(String sResult) {
            try
            {
                // A response that is not a JSON object, or that lacks any key read below, throws
                // JSONException and leads to the retry toast.
                JSONObject jo = new JSONObject(sResult);

                String sStatus = jo.getString("Status");
                // Status is compared case-insensitively; any other value shows the server's
                // Message instead.
                if (sStatus.equalsIgnoreCase("OK"))
                {
                    sAuditStage = jo.getString("AuditStage");
                    // Color must be a string that Color.parseColor accepts, such as "#RRGGBB",
                    // because it becomes the stage label's background.
                    sColor = jo.getString("Color");
                    String sBrand = jo.getString("Brand");
                    String sVendor = jo.getString("Vendor");
                    String sPo = jo.getString("Po");
                    String sStyle = jo.getString("Style");
                    String sSampleSize = jo.getString("SampleSize");
                    // DefectivePcs and SampleSize feed the stats line; e.g. 3 and 50 show "3
                    // garments out of 50 defective".
                    String sDefective = jo.getString("DefectivePcs");

                    ((TextView) findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
                    ((TextView) findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));

                    ((TextView) findViewById(R.id.tvBrand)).setText(sBrand);
                    ((TextView) findViewById(R.id.tvVendor)).setText(sVendor);
                    ((TextView) findViewById(R.id.tvPo)).setText(sPo);
                    ((TextView) findViewById(R.id.tvStyle)).setText(sStyle);
                    ((TextView) findViewById(R.id.tvStats)).setText(Html.fromHtml("<b><big><span style='color:#ffffff'>" + sDefective + "</span></big></b> garments out of <b><big><span style='color:#ffffff'>" + sSampleSize + "</span></big></b> defective"));

                    // Kept as JSON text because the fragments are created from strings; these
                    // assignments must come before setAdapter on the pager.
                    sDefects = jo.getJSONArray("Defects").toString();//Defects
                    sPacking = jo.getJSONArray("Packing").toString();//Packing
                    sLabs = jo.getJSONArray("Labs").toString();//Labs
                    sMisc = jo.getJSONArray("Misc").toString();//Misc

                    final ViewPager vpTabs = (ViewPager)findViewById(R.id.vpTabs);
                    vpTabs.setAdapter(new DefectTabsAdapter(getSupportFragmentManager()));
                    vpTabs.setOffscreenPageLimit(4); // keep all 4 tabs alive

                    final TabLayout tabLayout = (TabLayout)findViewById(R.id.tlTabs);
                    // Builds one tab per adapter page from getPageTitle, so getTabAt(0) to
                    // getTabAt(3) below exist only after this call.
                    tabLayout.setupWithViewPager(vpTabs);
                    tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#BFBBB8"));

                    LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent only to supply the four custom tab layouts that
                    // replace the plain tab titles.
                    View vTabs = layoutInflater.inflate(R.layout.key_stats_images_tabs, null, false);

                    LinearLayout llDefectsTab = (LinearLayout)vTabs.findViewById(R.id.llDefectsTab);
                    LinearLayout llPackingTab = (LinearLayout)vTabs.findViewById(R.id.llPackingTab);
                    LinearLayout llLabsTab = (LinearLayout)vTabs.findViewById(R.id.llLabsTab);
                    LinearLayout llMiscTab = (LinearLayout)vTabs.findViewById(R.id.llMiscTab);

                    tabLayout.getTabAt(0).setCustomView(llDefectsTab);
                    tabLayout.getTabAt(1).setCustomView(llPackingTab);
                    tabLayout.getTabAt(2).setCustomView(llLabsTab);
                    tabLayout.getTabAt(3).setCustomView(llMiscTab);
                }
                else { Toast.makeText(getBaseContext(), jo.getString("Message"), Toast.LENGTH_LONG).show(); }
            }
            catch(JSONException e){ Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();}

            try
            {
                // Runs after both the success and the error path; any exception while closing the
                // box is ignored.
                pbLoading.hide();
                pbLoading.dismiss();
            }catch(Exception ex){}
        }
    }
}

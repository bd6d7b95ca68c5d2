/*
 * Shows audit progression graphs from a web page in a WebView. Optional filters from the launching
 * Intent are added to the page address. A progress box covers each page load, and a bundled error
 * page replaces the content when loading fails. onResume only warns when there is no internet
 * connection.
 */
package com.dradaza.manager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

public class AuditProgression extends HeaderFooter {
    
    private ProgressBox pbLoading;
    private WebView wvGraphs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audit_progression);

        if (App.sUser.equalsIgnoreCase(""))
            finish();
        
        Intent oIntent = getIntent();
        // Every filter extra is optional; a null or empty value leaves that parameter out of the
        // address.
        String sBrand = oIntent.getStringExtra("Brand");
        String sVendor = oIntent.getStringExtra("Vendor");
        String sDateRange = oIntent.getStringExtra("DateRange");
        String sAudits = oIntent.getStringExtra("Audits");
        String sAuditCode = oIntent.getStringExtra("AuditCode");

        ((ImageView) findViewById(R.id.ivReports)).setImageResource(R.drawable.reports2);

        wvGraphs = (WebView) findViewById(R.id.wvGraphs);
        WebSettings webSettings = wvGraphs.getSettings();
        // JavaScript is enabled so scripts in the loaded page can run. LOAD_NO_CACHE makes each
        // load fetch from the network.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // The base address comes from the api.server system property, with a built-in default.
        // Filters are added as given, for example a brand of "X" with no other filters adds only
        // "&Brand=X" after the user.
        String sUrl = System.getProperty("api.server", "https://portal.example/") + "quonda/audit-progression.php?User=" + App.sUser;
        if(sBrand != null && !sBrand.equalsIgnoreCase(""))
            sUrl += "&Brand=" + sBrand;
        if(sVendor != null && !sVendor.equalsIgnoreCase(""))
            sUrl += "&Vendor=" + sVendor;
        if(sDateRange != null && !sDateRange.equalsIgnoreCase(""))
            sUrl += "&DateRange=" + sDateRange;
        if(sAudits != null && !sAudits.equalsIgnoreCase(""))
            sUrl += "&Audits=" + sAudits;
        if(sAuditCode != null && !sAuditCode.equalsIgnoreCase(""))
            sUrl += "&AuditCode=" + sAuditCode;
        
        // loadUrl returns at once, and its callbacks arrive later on the UI thread. So the client
        // set just below, in the same onCreate call, still receives this load's events.
        wvGraphs.loadUrl(sUrl);
        wvGraphs.clearCache(true);
        wvGraphs.clearHistory();
        wvGraphs.setVerticalScrollBarEnabled(false);
        wvGraphs.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    pbLoading.hide();
                    pbLoading.dismiss();
                } catch (Exception oException) {}
                super.onPageFinished(view, url);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs on each page start, including the error page. Every run replaces the
                // pbLoading reference with a new box.
                pbLoading =  ProgressBox.show(AuditProgression.this, true);
                super.onPageStarted(view, url, favicon);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                try {
                    pbLoading.hide();
                    pbLoading.dismiss();
                } catch (Exception oException) {}

                // Loading the error page fires onPageStarted and onPageFinished again, so a new
                // box is shown and then dismissed.
                view.loadUrl("file:///android_asset/error.html");
            }
        });
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        if (App.sUser.equalsIgnoreCase(""))
            finish();

        // Only shows a warning; the page load is neither blocked nor retried.
        if(!Common.checkInternetConnection(getBaseContext()))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }
    
}

/*
 * Shows the brand-progression report page in a WebView inside the HeaderFooter screen for the
 * logged-in user. onCreate reads optional filter extras from the launching intent, appends each
 * non-empty one to the report query, and loads the page with JavaScript on and caching off. A
 * progress box appears when a page starts loading and is dismissed when it finishes or fails. A
 * failed load is replaced by a bundled error page. On resume the screen closes when no user is
 * set, and a toast reports a missing internet connection.
 */
package com.dradaza.manager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

//===============================================================================================================
public class BrandProgression extends HeaderFooter {

    /**
     * A new box is created in each onPageStarted; the finish and error handlers dismiss the latest
     * one.
     */
    private ProgressBox pbLoading;

    private WebView wvGraphs;

    //===========================================================================================================
    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );

        setContentView( R.layout.brand_progression);

        // Without a logged-in user the activity finishes and loads no page.
        if ( ( App.sUser.equalsIgnoreCase( "" ) ) ) {
            finish();
            return;
        }

        // Any of these extras may be absent; null and empty values are both left out of the query.
        Intent objIntent = getIntent();
        String sBrand = objIntent.getStringExtra( "Brand" );
        String sVendor = objIntent.getStringExtra( "Vendor" );
        String sDateRange = objIntent.getStringExtra( "DateRange" );
        String sAudits = objIntent.getStringExtra( "Audits" );
        String sAuditCode = objIntent.getStringExtra( "AuditCode" );

        ((ImageView) findViewById(R.id.ivReports)).setImageResource( R.drawable.reports2 );

        wvGraphs = (WebView) findViewById(R.id.wvGraphs);
        WebSettings settings = wvGraphs.getSettings();

        // JavaScript is enabled for the served page, and LOAD_NO_CACHE makes each visit fetch it
        // again.
        settings.setJavaScriptEnabled( true );
        settings.setLightTouchEnabled( true );
        settings.setCacheMode( WebSettings.LOAD_NO_CACHE );
        settings.setBuiltInZoomControls( false );
        settings.setLoadsImagesAutomatically( true );
        settings.setRenderPriority( WebSettings.RenderPriority.HIGH );

        // Query values are encoded, so a value holding '&', '=' or spaces stays one parameter.
        String sAPIUrl = System.getProperty("api.server", "https://reports.example/") + "quonda/brand-progression.php?User=" + App.sUser;

        // Example: a Brand of "A&B" and no other extras adds "&Brand=A%26B" after the user value.
        if ( ( sBrand != null ) && !sBrand.equalsIgnoreCase( "" ) )
            sAPIUrl += "&Brand=" + Uri.encode( sBrand );
        if ( ( sVendor != null ) && !sVendor.equalsIgnoreCase( "" ) )
            sAPIUrl += "&Vendor=" + Uri.encode( sVendor );
        if ( ( sDateRange != null ) && !sDateRange.equalsIgnoreCase( "" ) )
            sAPIUrl += "&DateRange=" + Uri.encode( sDateRange );
        if ( ( sAudits != null ) && !sAudits.equalsIgnoreCase( "" ) )
            sAPIUrl += "&Audits=" + Uri.encode( sAudits );
        if ( ( sAuditCode != null ) && !sAuditCode.equalsIgnoreCase( "" ) )
            sAPIUrl += "&AuditCode=" + Uri.encode( sAuditCode );

        wvGraphs.loadUrl( sAPIUrl );

        wvGraphs.clearCache( true );
        wvGraphs.clearHistory();
        wvGraphs.setVerticalScrollBarEnabled( false );

        wvGraphs.setWebViewClient( new WebViewClient() {

            @Override
            public void onPageFinished( WebView view , String url ) {

                try {
                    // Wrapped because the box is null if no start event has arrived yet, or may
                    // already be dismissed.
                    pbLoading.hide();
                    pbLoading.dismiss();
                } catch (Exception e) { }
                super.onPageFinished( view , url );
            }

            @Override
            public void onPageStarted( WebView view , String url , Bitmap favicon ) {
                pbLoading = ProgressBox.show( BrandProgression.this , true );
                super.onPageStarted( view , url , favicon );
            }

            @Override
            public void onReceivedError( WebView view , int errorCode , String description , String failingUrl ) {

                super.onReceivedError( view , errorCode , description , failingUrl );

                try {
                    pbLoading.hide();
                    pbLoading.dismiss();
                } catch (Exception e) { }

                // Loading the error page starts and finishes its own load, so it shows and then
                // dismisses a fresh progress box.
                view.loadUrl( "file:///android_asset/error.html" );
            }
        } );
    }

    //===========================================================================================================
    @Override
    protected void onResume() {

        super.onResume();

        // finish does not return here, so the connection check below still runs and may show a
        // toast.
        if ( ( App.sUser.equalsIgnoreCase( "" ) ) )
            finish();

        if ( !Common.checkInternetConnection( getBaseContext() ) )
            Toast.makeText( getBaseContext() , "Internet Connection Not Available!" , Toast.LENGTH_LONG ).show();
    }

}
//===============================================================================================================

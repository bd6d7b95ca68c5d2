/*
 * Shows defect-type graphs from the server in a WebView, with a grid of matching defect pictures
 * below it and a full-screen zoom overlay for a tapped picture. The filters arrive as intent
 * extras and are used twice: once in the page URL and once in a GetPictures request for the grid.
 * Page loads and picture requests share the iRequests counter, so one progress box stays up until
 * the last of them finishes. The page drives the screen through the "Android" bridge: it can
 * re-filter the pictures by defect type, toggle the progress box, or hand the filters back to the
 * caller.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefectTypes extends HeaderFooter {
    private GridView gvPictures;
    /**
     * Parallel to sTitles: index i in both lists describes the same picture. Both are cleared and
     * refilled together in onPostExecute, and the click handler reads both at the same position.
     */
    private ArrayList<String> sPictures = new ArrayList<>();
    private ArrayList<String> sTitles = new ArrayList<>();
    private ImageAdapter iaPictures;
    /**
     * Number of pending page loads and picture requests. A box is shown when it rises from 0, and
     * the request that finds it at 1 dismisses the box before dropping it to 0.
     */
    private int iRequests = 0;
    private WebView wvGraphs;
    /**
     * Shared by page loads, picture requests, the zoom view and the bridge; each new show replaces
     * the reference, so hide and dismiss act on the latest box.
     */
    private ProgressBox pbLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.defect_types);

        if(App.sUser.equalsIgnoreCase(""))
            finish();

        // Any extra may be null when the caller did not supply it. The URL code below skips null
        // or empty values, while GetPictures receives them unchanged.
        final Intent intent = getIntent();
        final String sBrand = intent.getStringExtra("Brand");
        final String sVendor = intent.getStringExtra("Vendor");
        final String sDateRange = intent.getStringExtra("DateRange");
        final String sAudits = intent.getStringExtra("Audits");
        final String sAuditCode = intent.getStringExtra("AuditCode");

        ImageView ivReports = (ImageView) findViewById(R.id.ivReports);
        ivReports.setImageResource(R.drawable.reports2);

        gvPictures = (GridView) findViewById(R.id.gvPictures);
        gvPictures.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter item is the thumbnail URL; the title comes from the parallel list at
                // the same position.
                zoomPicture(v, iaPictures.getItem(position), sTitles.get(position));
            }
        });

        wvGraphs = findViewById(R.id.wvGraphs);
        final WebSettings wsGraphs = wvGraphs.getSettings();
        wsGraphs.setJavaScriptEnabled(true);
        wsGraphs.setLightTouchEnabled(true);
        // With no cache, each load fetches freshly drawn graphs from the server.
        wsGraphs.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wsGraphs.setBuiltInZoomControls(false);
        wsGraphs.setLoadsImagesAutomatically(true);
        wsGraphs.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Each value is encoded, so a space, '&' or '=' in it stays inside its own parameter.
        String sURL = System.getProperty("api.server", "https://app.apparel-portal.example/") + "quonda/defect-types.php?User=" + App.sUser;
        // Missing or empty filters are left out: with Brand "X" and the rest null, the URL ends
        // "?User=<user>&Brand=X".
        if (sBrand != null && !sBrand.equalsIgnoreCase(""))
            sURL += "&Brand=" + Uri.encode(sBrand);
        if (sVendor != null && !sVendor.equalsIgnoreCase(""))
            sURL += "&Vendor=" + Uri.encode(sVendor);
        if (sDateRange != null && !sDateRange.equalsIgnoreCase(""))
            sURL += "&DateRange=" + Uri.encode(sDateRange);
        if (sAudits != null && !sAudits.equalsIgnoreCase(""))
            sURL += "&Audits=" + Uri.encode(sAudits);
        if (sAuditCode != null && !sAuditCode.equalsIgnoreCase(""))
            sURL += "&AuditCode=" + Uri.encode(sAuditCode);
        wvGraphs.loadUrl(sURL);
        wvGraphs.clearCache(true);
        // The cleared history leaves no earlier page to go back to inside the WebView, and
        // onKeyDown passes keys on unchanged.
        wvGraphs.clearHistory();
        wvGraphs.setVerticalScrollBarEnabled(false);

        // Registers the JavaScript instance under the name "Android", so the page's script can
        // call its @JavascriptInterface methods.
        wvGraphs.addJavascriptInterface(new JavaScript(this), "Android");

        wvGraphs.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Releases the slot taken in onPageStarted. With the page and the picture request
                // both pending, iRequests is 2: the first to finish leaves 1, and the second sees
                // 1, dismisses the box and leaves 0.
                try { if (iRequests == 1) { pbLoading.hide(); pbLoading.dismiss(); }  iRequests--; } catch (Exception ignored) { }
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Only the first pending request creates a box; later ones just add to the count.
                if (iRequests == 0)
                    pbLoading = ProgressBox.show(DefectTypes.this, true);
                iRequests++;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                // The slot is released here because the error page loaded next starts its own load
                // and takes a new slot in onPageStarted.
                try { if (iRequests == 1) { pbLoading.hide(); pbLoading.dismiss(); }  iRequests--; } catch (Exception ignored) { }

                view.loadUrl("file:///android_asset/error.html");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Uri uri = Uri.parse(url);

                // Links on the same host as the configured server stay in the WebView. Any other
                // link, including one whose URI has no host, is handed to another app through
                // ACTION_VIEW.
                if (Uri.parse(System.getProperty("api.server", "https://app.apparel-portal.example/")).getHost().equals(uri.getHost())) {
                    // This is my WEB site, so do not override; just let WebView load the page
                    return false;
                }

                // Otherwise, the link is not for a page on my WEB site, so launch another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            }
        });

        // The sixth parameter is the defect type; an empty string here asks for pictures with no
        // defect type filter. Like the bridge's request, this one takes a slot in iRequests.
        if (iRequests == 0) pbLoading = ProgressBox.show(this, true);
        iRequests++;
        // The parameter order must match the indices 0 to 5 read in doInBackground.
        new GetPictures().execute(sBrand, sVendor, sDateRange, sAudits, sAuditCode, "");
    }

    /**
     * Back first closes the zoom overlay when it is open; only a back press with the overlay
     * hidden leaves the screen.
     */
    public void onBackPressed() {
        LinearLayout llZoom = (LinearLayout) findViewById(R.id.llZoom);

        if (llZoom.getVisibility() == View.VISIBLE) llZoom.setVisibility(View.GONE);
        else super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(App.sUser.equalsIgnoreCase(""))
            finish();

        // Only warns the user; nothing is reloaded when the connection returns.
        if(!Common.checkInternetConnection(getBaseContext()))
            Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the full-size picture in the overlay. The full-size URL is the thumbnail URL with
     * "thumbs/" removed, so ".../thumbs/a.jpg" becomes ".../a.jpg".
     */
    public void zoomPicture(View ivThumb, String sUrl, String sTitle) {
        LinearLayout llZoom = (LinearLayout) findViewById(R.id.llZoom);
        TouchImageView ivZoom = (TouchImageView) findViewById(R.id.ivZoom);

        TextView lbTitle = (TextView) findViewById(R.id.tvTitle);
        lbTitle.setText(Html.fromHtml(sTitle));

        // Clearing the image first stops the previously zoomed picture from showing while the new
        // one loads.
        ivZoom.setImageResource(android.R.color.transparent);

        // This box is outside the iRequests count; the Glide listener closes it on both success
        // and failure.
        pbLoading = ProgressBox.show(this, true);

        // Keying the signature on the URL ties Glide's cache entry to that exact address.
        GlideApp.with(this).load(sUrl.replace("thumbs/", "")).signature(new ObjectKey(sUrl.replace("thumbs/", ""))).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                try { pbLoading.hide(); pbLoading.dismiss(); } catch (Exception ignored) { }

                // Returning false lets Glide still show the placeholder or error drawable itself.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                try { pbLoading.hide(); pbLoading.dismiss(); } catch (Exception ignored) { }

                return false;
            }
        }).into(ivZoom);

        // The overlay becomes visible at once, before the image arrives, with the progress box
        // over it.
        llZoom.setVisibility(View.VISIBLE);
    }

    public class JavaScript {
        Context context;

        JavaScript(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void showProgressBox() {
            // Unlike the WebView callbacks, this does not touch iRequests. showDefectTypePictures
            // also calls it when the count is 0.
            pbLoading = ProgressBox.show(context, true);
        }

        @JavascriptInterface
        public void hideProgressBox() {
            try {
                pbLoading.hide();
                pbLoading.dismiss();
            } catch (Exception e) {
                // Ignore
            }
        }

        @JavascriptInterface
        public void backToDefectRateGraph(String sBrand, String sVendor, String sDateRange, String sAudits, String sAuditCode) {
            final Intent intent = getIntent();
            intent.putExtra("Brand", sBrand);
            intent.putExtra("Vendor", sVendor);
            intent.putExtra("DateRange", sDateRange);
            intent.putExtra("Audits", sAudits);
            intent.putExtra("AuditCode", sAuditCode);
            setResult(RESULT_OK, intent);
            finish();
        }

        @JavascriptInterface
        public void showDefectTypePictures(final String sBrand, final String sVendor, final String sDateRange, final String sAudits, final String sAuditCode, final String sDefectType) {
            // The page calls this on the WebView's bridge thread; the WebView, the progress box
            // and the request count are used on the UI thread only.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (iRequests == 0) showProgressBox();
                    iRequests++;

                    new GetPictures().execute(sBrand, sVendor, sDateRange, sAudits, sAuditCode, sDefectType);

                    // Built the same way as the URL in onCreate, with DefectType added when the
                    // page supplies one.
                    String sURL = System.getProperty("api.server", "https://app.apparel-portal.example/") + "quonda/defect-types.php?User=" + App.sUser;
                    if (sBrand != null && !sBrand.equalsIgnoreCase(""))
                        sURL += "&Brand=" + Uri.encode(sBrand);
                    if (sVendor != null && !sVendor.equalsIgnoreCase(""))
                        sURL += "&Vendor=" + Uri.encode(sVendor);
                    if (sDateRange != null && !sDateRange.equalsIgnoreCase(""))
                        sURL += "&DateRange=" + Uri.encode(sDateRange);
                    if (sAudits != null && !sAudits.equalsIgnoreCase(""))
                        sURL += "&Audits=" + Uri.encode(sAudits);
                    if (sAuditCode != null && !sAuditCode.equalsIgnoreCase(""))
                        sURL += "&AuditCode=" + Uri.encode(sAuditCode);
                    if (sDefectType != null && !sDefectType.equalsIgnoreCase(""))
                        sURL += "&DefectType=" + Uri.encode(sDefectType);
                    wvGraphs.loadUrl(sURL);
                }
            });
        }
    }

    /**
     * Fetches the picture list for the six filters off the UI thread, then rebuilds the grid on
     * it.
     */
    private class GetPictures extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... sParams) {
            // Offline, the empty string reaches onPostExecute, where new JSONObject("") throws
            // JSONException and shows the retry toast.
            if (!Common.checkInternetConnection(getBaseContext())) return "";

            ContentValues params = new ContentValues();

            params.put("Brand", sParams[0]);
            params.put("Vendor", sParams[1]);
            params.put("DateRange", sParams[2]);
            params.put("Audits", sParams[3]);
            params.put("AuditCode", sParams[4]);
            // An empty DefectType, as passed from onCreate, requests pictures of all defect types.
            params.put("DefectType", sParams[5]);

            return API.POST("quonda/defect-pictures.php", params);
        }

        @Override
        protected void onPostExecute(String sResponse) {
            try {
                JSONObject json = new JSONObject(sResponse);
                // Status is compared without case. Any other status shows the server's Message,
                // and a missing key falls into the JSONException toast.
                if (json.getString("Status").equalsIgnoreCase("OK")) {
                    // Clearing only on an OK response means a failed request leaves the previous
                    // grid in place.
                    sPictures.clear();
                    sTitles.clear();

                    JSONArray aPictures = json.getJSONArray("Pictures");

                    if (aPictures.length() > 0) {
                        for (int i = 0; i < aPictures.length(); i++) {
                            String sTitle = aPictures.getJSONObject(i).getString("Title");
                            String sURL = aPictures.getJSONObject(i).getString("URL");
                            sPictures.add(sURL);
                            sTitles.add(sTitle);
                        }
                    }

                    // A fresh adapter makes the GridView re-read the count from the refilled
                    // lists.
                    iaPictures = new ImageAdapter(getBaseContext());
                    gvPictures.setAdapter(iaPictures);
                } else
                    Toast.makeText(getBaseContext(), json.getString("Message"), Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            // This releases the slot taken by onCreate or showDefectTypePictures.
            try { if (iRequests == 1) { pbLoading.hide(); pbLoading.dismiss(); }  iRequests--; } catch (Exception ignored) { }
        }
    }

    /**
     * Reads the activity's sPictures directly rather than keeping its own copy, so it reflects
     * whatever onPostExecute last stored.
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;

        public ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return sPictures.size();
        }

        public String getItem(int position) {
            return sPictures.get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views are reused as they are; only new ones get the fixed 240-pixel height
            // and centre crop.
            if (convertView == null) {
                imageView = new ImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
                imageView.setPadding(0, 0, 0, 0);
            } else {
                imageView = (ImageView) convertView;
            }

            // thumbnail(0.2f) first shows a copy at 20% of full size. Loading into a recycled view
            // replaces any Glide request still pending for it.
            GlideApp.with(DefectTypes.this).load(sPictures.get(position)).signature(new ObjectKey(sPictures.get(position))).thumbnail(0.2f).placeholder(R.drawable.no_image).transition(DrawableTransitionOptions.withCrossFade()).into(imageView);

            return imageView;
        }
    }
}

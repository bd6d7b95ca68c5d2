/*
 * Runs a paged purchase-order search and shows the results as a list with a detail panel. Search
 * criteria arrive as intent extras. GetPos posts them with the current page number, appends each
 * returned row to vPos and refreshes the adapter. Scrolling to the end of the list requests the
 * next page until a short or empty page sets iPageNo to 0. Tapping a row, or a search that yields
 * exactly one row, fills the detail panel through showPoDetails, which also stores the chosen Po
 * on the schedule-audit image for scheduleAudit to read later.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoSearchResults extends HeaderFooter {
	private CustomAdapter caAdapter;
	private LayoutInflater liInflator;
	/**
	 * Next page to request, counting from 1; 0 means the server has no more rows, which stops the
	 * scroll listener from starting further loads.
	 */
	private int iPageNo = 1;
	private String sFromDate, sToDate, sDateType, sVendor, sUnit, sBrand, sOrderNo, sStyleNo;
	private ProgressBox pbLoading;
	/**
	 * Backs the adapter directly, so rows added here appear in the list once notifyDataSetChanged
	 * is called; it is only grown on the UI thread in onPostExecute.
	 */
	private Vector <Po> vPos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.po_search_results);
		((ImageView) findViewById(R.id.ivPoSearch)).setImageResource(R.drawable.po_search2);
		
		if (App.sUser.equalsIgnoreCase("")) finish();
		
		// Get Intent Data
		Intent iPoSearchResults = getIntent();
		sFromDate = iPoSearchResults.getStringExtra("FromDate");
		sToDate = iPoSearchResults.getStringExtra("ToDate");
		sDateType = iPoSearchResults.getStringExtra("DateType");
		sVendor = iPoSearchResults.getStringExtra("Vendor");
		sUnit = iPoSearchResults.getStringExtra("Unit");
		sBrand = iPoSearchResults.getStringExtra("Brand");
		sOrderNo = iPoSearchResults.getStringExtra("OrderNo");
		sStyleNo = iPoSearchResults.getStringExtra("StyleNo");
		
		liInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vPos = new Vector <Po> ();
		vPos.clear();
		
		caAdapter = new CustomAdapter(this, R.layout.po_search_results_list_view, R.id.tvPo, vPos);
		ListView lvPos = ((ListView) findViewById(R.id.lvPos));
		lvPos.setAdapter(caAdapter);
		lvPos.setTextFilterEnabled(true);
		
		// Add Item Click Listener
		lvPos.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int iPosition, long id) {
				Po objPo = caAdapter.getItem(iPosition);
				showPoDetails(objPo);
			}
		}); 
		
		// Animate Alpha for TextView (tvLoading)
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		// Fading from opaque to transparent over 600 ms, then reversing forever, makes the loading
		// text blink.
		anim.setDuration(600);
		anim.setInterpolator(new LinearInterpolator());
		anim.setRepeatMode(Animation.REVERSE);
		anim.setRepeatCount(Animation.INFINITE);
		((TextView) findViewById(R.id.tvLoading)).startAnimation(anim);
		
		// Scroll to Bottom Listener
        ((ListView) findViewById(R.id.lvPos)).setOnScrollListener(new AbsListView.OnScrollListener() { 
	        @Override
	        public void onScroll(AbsListView view, int iFirstVisibleItem, int iVisibleItems, int iTotalItems) {
	        	// Check Internet Connectivity
	    		if(!Common.checkInternetConnection(getBaseContext())) return;
	            
	    		// A fetch is due when the last row is on screen, e.g. first visible 20 plus 5
	    		// visible equals 25 total. Requiring a non-empty list keeps this from racing the
	    		// first load started in onCreate, and an iPageNo of 0 means no pages remain.
	    		LinearLayout llLoading = (LinearLayout) findViewById(R.id.llLoading);
	    		
	    		// If Reached End of List View, Get Next Set Data
                if ((iFirstVisibleItem + iVisibleItems == iTotalItems) && iTotalItems > 0 && iPageNo >= 1) {
                	// The footer doubles as an in-flight flag: onScroll fires repeatedly while the
                	// last row stays visible, so a visible footer means a request is already
                	// running and another must not start until onPostExecute hides it.
                	if (llLoading.getVisibility() == View.VISIBLE) return;
                	llLoading.setVisibility(View.VISIBLE);
                	new GetPos().execute();
                }
	         }

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
        }); 
        
      //Show Progress Dialog Box
      	pbLoading = ProgressBox.show(this);
        // The first page is loaded here under the full-screen progress box; later pages show only
        // the llLoading footer.
        new GetPos().execute();	
	}
	
	@Override
	public void onBackPressed() { 
		// With several results, Back closes the PO Details first
		if (vPos.size() > 1) {
			// With one result the panel opens automatically and there is no list worth returning
			// to, so Back leaves the activity directly.
			if (((ScrollView) findViewById(R.id.svPoDetails)).getVisibility() == View.VISIBLE) 
				((ScrollView) findViewById(R.id.svPoDetails)).setVisibility(View.GONE);
			else
				super.onBackPressed();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (App.sUser.equalsIgnoreCase("")) finish();
		
		// Kill PB, if Activity is Recreated
		if (vPos.size() > 0 && pbLoading.isShowing()) 
			try {
				// Once rows exist the first load has finished, so a box still showing is stale;
				// any exception from hiding or dismissing it is ignored.
				pbLoading.hide();
        		pbLoading.dismiss();
			}
			catch (Exception ex) {}
	}
	
	/**
	 * Opens the detail panel over the list. A null Po shows the not-found text under a red header
	 * and hides the PLM section; otherwise each Po field is copied into llPoDetails. The header
	 * shows the searched order number, or the style number when no order number was given.
	 */
	public void showPoDetails(Po objPo) {
		((ScrollView) findViewById(R.id.svPoDetails)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tvOrderNo)).setText(sOrderNo.equalsIgnoreCase("") ? sStyleNo : sOrderNo);
		
		if (objPo == null) { // No Records Fetched
			((TextView) findViewById(R.id.tvOrderDetails)).setText("Unable to Locate PO on Inspection Portal");
			((TextView) findViewById(R.id.tvOrderDetails)).setBackgroundColor(Color.parseColor("#ffffff"));
			((TextView) findViewById(R.id.tvOrderNo)).setBackgroundColor(Color.parseColor("#FC2F00"));
			((LinearLayout) findViewById(R.id.llPlmData)).setVisibility(View.GONE); // Remove PLM Data Layout
		}
		else {
			((LinearLayout) findViewById(R.id.llPoDetails)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.llPlmData)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvOrderDetails)).setText("Order Details");
			
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvPoNo)).setText(objPo.sPoNo);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvVendor)).setText(objPo.sVendor);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvUnit)).setText(objPo.sUnit);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvBrand)).setText(objPo.sBrand);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvSeason)).setText(objPo.sSeason);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvStyle)).setText(objPo.sStyle);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvQuantity)).setText(String.valueOf(objPo.iQuantity));
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvCreationDate)).setText(objPo.sCreationDate);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvShippingDate)).setText(objPo.sShippingDate);
			((TextView) ((LinearLayout) findViewById(R.id.llPoDetails)).findViewById(R.id.tvSizes)).setText(objPo.sSizes);
			
			// Check if Styles Data Exits
			if (objPo.sStyleSpecs.equalsIgnoreCase("Y")) { // PLM Exists
    			((ImageView) findViewById(R.id.ivPlmData)).setImageResource(R.drawable.plm_data_yes);
				((TextView) findViewById(R.id.tvPlmData)).setText("PLM Data Exists");
			}
			else {
	    		((ImageView) findViewById(R.id.ivPlmData)).setImageResource(R.drawable.plm_data_no);
				((TextView) findViewById(R.id.tvPlmData)).setText("PLM Data Does\nNot Exist");
			}
			
			// Store PO Data in Tag
			((ImageView) findViewById(R.id.ivScheduleAudit)).setTag(objPo);
		}
	}
	
	@Override
	public void scheduleAudit(View vButton) {
		// Reads the Po that showPoDetails stored on ivScheduleAudit, so the panel must have been
		// filled with a real Po before this runs.
		Po objPo = (Po) ((ImageView) findViewById(R.id.ivScheduleAudit)).getTag();
		Intent iSchedule = new Intent(getApplicationContext(), AddSchedule.class);
		iSchedule.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// CLEAR_TOP reuses an AddSchedule already in the task by closing the activities above it,
		// instead of stacking a new copy.
		iSchedule.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Set Data / Intent to Move to Next Activity
		iSchedule.putExtra("BrandId", objPo.iBrandId);
		iSchedule.putExtra("Brand", objPo.sBrand);
		iSchedule.putExtra("VendorId", objPo.iVendorId);
		iSchedule.putExtra("Vendor", objPo.sVendor);
		iSchedule.putExtra("UnitId", objPo.iUnitId);
		iSchedule.putExtra("Unit", objPo.sUnit);
		iSchedule.putExtra("StyleId", objPo.iStyleId);
		// Style is sent as display text combining style and season, e.g. style A12 and season Fall
		// give "A12 (Fall)".
		iSchedule.putExtra("Style", objPo.sStyle + " (" + objPo.sSeason + ")");
		iSchedule.putExtra("PoId", objPo.iPoId);
		iSchedule.putExtra("Po", objPo.sPoNo);
		
		startActivity(iSchedule);
	}

	/**
	 * Fetches one page for the current iPageNo: doInBackground runs the POST off the UI thread,
	 * and onPostExecute parses the reply on the UI thread and updates vPos, the paging state and
	 * the progress views.
	 */
	private class GetPos extends AsyncTask <Void, Void, String> {
		protected String doInBackground(Void... sParams) {
			ContentValues cvParameters = new ContentValues();
			cvParameters.put("DateType", sDateType);
			cvParameters.put("FromDate", sFromDate);
			cvParameters.put("ToDate", sToDate);
			// Parameter names pair with fields as shown: the request's Parent receives sVendor and
			// its Vendor receives sUnit.
			cvParameters.put("Parent", sVendor);
			cvParameters.put("Vendor", sUnit);
			cvParameters.put("Brand", sBrand);
			cvParameters.put("OrderNo", sOrderNo);
			cvParameters.put("Style", sStyleNo);
			// iPageNo is read when the task runs, so the request carries the increment made after
			// the previous page.
			cvParameters.put("PageId", String.valueOf(iPageNo));
			
			return API.POST("quonda/search.php", cvParameters);
		}
		
		protected void onPostExecute(String sResponse) {
			// Check Response
			try {
				JSONObject joResponse = new JSONObject(sResponse);
				
				// Any status other than OK shows the server's Message and closes the screen,
				// discarding rows already loaded.
				if (joResponse.getString("Status").equalsIgnoreCase("OK")) {
					Po objPo = null;
					JSONArray jaPos = joResponse.getJSONArray("Pos");
						
					// An empty page also disables further paging. This covers the case where the
					// previous page held exactly 25 rows; the error panel shows only when no PO
					// is listed at all.
					if (jaPos.length() == 0) {	// If Empty List
						if (vPos.size() == 0) showPoDetails(null);
						iPageNo = 0;	// No More Pages
					}
					else {
						// Rows are appended in server order. After the loop, a page shorter than
						// 25 ends paging, e.g. 60 matches arrive as 25, 25 and 10, leaving iPageNo
						// at 2, 3 and then 0.
						for(int i = 0; i <= jaPos.length() - 1; i++) {
							objPo = new Po(jaPos.getJSONObject(i).getString("PoNo"), jaPos.getJSONObject(i).getString("Vendor"), 
									jaPos.getJSONObject(i).getString("Unit"), jaPos.getJSONObject(i).getString("Brand"),
									jaPos.getJSONObject(i).getString("Style"), jaPos.getJSONObject(i).getString("Season"),
									jaPos.getJSONObject(i).getString("Sizes"), jaPos.getJSONObject(i).getString("ShippingDate"),
									jaPos.getJSONObject(i).getString("CreatedDate"), jaPos.getJSONObject(i).getString("StyleSpecs"),
									Integer.valueOf(jaPos.getJSONObject(i).getString("PoId")), 
									Integer.valueOf(jaPos.getJSONObject(i).getString("VendorId")),
									Integer.valueOf(jaPos.getJSONObject(i).getString("UnitId")), 
									Integer.valueOf(jaPos.getJSONObject(i).getString("BrandId")),
									Integer.valueOf(jaPos.getJSONObject(i).getString("StyleId")),
									Integer.valueOf(jaPos.getJSONObject(i).getString("Quantity"))); 
							
							vPos.add(objPo);
						}
						
						// Get "Pages Details" for Getting Next Set of Data, if Available
						if (jaPos.length() < 25)
							iPageNo = 0; // Disable Load More - No  More Records
						else 
							iPageNo++; // Increase Page No for Loading Next Set of Data
						
						// The auto-open check below uses the total size, so it fires only when the
						// first page returned exactly one row; later pages follow a full page of
						// 25.
						caAdapter.notifyDataSetChanged(); // Force Adapter to Refresh List View Display
						
						// If One Result, Show
						if (vPos.size() == 1)
							showPoDetails(vPos.get(0));
					}
				}
				else {
	    			Toast.makeText(getBaseContext(), joResponse.getString("Message"), Toast.LENGTH_LONG).show();
					finish();
				}
			}
			catch(JSONException e) {
	    		// A reply that is not valid JSON, or lacks an expected key, ends the activity the
	    		// same way as a server error.
	    		Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
				finish();
			}    
        	
      		// Hide and Destroy Progress Box
			try {
	      		((LinearLayout) findViewById(R.id.llLoading)).setVisibility(View.GONE);
	    		// Runs on every path, including after finish(), so both the footer and the
	    		// first-load box are cleared; any exception here is ignored.
	    		pbLoading.hide();
				pbLoading.dismiss();
			}
			catch (Exception ex) {}
		}
	}
	
	/**
	 * Renders each Po as a row, reusing recycled row views with a ViewHolder kept in the view's
	 * tag so child lookups are not repeated on each bind.
	 */
	private class CustomAdapter extends ArrayAdapter <Po> {
		Context context;

		public CustomAdapter(Context context, int resource, int textViewResourceId, List <Po> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Assign Data to List View Item
			Po objPo = getItem(position);
			liInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// ViewHolder Pattern Implementation
			ViewHolder viewHolder;
			if (convertView == null) {
				// Inflating with a null parent means the row root's XML layout parameters are not
				// applied.
				convertView = liInflator.inflate(R.layout.po_search_results_list_view, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// Set List Row Background
			if (position % 2 == 0) // Even Row
				convertView.setBackgroundResource(R.drawable.list_even_row);
			else
				convertView.setBackgroundResource(R.drawable.list_odd_row);
			
			// Backgrounds are set on every bind, not only at inflation, because a recycled view
			// may last have shown a row of the other parity.
			viewHolder.getPoNo().setText(objPo.sPoNo);
			viewHolder.getVendor().setText(objPo.sVendor);
			viewHolder.getBrand().setText(objPo.sBrand);
			viewHolder.getQuantity().setText("Qty: " + objPo.iQuantity);
			viewHolder.getStyle().setText(objPo.sStyle);
			viewHolder.getSeason().setText(objPo.sSeason);
			viewHolder.getShippingDate().setText(objPo.sShippingDate);
			viewHolder.getIcon().setImageResource(R.drawable.arrow);
			return convertView;
		}
		
		/**
		 * Each getter finds its child view on first use and caches it, so a recycled row view
		 * calls findViewById once per child.
		 */
		private class ViewHolder {
			private View vPo;
			private TextView tvPoNo = null;
			private TextView tvVendor = null;
			private TextView tvBrand = null;
			private TextView tvStyle = null;
			private TextView tvSeason = null;
			private TextView tvShippingDate = null;
			private TextView tvQuantity = null;
			private ImageView ivIcon = null;

			public ViewHolder(View vRow) {
				vPo = vRow;
			}
		
			public TextView getPoNo() {
				if (tvPoNo == null)
					tvPoNo = (TextView) vPo.findViewById(R.id.tvPoNo);
				return tvPoNo;
			}
			
			public TextView getVendor() {
				if (tvVendor == null) {
					tvVendor = (TextView) vPo.findViewById(R.id.tvVendor);
				}
				return tvVendor;
			}		
			
			public TextView getBrand() {
				if (tvBrand == null)
					tvBrand = (TextView) vPo.findViewById(R.id.tvBrand);
				return tvBrand;
			}
			
			public TextView getQuantity() {
				if (tvQuantity == null)
					tvQuantity = (TextView) vPo.findViewById(R.id.tvQuantity);
				return tvQuantity;
			}
			
			public ImageView getIcon() {
				if (ivIcon == null)
					ivIcon = (ImageView) vPo.findViewById(R.id.ivIcon);
				return ivIcon;
			}
			
			public TextView getShippingDate() {
				if (tvShippingDate == null)
					tvShippingDate = (TextView) vPo.findViewById(R.id.tvShippingDate);
				return tvShippingDate;
			}		
			
			public TextView getStyle() {
				if (tvStyle == null)
					tvStyle = (TextView) vPo.findViewById(R.id.tvStyle);
				return tvStyle;
			}

			public TextView getSeason() {
				if (tvSeason == null)
					tvSeason = (TextView) vPo.findViewById(R.id.tvSeason);
				return tvSeason;
			}			
		}
	}
			

	/**
	 * Holds one search result built from a JSON row in onPostExecute; its ids go to AddSchedule,
	 * and its text fields fill the list row and detail panel.
	 */
	private class Po {
		protected String sPoNo, sVendor, sUnit, sBrand, sStyle, sSeason, sSizes, sShippingDate, sCreationDate, sStyleSpecs;
		protected int iQuantity, iPoId, iVendorId, iUnitId, iBrandId, iStyleId;
		
		protected Po(String _sPoNo, String _sVendor, String _sUnit, String _sBrand, String _sStyle, String _sSeason, String _sSizes,
				String _sShippingDate, String _sCreationDate, String _sStyleSpecs, int _iPoId, int _iVendorId, int _iUnitId,
				int _iBrandId, int _iStyleId, int _iQuantity) {	
			sPoNo = _sPoNo;
			sVendor = _sVendor;
			sUnit = _sUnit;
			sBrand = _sBrand;
			sStyle = _sStyle;
			sSeason = _sSeason;
			sSizes = _sSizes;
			sShippingDate = _sShippingDate;
			sCreationDate = _sCreationDate;
			sStyleSpecs = _sStyleSpecs;
			iPoId = _iPoId;
			iVendorId = _iVendorId;
			iUnitId = _iUnitId;
			iBrandId = _iBrandId;
			iStyleId = _iStyleId;
			iQuantity =_iQuantity;
		}
		
		@Override
		public String toString() {
			// ArrayAdapter filtering, enabled on the list, matches against toString, so typed
			// filter text is compared with the PO number.
			return this.sPoNo;
		}			
	}
}

/*
 * Shows vendor and auditor locations from a server API as markers on a Google map, with audit
 * details for the tapped auditor. onCreate loads the layout and requests the map; onMapReady
 * configures it and starts an unfiltered GetLocations load, and the four button handlers start
 * filtered loads. GetLocations posts the filter off the main thread, then clears the map, stores
 * the filter in sType, moves the camera, adds markers and fills the summary line. MapPopup reads
 * sType: for unfiltered loads it shows the marker's title and snippet in the info window;
 * otherwise it parses the snippet as a JSON list of audits and shows them in the llDetails panel
 * through CustomAdapter. gMap, sType, mClicked, llDetails and vCustomList are shared between these
 * steps.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwarmMode extends HeaderFooter implements OnMapReadyCallback
{
	/**
	 * Null until onMapReady runs; the button handlers return early while it is null.
	 */
	private GoogleMap gMap;
	private ProgressBox pbLoading;
	private LayoutInflater liInflator;
	/**
	 * Filter of the last load whose Status was OK; an empty value means the unfiltered view. A
	 * failed load leaves it unchanged.
	 */
	private String sType = "";
	/**
	 * Marker whose info window was last built by MapPopup; the panel click and back handling hide
	 * its window.
	 */
	private Marker mClicked = null;
	/**
	 * Camera target for every load; onCreate replaces it with the saved coordinates when both are
	 * set.
	 */
	private LatLng llMatrix = new LatLng(35.8617, 104.1954); // Centre of China
	/**
	 * Rows behind the audit list; each marker tap clears and refills this same Vector, and each
	 * adapter created in getInfoContents is built on it.
	 */
	private Vector<CustomRow> vCustomList;
	/**
	 * One audit parsed from an auditor marker's snippet; toString returns the audit code, so
	 * ArrayAdapter's default text is the code.
	 */
	private class CustomRow
	{
		protected String sAuditCode;
		protected String sAuditor;
		protected String sPo;
		protected String sAuditResult;
		
		protected CustomRow(String _sAuditCode, String _sAuditor, String _sPo, String _sAuditResult)
		{
		   sAuditCode = _sAuditCode;
		   sAuditor = _sAuditor;
		   sPo = _sPo;
		   sAuditResult = _sAuditResult;
		}
		
		@Override public String toString() 
		{ 
		   return sAuditCode;
		}
	}
	private class CustomAdapter extends ArrayAdapter<CustomRow> 
	{
		Context context;
		/**
		 * Caches the row's subviews, looking each up on first use only; it is stored in the row's
		 * tag, so a recycled row skips findViewById.
		 */
		private class ViewHolder 
		{
			private View vCustomListItem = null;
			private LinearLayout llStatus = null;
			private TextView tvAuditCode = null;
			private TextView tvAuditor = null;
			private TextView tvPo = null;
			
			public ViewHolder(View vRow) 
			{
				vCustomListItem = vRow;
			}
			
			public LinearLayout getStatus()
			{
				if(llStatus == null) llStatus = (LinearLayout) vCustomListItem.findViewById(R.id.llStatus);
				
				return llStatus;
			}

			public TextView getAuditCode()
			{
				if(tvAuditCode == null) tvAuditCode = (TextView) vCustomListItem.findViewById(R.id.tvAuditCode);
				
				return tvAuditCode;
			}
			
			public TextView getAuditor() 
			{
				if(tvAuditor == null) tvAuditor = (TextView) vCustomListItem.findViewById(R.id.tvAuditor);
				
				return tvAuditor;
			}
			
			public TextView getPo()
			{
				if(tvPo == null) tvPo = (TextView) vCustomListItem.findViewById(R.id.tvPo);
				
				return tvPo;
			}
		}

		public CustomAdapter(Context context, int resource, int textViewResourceId, List<CustomRow> objects) 
		{
			super(context, resource, textViewResourceId, objects);
			
			this.context = context;
		}

		/**
		 * Reuses a recycled row and its holder, or inflates a new one and tags it with a new
		 * holder, then binds the audit at this position.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			CustomRow s = getItem(position);
			ViewHolder holderT = null;
			
			// Overwrites the activity's liInflator field on every bind; MapPopup keeps the
			// inflater it was handed in onMapReady, so it is not affected.
			liInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			
			if(view == null) 
			{
				view = liInflator.inflate(R.layout.swarm_list_view, null);

	            holderT = new ViewHolder(view);
				view.setTag(holderT);
			}
			else
				 holderT = (ViewHolder) view.getTag();
	            
			// Rows alternate by position parity: positions 0 and 2 get the even background, 1 and
			// 3 the odd one.
			if(position % 2 == 0) view.setBackgroundResource(R.drawable.list_even_row);
			else view.setBackgroundResource(R.drawable.list_odd_row);
			
			// The content description carries the audit code to the click listener; an audit with
			// an empty result gets an empty description, so tapping it opens nothing.
			view.setContentDescription(!s.sAuditResult.equalsIgnoreCase("") ? s.sAuditCode : "");
			
			LinearLayout status = holderT.getStatus();

			// Result codes compare case-insensitively: P, A and B are green, F and C red, H
			// orange, and any other value, including empty, grey.
			if(s.sAuditResult.equalsIgnoreCase("P") || s.sAuditResult.equalsIgnoreCase("A") || s.sAuditResult.equalsIgnoreCase("B")) status.setBackgroundColor(Color.parseColor("#83af00"));
			else if(s.sAuditResult.equalsIgnoreCase("F") || s.sAuditResult.equalsIgnoreCase("C")) status.setBackgroundColor(Color.parseColor("#e40001"));
			else if(s.sAuditResult.equalsIgnoreCase("H")) status.setBackgroundColor(Color.parseColor("#fe7100"));
			else status.setBackgroundColor(Color.parseColor("#888888"));
			
			holderT.getAuditCode().setText(s.sAuditCode);
			holderT.getAuditor().setText(s.sAuditor);
			holderT.getPo().setText(s.sPo);

			// The listener reads the code from the view's content description rather than from s,
			// so a recycled row opens the audit it currently shows.
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					String sAuditCode = v.getContentDescription().toString();

					if(!sAuditCode.equalsIgnoreCase(""))
					{
						// The audit code is passed to AuditReport under the extra key "AuditCode".
						Intent iViewAudit = new Intent(getApplicationContext(), AuditReport.class);
						iViewAudit.putExtra("AuditCode", sAuditCode);

						startActivity(iViewAudit);
					}
				}
			});

			return view;
		}
	
	}
	
	private LinearLayout llDetails;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.swarm_mode);
		
		// finish() only asks for the activity to close; the setup below still runs.
		if(App.sUser.equalsIgnoreCase("")) finish();
		
		try
		{
			// getMapAsync calls onMapReady later; any exception here is swallowed, leaving gMap
			// null so the filter buttons do nothing.
			MapFragment mf = (MapFragment) getFragmentManager().findFragmentById(R.id.gMap);
			mf.getMapAsync(this);
        }
		catch(Exception e) { }
		
		ImageView ivSwarmMode = (ImageView) findViewById(R.id.ivSwarmMode);
		ivSwarmMode.setImageResource(R.drawable.swarm_mode2);

        // Double.parseDouble throws NumberFormatException if either saved value is not numeric.
        if(!App.LATITUDE.equalsIgnoreCase("") && !App.LONGITUDE.equalsIgnoreCase("")) llMatrix = new LatLng(Double.parseDouble(App.LATITUDE), Double.parseDouble(App.LONGITUDE));
		
		llDetails = (LinearLayout) findViewById(R.id.llDetails);
		// Tapping the panel closes the info window first and hides the panel 250 ms later, the
		// same delay that onBackPressed uses.
		llDetails.setOnClickListener(new View.OnClickListener() 
		{
		   	public void onClick(View v) 
		   	{
		   		mClicked.hideInfoWindow();

		   		llDetails.postDelayed(new Runnable() 
		   	    { 
		   	        public void run() 
		   	        { 
		   	        	llDetails.setVisibility(View.GONE);
		   	        }
		   	    }, 250);
		   	}
		});
		
		// MapPopup receives this inflater in onMapReady.
		liInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		vCustomList = new Vector<CustomRow>();
	}
	
	@Override
	public void onMapReady(GoogleMap map) 
	{
		gMap = map;
		// Every marker's info window is built by MapPopup from here on.
		gMap.setInfoWindowAdapter(new MapPopup(liInflator));

		gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); // Google Map Type (NORMAL, TERRAIN, HYBRID, SATELLITE, NONE)
       	gMap.getUiSettings().setZoomControlsEnabled(true);
       	gMap.getUiSettings().setCompassEnabled(true);
       	gMap.getUiSettings().setRotateGesturesEnabled(true);

       	// Tapping an open info window just closes it.
       	gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
       	{
       	    public void onInfoWindowClick(Marker mLocation) 
       	    {
       	    	mLocation.hideInfoWindow();  
       	    }
       	});
		   
       	try 
		{
			// Without location permission this throws SecurityException, which skips the progress
			// box and the initial load below, leaving the map empty until a filter button is
			// pressed.
			gMap.setMyLocationEnabled(true);

			pbLoading = ProgressBox.show(SwarmMode.this);
   		
			// An empty status selects the unfiltered request in GetLocations.
			new GetLocations().execute(new String[]{""});
	   	}
   		catch(SecurityException e) 
	   	{
	   	}
	}

	/**
	 * Button handlers: each shows a progress box and reloads the map with one status filter, which
	 * also sets sType for marker icons and info windows. A tap before the map is ready does nothing.
	 */
	public void allAudits(View v)
	{
		if(gMap == null) return;
    	pbLoading = ProgressBox.show(SwarmMode.this);

    	new GetLocations().execute(new String[]{"All"});
	}

	public void onGoingAudits(View v)
	{
		if(gMap == null) return;
    	pbLoading = ProgressBox.show(SwarmMode.this);

    	new GetLocations().execute(new String[]{"Current"});
	}

	public void failedAudits(View v)
	{
		if(gMap == null) return;
    	pbLoading = ProgressBox.show(SwarmMode.this);

    	new GetLocations().execute(new String[]{"Fail"});
	}
	
	public void finalAudits(View v)
	{
		if(gMap == null) return;
    	pbLoading = ProgressBox.show(SwarmMode.this);

    	new GetLocations().execute(new String[]{"Final"});
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes an open details panel or info window; only when neither is showing
		// does it leave the screen.
		if(llDetails.getVisibility() == View.VISIBLE || (mClicked != null && mClicked.isInfoWindowShown()))
		{
			if(mClicked != null) mClicked.hideInfoWindow();
			
			llDetails.postDelayed(new Runnable() 
			{ 
        		public void run() 
        		{ 
        			llDetails.setVisibility(View.GONE);
        		}
			}, 250);
		}
		else super.onBackPressed();
	}

	@Override
    protected void onResume()
    {
        super.onResume();

        // The login check runs again on every resume; a missing connection only shows a toast, and
        // the screen stays open.
        if(App.sUser.equalsIgnoreCase("")) finish();
        if(!Common.checkInternetConnection(getBaseContext())) Toast.makeText(getBaseContext(), "Internet Connection Not Available!", Toast.LENGTH_LONG).show();
    }
	
	/**
	 * Builds info window contents, either in the default bubble or, for filtered loads, in the
	 * llDetails panel.
	 */
	class MapPopup implements GoogleMap.InfoWindowAdapter 
	{
		LayoutInflater liPopup = null;
		 
		MapPopup(LayoutInflater inflater) 
		{
			this.liPopup = inflater;
		}
		
		@Override
		public View getInfoWindow(Marker mLocation) 
		{
	       // Returning null here makes the map draw its default frame around getInfoContents.
	       return null;
		}

		@Override
		public View getInfoContents(Marker mLocation)
		{
			mClicked = mLocation;
			
			View v = liPopup.inflate(R.layout.map_popup, null);

			// Unfiltered loads and the marker titled "MATRIX Sourcing" show plain title and
			// snippet text in the bubble.
			if(sType == null || sType.equalsIgnoreCase("") || mLocation.getTitle().equalsIgnoreCase("MATRIX Sourcing"))
			{
				((TextView) v.findViewById(R.id.title)).setText(mLocation.getTitle());
				((TextView) v.findViewById(R.id.snippet)).setText(mLocation.getSnippet());
			}
			else if(!mLocation.getTitle().equalsIgnoreCase("MATRIX Sourcing"))
	        {
				// In a filtered load the snippet holds the auditor's audits, which go to the panel
				// under the marker title.
				llDetails.setVisibility(View.VISIBLE);
	        	
	        	((TextView) findViewById(R.id.tvVendor)).setText(mLocation.getTitle());

	        	vCustomList.clear();

	            try
	            {
					String sAudits = mLocation.getSnippet();
					// The snippet must be a JSON array of objects with AuditCode, Auditor, Po and
					// AuditResult; a missing key throws JSONException, which skips setting the
					// adapter below.
					JSONArray jSnippets = new JSONArray(sAudits);
	
					// With an empty array no new adapter is set, so the ListView keeps whatever
					// adapter it already had.
					if(jSnippets.length() > 0)
					{
						String sAuditCode;
						String sAuditor;
						String sPo;
						String sAuditResult;
						CustomRow cr;

						for(int i = 0; i < jSnippets.length(); ++i) 
						{
							sAuditCode = jSnippets.getJSONObject(i).getString("AuditCode");
							sAuditor = jSnippets.getJSONObject(i).getString("Auditor");
							sPo = jSnippets.getJSONObject(i).getString("Po"); 
							sAuditResult = jSnippets.getJSONObject(i).getString("AuditResult"); 
							
							cr = new CustomRow(sAuditCode, sAuditor, sPo, sAuditResult);
	
			               	vCustomList.add(cr);
						}
	
						CustomAdapter adapter = new CustomAdapter(SwarmMode.this, R.layout.swarm_list_view, R.id.tvAuditCode, vCustomList);
	
						ListView lvAudits = (ListView) findViewById(R.id.lvAudits);
						lvAudits.setAdapter(adapter);
					}
	            } 
	            catch(JSONException e) { }
	            
	        	((TextView) v.findViewById(R.id.title)).setText("");
	        	((TextView) v.findViewById(R.id.snippet)).setText("");
	        	
				// The bubble's own view is blanked and hidden, so the details appear only in the
				// panel.
				v.setVisibility(View.GONE);
	        }
				
			return v;
		}
	}
	
	/**
	 * Loads markers for the status filter passed as params[0]; its result is the raw response
	 * text.
	 */
	private class GetLocations extends AsyncTask<String, Void, String>
    {
    	private String sStatus = "";

    	@Override
    	protected String doInBackground(String... params) 
    	{
       		// Without a connection the empty result fails to parse in onPostExecute, which then
       		// shows the error toast.
       		if(!Common.checkInternetConnection(getBaseContext())) return "";

       		ContentValues cvData = new ContentValues();
       		cvData.put("Status", params[0]);
       		
       		// Kept with this request; onPostExecute hands it to sType, which getInfoContents
       		// reads, when it draws this request's response.
       		sStatus = params[0];

       		// An empty status posts to locations.php with no data; any other status is posted as
       		// Status to quonda/audit-locations.php.
       		if(params[0].equalsIgnoreCase("")) return API.POST("locations.php", null);
            else return API.POST("quonda/audit-locations.php", cvData);
    	}
    	
    	@Override
    	protected void onPostExecute(String output)
    	{
    		try 
    		{
    			// The response must have Status "OK"; otherwise its Message text is shown and the
    			// map is left as it was.
    			JSONObject jResult = new JSONObject(output);
    			if(jResult.getString("Status").equalsIgnoreCase("OK"))
    			{
                	// Markers are cleared only after a successful response, so a failed load keeps
                	// the previous markers.
                	gMap.clear();
                	sType = sStatus;

                	// Unfiltered: zoom 3 with the my-location layer on; filtered: zoom 10 with it
                	// off. The camera jumps to the level, then animates to the same zoom over 2000
                	// ms.
                	if(sType == null || sType.equalsIgnoreCase(""))
                	{
                		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llMatrix, 3));
                		gMap.animateCamera(CameraUpdateFactory.zoomTo(3), 2000, null);
                		gMap.getUiSettings().setMyLocationButtonEnabled(true);
                		try
                		{
                			gMap.setMyLocationEnabled(true);
                		}
                		catch(SecurityException e) { }
                	}
                	else
		    		{
                		gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(llMatrix, 10));
                		gMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                		gMap.getUiSettings().setMyLocationButtonEnabled(false);
                		try
                		{
                			gMap.setMyLocationEnabled(false);
                		}
                		catch(SecurityException e) { }
                	}

                	LatLng dest;
	    			JSONArray jVendors = jResult.getJSONArray("Vendors");
	                if(jVendors.length() != 0)
	                {
	                    MarkerOptions marker;
                        String sName, sLat, sLng, sAddress;
	                    BitmapDescriptor bdMarker = BitmapDescriptorFactory.fromResource(R.drawable.vendor);
	                    for(int i = 0; i < jVendors.length(); ++i) 
	                    {
	                        sName = jVendors.getJSONObject(i).getString("Name");
	                        sLat = jVendors.getJSONObject(i).getString("Latitude");
	                        sLng = jVendors.getJSONObject(i).getString("Longitude");
	                        sAddress = jVendors.getJSONObject(i).getString("Address");
	
	                        // Vendors whose coordinates are empty or that Common.getDouble reads
	                        // as 0.0 get no marker.
	                        if(!sLat.equalsIgnoreCase("") && !sLng.equalsIgnoreCase("") && Common.getDouble(sLat) != 0.0 && Common.getDouble(sLng) != 0.0)
	                        {
	                   	        dest = new LatLng(Common.getDouble(sLat), Common.getDouble(sLng));

	                            marker = new MarkerOptions().title(sName).snippet(sAddress).icon(bdMarker).position(dest);
	                   		    gMap.addMarker(marker);
	                        }
	                    }
	                }
	                
	    			JSONArray jAuditors = jResult.getJSONArray("Auditors");
	                if(jAuditors.length() != 0) 
	                {
	                    MarkerOptions marker;
                        String sName, sLat, sLng, sAddress, sDateTime, sAudits;
	                    // The icon follows sType; an empty or unknown filter keeps the default
	                    // marker icon.
	                    BitmapDescriptor bdMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker);
	           
	                    if(sType.equalsIgnoreCase("All")) bdMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_all);
	                    else if(sType.equalsIgnoreCase("Current")) bdMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_ongoing);
	                    else if(sType.equalsIgnoreCase("Fail")) bdMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_fail);
	                    else if(sType.equalsIgnoreCase("Final")) bdMarker = BitmapDescriptorFactory.fromResource(R.drawable.marker_final);

	                    for(int i = 0; i < jAuditors.length(); ++i) 
	                    {
	                        sName = jAuditors.getJSONObject(i).getString("Name");
	                        sLat = jAuditors.getJSONObject(i).getString("Latitude");
	                        sLng = jAuditors.getJSONObject(i).getString("Longitude");
	                        sAddress = jAuditors.getJSONObject(i).getString("Address");

	                        // DateTime and Audits are optional and fall back to empty strings.
	                        try { sDateTime = jAuditors.getJSONObject(i).getString("DateTime"); }
	                        catch(JSONException e) { sDateTime = ""; }
	                        
	                        try { sAudits = jAuditors.getJSONObject(i).getString("Audits"); }
	                        catch(JSONException e) { sAudits = ""; }

	                        if(!sLat.equalsIgnoreCase("") && !sLng.equalsIgnoreCase(""))
	                        {
	                        	try
	                        	{
	                        		// A coordinate Double.parseDouble cannot read throws, and only
	                        		// this auditor's marker is dropped.
	                        		dest = new LatLng(Double.parseDouble(sLat), Double.parseDouble(sLng));

	                   		        // In the unfiltered view the snippet becomes the address with
	                   		        // "Recorded at: " and the time appended directly; in filtered
	                   		        // views it stays the Audits JSON that MapPopup parses.
	                   		        if(sType == null || sType.equalsIgnoreCase("")) sAudits = sAddress + (!sDateTime.equalsIgnoreCase("") ? "Recorded at: " + sDateTime : "");

	                            	marker = new MarkerOptions().title(sName).snippet(sAudits).icon(bdMarker).position(dest);
	                   		        gMap.addMarker(marker);
	                        	} 
	                        	catch(Exception e) { }
	                        }
	                    }
	                }

	    			// Stats and its three keys are required; a missing one throws JSONException,
	    			// shows the error toast and leaves the markers already added.
	    			JSONObject jStats = jResult.getJSONObject("Stats");
	    			
	    			String sTotal = jStats.getString("Total");
	    			String sPakistan = jStats.getString("Pakistan");
	    			String sBangladesh = jStats.getString("Bangladesh");
	    			
	    			((TextView) findViewById(R.id.tvSummary)).setText(sTotal + " TOTAL AUDITS - PAKISTAN: " + sPakistan + " - BANGLADESH: " + sBangladesh);
    			}
    			else Toast.makeText(getBaseContext(), jResult.getString("Message"), Toast.LENGTH_LONG).show();
            } 
    		catch(JSONException e) { Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show(); }

    		try
    		{
    			// The progress box is closed whatever the outcome; any exception while closing it
    			// is ignored.
    			pbLoading.hide();
    			pbLoading.dismiss();
    		}
    		catch(Exception e) { }
    	}
    }
}

/*
 * Runs the quantity step of an audit. The screen shows the audit code and stage from its start
 * intent, lets the user type carton numbers into rows of three cells or scan them, and saves the
 * shipment quantities with the carton list. Scanned codes come back in onActivityResult, are
 * merged with the typed ones and are laid back into the table. save collects the filled cells and
 * hands them to SaveAuditQuantity, which writes a JSON file for the audit off the UI thread. On
 * success it opens AuditComments with the same extras and starts a sync.
 */
package com.dradaza.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditQuantity extends HeaderFooter {
	/**
	 * Audit fields read from the start intent in onCreate; they are shown on screen, name the save
	 * folder and are passed on unchanged to AuditComments.
	 */
	private String sAuditCode, sAuditDate, sReportId, sAuditResult, sAuditStage, sColor;
	private ProgressBox pbLoading;
	/**
	 * Request code for the scanner, told apart from App.REQUEST_ENABLE_LOCATION in
	 * onActivityResult.
	 */
	private int CARTON_NOS = 1111;
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audit_quantity);
		// An empty App.sUser closes the screen, but finish() only schedules the close, so the rest
		// of onCreate still runs.
		if(App.sUser.equalsIgnoreCase("")) {finish();}
		((ImageView)findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);
		Intent i = getIntent();
		sAuditCode = i.getStringExtra("AuditCode");
		sAuditDate = i.getStringExtra("AuditDate");
		sReportId = i.getStringExtra("ReportId");
		sAuditResult = i.getStringExtra("AuditResult");
		sAuditStage = i.getStringExtra("AuditStage");
		sColor = i.getStringExtra("Color");
		((TextView)findViewById(R.id.tvAuditCode)).setText(sAuditCode);
		((TextView)findViewById(R.id.tvAuditStage)).setText(sAuditStage.toUpperCase());
		((TextView)findViewById(R.id.tvAuditStage)).setBackgroundColor(Color.parseColor(sColor));
		// Keeps the soft keyboard hidden when the screen opens, even though it starts with input
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	@Override protected void onResume() {
		super.onResume();
		if(App.sUser.equalsIgnoreCase("")) {finish();}
		// Returning here leaves the GPS check for a later onResume, which runs again once the
		// permission dialog closes.
		if(!Common.hasPermissions(this)) {
			Common.getPermissions(this, this);
			return;
		}
        if(!Common.isGpsOn(this)) {Common.turnOnGps(this);}
	}
	/**
	 * Appends one empty row of three carton cells. The View argument lets it serve as a click
	 * handler and is never read, so onActivityResult calls it with null.
	 */
	public void addCartonNos(View v) {
		TableLayout tlCartonNos = (TableLayout)findViewById(R.id.tlCartonNos);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableRow row = (TableRow)inflater.inflate(R.layout.audit_quantity_row, null);
		tlCartonNos.addView(row);
	}
	public void barcodeScanner(View v) {
		Intent i = new Intent(getApplicationContext(), BarcodeScanner.class);
		// The scanned list comes back to onActivityResult under CARTON_NOS.
		startActivityForResult(i, CARTON_NOS);
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // Check which request we're responding to
		if(requestCode == App.REQUEST_ENABLE_LOCATION) {
			// Only RESULT_CANCELED closes the screen; any other result code is ignored.
			if(resultCode == RESULT_OK) {Toast.makeText(getBaseContext(), "Thanks for enabling the Location Feature", Toast.LENGTH_LONG).show();}
			else if(resultCode == RESULT_CANCELED) {
				Toast.makeText(getBaseContext(), "Location Enable request denied", Toast.LENGTH_LONG).show();
				finish();
			}
		}
		else if(resultCode == RESULT_OK && requestCode == CARTON_NOS) {
			List<String> Barcodes = new ArrayList<String>();
			List<String> BarcodesNew = new ArrayList<String>();
			try {
				// If the scanner returned no list, the size() call below throws and the catch
				// leaves the table as it was and says so.
				Barcodes = data.getStringArrayListExtra("Barcodes");
				TableLayout tlCartonNos = (TableLayout)findViewById(R.id.tlCartonNos);
				// First gathers the cells already filled, in row order. Blank cells are skipped,
				// but the untrimmed text is kept, and duplicates typed by hand stay.
				for(int i=0; i < tlCartonNos.getChildCount(); i++) {
					TableRow row = (TableRow)tlCartonNos.getChildAt(i);
					if(row.findViewById(R.id.etCartonNo1) != null && !((EditText)row.findViewById(R.id.etCartonNo1)).getText().toString().trim().equalsIgnoreCase("")) {
						BarcodesNew.add(((EditText)row.findViewById(R.id.etCartonNo1)).getText().toString());
					}
					if(row.findViewById(R.id.etCartonNo2) != null && !((EditText)row.findViewById(R.id.etCartonNo2)).getText().toString().trim().equalsIgnoreCase("")) {
						BarcodesNew.add(((EditText)row.findViewById(R.id.etCartonNo2)).getText().toString());
					}
					if(row.findViewById(R.id.etCartonNo3) != null && !((EditText)row.findViewById(R.id.etCartonNo3)).getText().toString().trim().equalsIgnoreCase("")) {
						BarcodesNew.add(((EditText)row.findViewById(R.id.etCartonNo3)).getText().toString());
					}
				}
				// Scanned codes are appended only when not already present by exact,
				// case-sensitive match, so typed codes keep their places first. Example: cells A
				// and B with a scan of B and C give A, B, C.
				for (int i = 0; i < Barcodes.size(); i++) {
					if(!BarcodesNew.contains(Barcodes.get(i))) {BarcodesNew.add(Barcodes.get(i));}
				}
				int iChildCount = tlCartonNos.getChildCount();
				// The integer division runs before Math.ceil, and the loop stops only once the row
				// count passes targetRows. For 7 codes, 7/3 is 2, so a one-row table grows to
				// three rows, nine cells, which is enough for all 7.
				int targetRows = (int)Math.ceil(BarcodesNew.size()/3);
				for(; iChildCount <= targetRows; iChildCount++) {
					addCartonNos(null);
				}
				int j = 0;
				// Refills cells in row order, three per row, from the merged list; cells past its
				// end are emptied, as their codes are already in the list.
				for(int i=0; i < tlCartonNos.getChildCount(); i++) {
					TableRow row = (TableRow)tlCartonNos.getChildAt(i);
					if(j < BarcodesNew.size()) {
						((EditText)row.findViewById(R.id.etCartonNo1)).setText(BarcodesNew.get(j));
						j++;
					}
					else ((EditText)row.findViewById(R.id.etCartonNo1)).setText("");
					if(j < BarcodesNew.size()) {
						((EditText)row.findViewById(R.id.etCartonNo2)).setText(BarcodesNew.get(j));
						j++;
					}
					else ((EditText)row.findViewById(R.id.etCartonNo2)).setText("");
					if(j < BarcodesNew.size()) {
						((EditText)row.findViewById(R.id.etCartonNo3)).setText(BarcodesNew.get(j));
						j++;
					}
					else ((EditText)row.findViewById(R.id.etCartonNo3)).setText("");
				}
				// Puts the cursor in the first empty cell in row order; if every cell is full,
				// focus is left where it was.
				for(int i=0; i < tlCartonNos.getChildCount(); i++) {
					TableRow row = (TableRow)tlCartonNos.getChildAt(i);
					if(((EditText)row.findViewById(R.id.etCartonNo1)).getText().toString().trim().equalsIgnoreCase("")) {
						((EditText)row.findViewById(R.id.etCartonNo1)).requestFocus();
						break;
					}
					else if(((EditText)row.findViewById(R.id.etCartonNo2)).getText().toString().trim().equalsIgnoreCase("")) {
						((EditText)row.findViewById(R.id.etCartonNo2)).requestFocus();
						break;
					}
					else if(((EditText)row.findViewById(R.id.etCartonNo3)).getText().toString().trim().equalsIgnoreCase("")) {
						((EditText)row.findViewById(R.id.etCartonNo3)).requestFocus();
						break;
					}
				}
			}
			catch(Exception e) {
				Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
		}
		// Passed on for every request code, whether handled above or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Only the first grant result is checked. An empty result counts as a denial and closes the
	 * screen.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == App.LOCATION_PERMISSION_REQUEST) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	Toast.makeText(getBaseContext(), "Thanks for Granting the Location Permissions", Toast.LENGTH_LONG).show();
                } else {
                    // Permission Denied
                    Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            else {
                // Permission Denied
                Toast.makeText(getBaseContext(), "Permissions request denied", Toast.LENGTH_LONG).show();
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
	}
	public void save(View v) {
		// Quantities are sent as typed, with no check for numbers or blanks.
		String sShipmentQtyUnits = ((EditText)findViewById(R.id.etShipmentQtyUnits)).getText().toString();
		String sShipmentQtyCtns = ((EditText)findViewById(R.id.etShipmentQtyCtns)).getText().toString();
		List<String> sCartonNos=new ArrayList<String>();
		TableLayout tlCartonNos = (TableLayout)findViewById(R.id.tlCartonNos);
		// Unlike the merge in onActivityResult, cells are not trimmed here, so a cell holding only
		// spaces counts as a carton number.
		for(int i=0; i < tlCartonNos.getChildCount(); i++) {
			TableRow row = (TableRow)tlCartonNos.getChildAt(i);
			if(row.findViewById(R.id.etCartonNo1) != null && !((EditText)row.findViewById(R.id.etCartonNo1)).getText().toString().equalsIgnoreCase("")) {sCartonNos.add(((EditText)row.findViewById(R.id.etCartonNo1)).getText().toString());}
			if(row.findViewById(R.id.etCartonNo2) != null && !((EditText)row.findViewById(R.id.etCartonNo2)).getText().toString().equalsIgnoreCase("")) {sCartonNos.add(((EditText)row.findViewById(R.id.etCartonNo2)).getText().toString());}
			if(row.findViewById(R.id.etCartonNo3) != null && !((EditText)row.findViewById(R.id.etCartonNo3)).getText().toString().equalsIgnoreCase("")) {sCartonNos.add(((EditText)row.findViewById(R.id.etCartonNo3)).getText().toString());}
		}
		if(sCartonNos.size() == 0) { 
			Toast.makeText(getBaseContext(), "Please enter at least one Carton Number to continue.", Toast.LENGTH_SHORT).show();
			return;
		}
		((Button)findViewById(R.id.btnSave)).setEnabled(false);
		pbLoading = ProgressBox.show(this);
		// The carton list goes as one string built by List.toString, for example [A1, A2].
		new SaveAuditQuantity().execute(sShipmentQtyUnits, sShipmentQtyCtns, sCartonNos.toString());
	}
	/**
	 * Writes the quantities to a file in the background and reports back through a JSON status
	 * string that onPostExecute parses.
	 */
	private class SaveAuditQuantity extends AsyncTask<String, Void, String> {    
	     protected String doInBackground(String... sParam) {
	    	 String sResponse;
	    	 // Files go under the external storage root, in a fixed folder, then one folder per
	    	 // audit code; mkdirs does nothing when the folders already exist.
	    	 String root = Environment.getExternalStorageDirectory().toString();
			 String sFolderPath = root + File.separator + "quonda" + File.separator + sAuditCode + File.separator;
			 File newFolder = new File(sFolderPath);
			 newFolder.mkdirs();
	    	 try {
	    		 File newFile = new File(sFolderPath, "quantity.txt");
	    		 JSONObject jSave = new JSONObject();
	    		 jSave.put("User", App.sUser);
		         jSave.put("AuditCode", sAuditCode);
		         jSave.put("ShipmentQtyUnits", sParam[0]);
		         jSave.put("ShipmentQtyCtns", sParam[1]);
		         jSave.put("CartonNos", sParam[2]);
	    		 // FileWriter without append replaces any earlier quantity.txt, so only the latest
	    		 // save is kept.
	    		 BufferedWriter writer = new BufferedWriter(new FileWriter(newFile));
	    		 writer.write(jSave.toString());
	    		 writer.close();
	    		 // The single-quoted form is accepted by the org.json parser in onPostExecute.
	    		 sResponse = "{'Status':'OK','Message':'Audit Quantity Saved Successfully!'}";
	    	 }
	    	 catch(Exception e) {
	    		 sResponse = "{'Status':'ERROR','Message':'An ERROR occurred while saving data!'}";
	    	 }
	    	 return sResponse;
	     }
	     /**
	      * Runs on the UI thread after the write, so it can touch the views and start activities.
	      */
	     protected void onPostExecute(String sResponse) {
	    	 JSONObject jResponse;
	    	 try {
	    		 jResponse = new JSONObject(sResponse);
	    		 if(jResponse.getString("Status").equalsIgnoreCase("OK")) {
		    		 Toast.makeText(getBaseContext(), jResponse.getString("Message"), Toast.LENGTH_LONG).show();
		    		 Intent intent=new Intent(getApplicationContext(), AuditComments.class);
		    		 intent.putExtra("AuditCode",sAuditCode);
		    		 intent.putExtra("ReportId",sReportId);
		    		 intent.putExtra("AuditDate",sAuditDate);
		    		 intent.putExtra("AuditResult",sAuditResult);
		    		 intent.putExtra("AuditStage",sAuditStage);
		    		 intent.putExtra("Color",sColor);
		    		 // CLEAR_TOP removes activities above an existing AuditComments in the task.
		    		 // The finish() call that follows closes this screen, so Back does not return
		    		 // to it.
		    		 intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		    		 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    		 startActivity(intent);
		    		 finish();
		    		 // Sync starts only after a successful save and is called after finish(), so
		    		 // it runs while this screen is closing.
		    		 Common.syncAudits(getBaseContext(), AuditQuantity.this);
	    		 }
	    		 else {
	    			 ((Button)findViewById(R.id.btnSave)).setEnabled(true);
	    			 Toast.makeText(getBaseContext(), jResponse.getString("Message"), Toast.LENGTH_LONG).show();
	    		 }
	    	 } catch (JSONException e) {
	    		 ((Button)findViewById(R.id.btnSave)).setEnabled(true);
				 Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			 }
	    	 // The progress box is dismissed on every outcome, and errors while closing it are
	    	 // ignored.
	    	 try {
	    		 pbLoading.hide();
		    	 pbLoading.dismiss();
	    	 }
	    	 catch(Exception e) {
	    	 }
	     }
	}
}

/*
 * Loads one support ticket by id from the server and shows its header, status, message,
 * attachments and reply history. onCreate starts GetData when the connection check passes.
 * onPostExecute fills the views, rebuilds the attachment and reply lists, and sets bRefresh so
 * later onResume calls fetch again, which picks up replies posted from SupportReply. postReply
 * passes the ticket id and the subject, department and priority from the last fetch to
 * SupportReply. Attachment rows call processAttachmentClick, which opens images in the Picture
 * screen and queues other files with the system DownloadManager.
 */
package com.dradaza.manager;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportTicket extends HeaderFooter {
	
	/**
	 * Subject, department and priority stay empty until the first successful fetch; postReply
	 * forwards whatever they hold at that moment.
	 */
	private String sTicket = "", sSubject = "", sDepartment = "", sPriority = "";
	/**
	 * Stays false until the first response is handled, so the onResume that directly follows
	 * onCreate does not start a second request alongside the first.
	 */
	private boolean bRefresh = false;

	private ProgressBox pbLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.support_ticket);
		
		// Apply Image
		ImageView iHeader = (ImageView) findViewById(R.id.ivSupport);
		iHeader.setImageResource(R.drawable.support2);
		
		// Get the Data
		Intent intent = getIntent();
		// Only the ticket id comes from the intent; everything else is fetched.
		sTicket = intent.getStringExtra("Ticket");
					
		// Check User
		if(App.sUser.equalsIgnoreCase("")) {
			finish();
		}
		
		// Send data to server
		if(Common.checkInternetConnection(getBaseContext())) {
			// Show Progress
			pbLoading = ProgressBox.show(SupportTicket.this);

			// Send data to server
			GetData task = new GetData();
			task.execute();
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Check User
		if(App.sUser.equalsIgnoreCase("")) {
			finish();
		}
		
		// Check for Internet Connection
		if(!Common.checkInternetConnection(getBaseContext())) {
			Toast.makeText(this, "Please check your internet connection!", Toast.LENGTH_LONG).show();
			finish();
		}
		
		// Send data to server
		if(bRefresh && Common.checkInternetConnection(getBaseContext())) {
			GetData task = new GetData();
			task.execute();
		}
	}
	
	/**
	 * Opens the reply screen with the ticket fields from the last fetch.
	 */
	public void postReply(View view) {
		Intent intent = new Intent(SupportTicket.this, SupportReply.class);
		intent.putExtra("Ticket", sTicket);
		intent.putExtra("Subject", sSubject);
		intent.putExtra("Department", sDepartment);
		intent.putExtra("Priority", sPriority);
		startActivity(intent);
	}

	/**
	 * Names ending in jpg, jpeg, png, gif or bmp, in any letter case, open in the Picture screen
	 * by URL; any other file is downloaded into the app folder on external storage.
	 */
	public void processAttachmentClick(String sFileUrl, String sFileName){
		if(sFileName.toLowerCase().endsWith(".jpg") || sFileName.toLowerCase().endsWith(".jpeg") || sFileName.toLowerCase().endsWith(".png") || sFileName.toLowerCase().endsWith(".gif") || sFileName.toLowerCase().endsWith(".bmp")) {
			Intent intent = new Intent(SupportTicket.this, Picture.class);
			intent.putExtra("Picture", sFileUrl);
			startActivity(intent);
		} else {
			String sPath = Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator;
			File fBase = new File(sPath);
			File fDownload = new File(fBase, sFileName);
			try {
				// The target's canonical path must lie inside that folder, so a name whose
				// separators or dot segments resolve outside it is refused, as is a path that
				// cannot be resolved.
				if(!fDownload.getCanonicalPath().startsWith(fBase.getCanonicalPath() + File.separator)) {
					return;
				}
			} catch(IOException e) {
				return;
			}

			// The download shows a notification when it completes and is visible in the system
			// downloads UI; its id is stored in lDownloadId.
			dManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sFileUrl));
			request.setTitle("Attachment: " + sFileName);
			request.setDescription("Ticket: " + sSubject);
			request.setDestinationUri(Uri.fromFile(fDownload));
			request.setVisibleInDownloadsUi(true);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			lDownloadId = dManager.enqueue(request);
		}
	}
	
	// Download data from server
	// Parameter1: doInBackground, Parameter2: onProgressUpdate, Parameter3: onPostExecute
	private class GetData extends AsyncTask<Void, Void, String> 
	{
		@Override
		protected String doInBackground(Void... params) 
		{
			// Posts only the ticket id, on a background thread.
			ContentValues dNameValuePairs = new ContentValues();
			dNameValuePairs.put("Ticket", sTicket);
			
			return API.POST("ticket-details.php", dNameValuePairs, true);
        }

		@Override
        protected void onPostExecute(String sResponse)
        {
			// Runs on the main thread. A JSON error, such as a missing Subject, Closed or History
			// field, shows an error toast and closes the screen. The reply button is shown only
			// while Closed is not Y.
			JSONObject jObject;
			try {
				jObject = new JSONObject(sResponse);
				
				// Success
				if(jObject.getString("Status").equalsIgnoreCase("OK")) {
					// Fetch Subject, Department & Priority
					sSubject = jObject.getString("Subject");
					sDepartment = jObject.getString("Department");
					// These three fields are kept for postReply, and the priority also picks the
					// subject background the same way as in the reply screen.
					sPriority = jObject.getString("Priority");
					
					// Apply Subject
					((TextView) findViewById(R.id.tvSubject)).setText(sSubject);
					
					// Apply Department
					((TextView) findViewById(R.id.tvDepartment)).setText(sDepartment);
					
					// Apply Ticket Id
					((TextView) findViewById(R.id.tvTicketId)).setText(jObject.getString("TicketId"));
					
					// Apply Created Date & Time
					((TextView) findViewById(R.id.tvCreated)).setText(jObject.getString("Created"));
					
					// Apply Status
					((TextView) findViewById(R.id.tvStatus)).setText(jObject.getString("Closed").equalsIgnoreCase("Y") ? "Closed" : "Open");
					
					// Apply Message
					((TextView) findViewById(R.id.tvMessage)).setText(jObject.getString("Message"));
					
					// Apply Background based on Priority
					if(sPriority.equalsIgnoreCase("low")) { 
						((TextView) findViewById(R.id.tvSubject)).setBackgroundColor(Color.parseColor("#004280"));
					} else if(sPriority.equalsIgnoreCase("high")) {
						((TextView) findViewById( R.id.tvSubject)).setBackgroundColor(Color.parseColor("#e40001"));
					} else {
						((TextView) findViewById( R.id.tvSubject)).setBackgroundColor(Color.parseColor("#fe7100"));
					}
					
					// Attachment parsing has its own try, so a bad or missing Attachments value
					// only hides the attachment area instead of failing the whole ticket.
					try {
						// Parse Attachments
						ArrayList<KeyValue> aAttachments = new ArrayList<KeyValue>();
						// KeyValue.list parses the Attachments string; the area and its separator
						// are shown only when it yields entries.
						aAttachments.addAll(KeyValue.list(jObject.getString("Attachments")));
						
						if(aAttachments.size() == 0) {
							((LinearLayout) findViewById(R.id.llAttachmentSeparator)).setVisibility(LinearLayout.GONE);
							((LinearLayout) findViewById(R.id.llAttachments)).setVisibility(LinearLayout.GONE);
						} else {
							((LinearLayout) findViewById(R.id.llAttachmentSeparator)).setVisibility(LinearLayout.VISIBLE);
							((LinearLayout) findViewById(R.id.llAttachments)).setVisibility(LinearLayout.VISIBLE);
						}
						
						LinearLayout llAttachments = (LinearLayout) findViewById(R.id.llAttachments);
						// Old rows are removed first so that a fetch from onResume does not
						// duplicate them.
						llAttachments.removeAllViewsInLayout();
						LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						for (int a = 0; a < aAttachments.size(); a++) 
						{
							LinearLayout llAttachment = (LinearLayout) li.inflate(R.layout.support_ticket_file, null);
							// Each row's URL is the api.support system property base, with /app/
							// replaced by /content/attachments/, plus the entry's value. The row
							// shows the URL's last segment and stores the URL in its tag. Its
							// content description holds the value without its first eight
							// characters, which processAttachmentClick uses as the file name.
							llAttachments.addView(llAttachment);
							
							// Get File Name
							String sFileUrl = System.getProperty("api.support", "http://support.helpdesk.example/content/attachments/").replace("/app/", "/content/attachments/") + aAttachments.get(a).getValue();
							File fFile = new File(sFileUrl);		
							((TextView) llAttachment.findViewById(R.id.tvFileName)).setText(fFile.getName());
							
							((TextView) llAttachment.findViewById(R.id.tvFileName)).setTag(sFileUrl);
							((TextView) llAttachment.findViewById(R.id.tvFileName)).setContentDescription(aAttachments.get(a).getValue().substring(8));
							((TextView) llAttachment.findViewById(R.id.tvFileName)).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Reads back the URL and name stored on the view when the row
									// was built.
									String sFileUrl = (String) v.getTag();
									String sFileName = (String) v.getContentDescription();

									processAttachmentClick(sFileUrl, sFileName);

								}
							});
						}
					} catch(Exception ex) {
						((LinearLayout) findViewById(R.id.llAttachmentSeparator)).setVisibility(LinearLayout.GONE);
						((LinearLayout) findViewById(R.id.llAttachments)).setVisibility(LinearLayout.GONE);
					}
					
					// Parse History
					JSONArray jReplies = jObject.getJSONArray("History");
					
					// Add Replies
					LinearLayout llReplies = (LinearLayout) findViewById(R.id.llReplies);
					// Replies are rebuilt from History in the order the server sends them.
					LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					llReplies.removeAllViewsInLayout();
					for(int count = 0; count < jReplies.length(); count++)
					{
						LinearLayout llReply = (LinearLayout) li.inflate(R.layout.support_ticket_reply, null);
						llReplies.addView(llReply);

						((TextView) llReply.findViewById(R.id.tvUser)).setText(jReplies.getJSONObject(count).getString("User"));
						((TextView) llReply.findViewById(R.id.tvDateTime)).setText(jReplies.getJSONObject(count).getString("DateTime"));
						((TextView) llReply.findViewById(R.id.tvMessage)).setText(jReplies.getJSONObject(count).getString("Message"));
						
						// A Type of admin gives a darker user bar, and any other type gives the
						// lighter one.
						if(jReplies.getJSONObject(count).getString("Type").equalsIgnoreCase("admin")) {
							((LinearLayout) llReply.findViewById(R.id.llUser)).setBackgroundColor(Color.parseColor("#aaaaaa"));
						} else {
							((LinearLayout) llReply.findViewById(R.id.llUser)).setBackgroundColor(Color.parseColor("#dddddd"));
						}
						
						// Each reply's attachments go through the same steps as the ticket's,
						// inside a per-reply try, so one bad list hides only that reply's
						// attachment area.
						try {
							// Parse Attachments
							ArrayList<KeyValue> aAttachments = new ArrayList<KeyValue>();
							aAttachments.addAll(KeyValue.list(jReplies.getJSONObject(count).getString("Attachments")));
							
							if(aAttachments.size() == 0) {
								((LinearLayout) llReply.findViewById(R.id.llReplySeparator)).setVisibility(LinearLayout.GONE);
								((LinearLayout) llReply.findViewById(R.id.llReplyAttachments)).setVisibility(LinearLayout.GONE);
							} else {
								((LinearLayout) llReply.findViewById(R.id.llReplySeparator)).setVisibility(LinearLayout.VISIBLE);
								((LinearLayout) llReply.findViewById(R.id.llReplyAttachments)).setVisibility(LinearLayout.VISIBLE);
							}
							
							LinearLayout llAttachments = (LinearLayout) llReply.findViewById(R.id.llReplyAttachments);
							llAttachments.removeAllViewsInLayout();
							li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
							for (int a = 0; a < aAttachments.size(); a++) 
							{
								LinearLayout llAttachment = (LinearLayout) li.inflate(R.layout.support_ticket_file, null);
								llAttachments.addView(llAttachment);
								
								// Get File Name
								String sFileUrl = System.getProperty("api.support", "http://support.helpdesk.example/content/attachments/").replace("/app/", "/content/attachments/") + aAttachments.get(a).getValue();
								File fFile = new File(sFileUrl);		
								((TextView) llAttachment.findViewById(R.id.tvFileName)).setText(fFile.getName());
								
								((TextView) llAttachment.findViewById(R.id.tvFileName)).setTag(sFileUrl);
								((TextView) llAttachment.findViewById(R.id.tvFileName)).setContentDescription(aAttachments.get(a).getValue().substring(8));
								((TextView) llAttachment.findViewById(R.id.tvFileName)).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										String sFileUrl = (String) v.getTag();
										String sFileName = (String) v.getContentDescription();

										processAttachmentClick(sFileUrl, sFileName);
									}
								});
							}
						} catch(Exception ex) {
							((LinearLayout) llReply.findViewById(R.id.llReplySeparator)).setVisibility(LinearLayout.GONE);
							((LinearLayout) llReply.findViewById(R.id.llReplyAttachments)).setVisibility(LinearLayout.GONE);
						}
					}
					
					// Check if Ticket is closed
					if(!jObject.getString("Closed").equalsIgnoreCase("Y")) 
					{
						((LinearLayout) findViewById(R.id.llReplyButton)).setVisibility(LinearLayout.VISIBLE);
					}
					else 
					{
						((LinearLayout) findViewById(R.id.llReplyButton)).setVisibility(LinearLayout.GONE);
					}
				}
				
				// Set for any parsed response, OK or not, so returning to the screen always
				// fetches again; a non-OK status changes no views.
				bRefresh = true;
	        } catch (JSONException e) {
	        	// Error
	        	Toast.makeText(getBaseContext(), "An ERROR occurred, please try again", Toast.LENGTH_SHORT).show();
				// Closing on a parse error returns to the previous screen instead of leaving a
				// partly filled ticket.
				finish();
			}
            
            // Hide Progress
            try{
            	// Any error from hiding the box is ignored; fetches started from onResume reach
            	// this with the box from onCreate, already dismissed.
            	pbLoading.hide();
            	pbLoading.dismiss();
            } catch(Exception e) {}
        }
    }
}

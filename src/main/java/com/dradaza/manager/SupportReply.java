/*
 * Composes and posts a reply to one support ticket, with attachments collected from a file picker,
 * a gallery screen or the camera. The ticket id, subject, department and priority come from intent
 * extras, or from the saved state after the activity is recreated. sAttachments holds the chosen
 * paths, and refreshAttachments redraws them as removable rows. saveReply checks the message and
 * starts SaveReply, which packs every attachment into one POST; on an OK status it deletes camera
 * files under the app folder and closes the screen. The camera path needs sPicture and fAppDir to
 * be set before the capture and kept across recreation.
 */
package com.dradaza.manager;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportReply extends HeaderFooter {
	
	/**
	 * Ticket fields shown in the header and sent with the reply, filled in onCreate from the
	 * intent extras or the saved-state bundle.
	 */
	private String sTicket = "", sSubject = "", sDepartment = "", sPriority = "";
	/**
	 * Attachment entries in the order they were added. Picker and gallery results skip duplicates,
	 * and an entry's list index is both its row tag for removal and its File<n> key in the upload.
	 */
	private ArrayList<String> sAttachments = new ArrayList<String>();

	private ProgressBox pbLoading;
	
	/**
	 * Request codes that let onActivityResult tell the three pickers apart.
	 */
	private int CHOOSE_FILES=1001;
	private int FILE_MANAGER=1002;
	private int CAMERA_PHOTO=1003;
	
	/**
	 * Folder and file name of the pending camera photo. Both are set before the capture intent is
	 * sent and read back when the result arrives, and both are saved in onSaveInstanceState
	 * because the activity may be recreated while the camera is open.
	 */
	private File fAppDir;
	private String sPicture = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.support_reply);
		
		// Apply Image
		ImageView iHeader = (ImageView) findViewById(R.id.ivSupport);
		iHeader.setImageResource(R.drawable.support2);
		
		// A non-null bundle means the activity was recreated, so the fields and the attachment
		// list come from the keys written in onSaveInstanceState instead of the intent, and the
		// rows are rebuilt at once.
		if(savedInstanceState != null) {
			// Get the Data
			sTicket = savedInstanceState.getString("Ticket");
			sSubject = savedInstanceState.getString("Subject");
			sDepartment = savedInstanceState.getString("Department");
			sPriority = savedInstanceState.getString("Priority");
			
			sPicture = savedInstanceState.getString("Picture");
			fAppDir = (File) savedInstanceState.getSerializable("AppDir");
			sAttachments = savedInstanceState.getStringArrayList("Attachments");
			refreshAttachments();
		} else {
			// Get the Data
			Intent intent = getIntent();
			sTicket = intent.getStringExtra("Ticket");
			sSubject = intent.getStringExtra("Subject");
			sDepartment = intent.getStringExtra("Department");
			sPriority = intent.getStringExtra("Priority");
		}
		
		// Apply Subject
		((TextView) findViewById(R.id.tvSubject)).setText(sSubject);
		
		// Apply Department
		((TextView) findViewById(R.id.tvDepartment)).setText(sDepartment);
		
		// Apply Background based on Priority
		if(sPriority.equalsIgnoreCase("low")) {
			((TextView) findViewById(R.id.tvSubject)).setBackgroundColor(Color.parseColor("#004280"));
		} else if(sPriority.equalsIgnoreCase("high")) {
			((TextView) findViewById(R.id.tvSubject)).setBackgroundColor(Color.parseColor("#e40001"));
		} else {
			((TextView) findViewById(R.id.tvSubject)).setBackgroundColor(Color.parseColor("#fe7100"));
		}
		
		// Select Checkbox
		Resources res = Resources.getSystem();
		int holo_light = res.getIdentifier("btn_check_holo_light", "drawable", "android");
		((CheckBox) findViewById(R.id.cbClose)).setButtonDrawable(holo_light);
		
		// Check User
		if(App.sUser.equalsIgnoreCase("")) {
			finish();
		}
		
		// File Manager Button
		ImageButton btnFileManager = (ImageButton) findViewById(R.id.btnFileManager);
		btnFileManager.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker returns one path in the file_path extra, which is handled under
				// FILE_MANAGER.
				final Intent intent = new Intent(SupportReply.this, FilePicker.class);
			    intent.putExtra("show_hidden_files", false);
			    startActivityForResult(intent, FILE_MANAGER);
			}
		});
		
		// Gallery Button
		ImageButton btnGallery = (ImageButton) findViewById(R.id.btnGallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The gallery screen returns a list under the Pictures extra, which is handled
				// under CHOOSE_FILES.
				final Intent intent = new Intent(SupportReply.this, GalleryImages.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, CHOOSE_FILES);
			}
		});
		
		// Camera Button
		ImageButton btnCamera = (ImageButton) findViewById(R.id.btnCamera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The photo goes into a folder under external storage, named from
				// System.currentTimeMillis plus .jpg, so each capture gets a fresh file name.
				File cDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "quonda" + File.separator);
				fAppDir = new File(cDir.getAbsolutePath());
				fAppDir.mkdirs();
				
				sPicture = System.currentTimeMillis() + ".jpg";
				File fImage = new File(fAppDir, sPicture);
				// The camera app receives a content URI from the app's FileProvider authority,
				// plus read and write grants, because it writes into this app's file.
				Uri fileUri = FileProvider.getUriForFile(SupportReply.this, "com.dradaza.manager.provider", fImage);
				Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileUri);
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivityForResult(i, CAMERA_PHOTO);
			}
		});
	}
	
	@Override
	// Save UI State changes to the savedInstanceState.
	// This bundle will be passed to onCreate if the process is killed and restarted.
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("Ticket", sTicket);
		savedInstanceState.putString("Subject", sSubject);
		savedInstanceState.putString("Department", sDepartment);
		savedInstanceState.putString("Priority", sPriority);
		savedInstanceState.putString("Picture", sPicture);
		savedInstanceState.putSerializable("AppDir", fAppDir);
		savedInstanceState.putStringArrayList("Attachments", sAttachments);
		super.onSaveInstanceState(savedInstanceState);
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
	}
	
	/**
	 * Only RESULT_OK for one of the three request codes changes the list; every other result goes
	 * straight to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// see which pictures was selected
	    if (resultCode == RESULT_OK && (requestCode == FILE_MANAGER || requestCode == CHOOSE_FILES || requestCode == CAMERA_PHOTO)) {
	        ArrayList<String> pictures;
	        if (requestCode == CHOOSE_FILES) {
	            // Each returned gallery path is added once, and paths already in the list are
	            // skipped.
	            pictures = data.getStringArrayListExtra("Pictures");

	            if (data != null && pictures != null){
                    for(int idx = 0; idx < pictures.size(); idx++) {
                        if (!sAttachments.contains(pictures.get(idx))) {
                            sAttachments.add(pictures.get(idx));
                        }
                    }
                }

	        } else if(requestCode == FILE_MANAGER) {
                if (data.hasExtra("file_path")) {
                    // The picked path is turned into an absolute path before the duplicate check,
                    // so the same file given two ways is stored once.
                    File file = new File(data.getStringExtra("file_path"));
                    if (!sAttachments.contains(file.getAbsolutePath())) {
                        sAttachments.add(file.getAbsolutePath());
                    }
                }
            } else if(requestCode == CAMERA_PHOTO) {
                // An empty or null sPicture means no capture is pending, so nothing is added.
                if(sPicture != null && !sPicture.equalsIgnoreCase("")) {
                    File fPicture = new File(fAppDir, sPicture);
                    try {
                        // The EXIF orientation tag decides the rotation: tags for 90, 180 or 270
                        // degrees make Common.rotateImage turn the saved file, and any other tag
                        // leaves it unchanged. Read errors are ignored so the photo is still
                        // attached.
                        ExifInterface intf = new ExifInterface(fPicture.getAbsolutePath());
                        int orientation = intf.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                Common.rotateImage(fPicture, 90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                Common.rotateImage(fPicture, 180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                Common.rotateImage(fPicture, 270);
                                break;
                        }

                    } catch(Exception e) {
                        // Ignore
                    }

                    // Camera photos are stored as file URI strings, unlike the plain paths from
                    // the pickers. sPicture is then cleared so a later result cannot add the same
                    // photo again.
                    sAttachments.add(Uri.fromFile(fPicture).toString());
                    sPicture = "";
                }
            }

	        refreshAttachments();
    	}
	    
	    super.onActivityResult (requestCode, resultCode, data);
	}
	
	/**
	 * Rebuilds the attachment rows from sAttachments and hides the area when the list is empty. It
	 * runs after every add or remove, so each row's tag always matches its current index.
	 */
	public void refreshAttachments() {
		LinearLayout llAttachments = (LinearLayout) findViewById(R.id.llAttachments);

		// Show Attachments area
		llAttachments.setVisibility(sAttachments.size() > 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
		
		try {
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			llAttachments.removeAllViewsInLayout();

			// One inflated row per entry shows only the last path segment, and the row's remove
			// button is tagged with that entry's index.
			for (int a = 0; a < sAttachments.size(); a++) 
			{
				LinearLayout llAttachment = (LinearLayout) li.inflate(R.layout.support_ticket_attachment, null);
				llAttachments.addView(llAttachment);

				// Get File Name
				File fFile = new File(sAttachments.get(a));		
				((TextView) llAttachment.findViewById(R.id.tvFileName)).setText(fFile.getName());
				
				((ImageButton) llAttachment.findViewById(R.id.btnRemove)).setTag(a);
				((ImageButton) llAttachment.findViewById(R.id.btnRemove)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The index read from the tag is still valid because the whole list is
						// redrawn after each removal.
						int position = (int) v.getTag();
						
						//if file is part of our cache none gallery nor file manager delete it
						if(fAppDir != null && sAttachments.get(position).contains(fAppDir.getName() + File.separator)) {
							File fFile = new File(sAttachments.get(position).replace("file://", ""));
							fFile.delete();
						}
						
						sAttachments.remove(position);
						refreshAttachments();
					}
				});
			}
		} catch(Exception ex) {
			// Ignore
		}
	}
	
	/**
	 * Reads the message and the close flag, which is Y when the box is checked and N otherwise. An
	 * empty message shows a toast, focuses the field and returns before any request.
	 */
	public void saveReply(View view) {
		String sMessage = ((EditText) findViewById(R.id.etMessage)).getText().toString();
		String sClose = ((CheckBox) findViewById(R.id.cbClose)).isChecked() ? "Y" : "N";
		
		// Check Message
		if(sMessage.equalsIgnoreCase("")) {
			Toast.makeText(this, "Please enter your Message.", Toast.LENGTH_SHORT).show();
			((EditText) findViewById(R.id.etMessage)).requestFocus();
			return;
		}
		
		// Show Progress
		pbLoading = ProgressBox.show(SupportReply.this);
		
		// Send data to server
		SaveReply task = new SaveReply();
		task.execute(sMessage, sClose);
	}
	
	// Send data to server
	// Parameter1: doInBackground, Parameter2: onProgressUpdate, Parameter3: onPostExecute
	private class SaveReply extends AsyncTask<String, Void, String> 
	{
		@Override
		protected String doInBackground(String... sText)
		{
			// Builds the form on a background thread: Ticket, Message, Close, Files as the count,
			// then File<n>Data and File<n>Name for each entry. For example, two attachments give
			// File0Data, File0Name, File1Data and File1Name.
			ContentValues dNameValuePairs = new ContentValues();
			dNameValuePairs.put("Ticket", sTicket);
			dNameValuePairs.put("Message", sText[0]);
			dNameValuePairs.put("Close", sText[1]);
			
			dNameValuePairs.put("Files", String.valueOf(sAttachments.size()));
			for(int a = 0; a < sAttachments.size(); a++) {
				File fFile = new File(sAttachments.get(a));
				dNameValuePairs.put("File" + a + "Data", Common.getFileData(sAttachments.get(a)));
				dNameValuePairs.put("File" + a + "Name", fFile.getName());
			}
			
			return API.POST("reply-ticket.php", dNameValuePairs, true);
        }

		@Override
        protected void onPostExecute(String sResponse)
        {			
			// Runs on the main thread; a response that does not parse as JSON shows a generic
			// error toast and keeps the screen open so the user can send again.
			JSONObject jObject;
			try {
				jObject = new JSONObject(sResponse);
				
				// Success
				if(jObject.getString("Status").equalsIgnoreCase("OK")) {
					Toast.makeText(getBaseContext(), "Your Reply has been Posted successfully.", Toast.LENGTH_SHORT).show();					
					for(int i = 0; i < sAttachments.size(); i++) {
						if(fAppDir != null && sAttachments.get(i).contains(File.separator + fAppDir.getName() + File.separator)) {
							String sDeletePath = sAttachments.get(i);
							if(sDeletePath.startsWith("file:/")){
								sDeletePath = sDeletePath.replace("file:///", "/").replace("file:/", "/");
							}

							File fFile = new File(sDeletePath);
							fFile.delete();
						}
					}
					finish();
				} else {
					Toast.makeText(getBaseContext(), jObject.getString("Message"), Toast.LENGTH_SHORT).show();
				}
	        } catch (JSONException e) {
	        	// Error
	        	Toast.makeText(getBaseContext(), "An ERROR occurred, please try again", Toast.LENGTH_SHORT).show();
			}
            
            // Hide Progress
            try{
            	pbLoading.hide();
            	pbLoading.dismiss();
            } catch(Exception e) {}
        }
    }
}

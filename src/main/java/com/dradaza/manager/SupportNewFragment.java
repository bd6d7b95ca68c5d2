/*
 * Builds a support-ticket form from three list strings passed as arguments, checks that a
 * category, sub-category and message were given, and posts the ticket with its attachments on a
 * background task. Choosing a category refills the sub-category spinner with entries whose key
 * starts with that category's key. Attachments collect in one shared list fed by the gallery,
 * file-picker and camera results in onActivityResult; refreshAttachments redraws that list, and
 * each row's remove button deletes by index. On a successful reply, photos in the app folder are
 * deleted, the form is reset and the hosting Support activity is asked to update its tickets.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ticket form: category and sub-category spinners are linked, attachments come from three pickers,
 * and submission runs on a background task. The attachment list, the pending photo name and its
 * folder are kept across recreation through the saved state.
 */
public class SupportNewFragment extends Fragment {

	/**
	 * The department and subject adapters start with an empty-key placeholder at index 0, which
	 * the save handler treats as nothing chosen.
	 */
	private ArrayAdapter<KeyValue> aaDepartments, aaSubjects, aaPriorities;
	private View vRoot = null;
	private ProgressBox pbLoading;
	private File fAppDir;
	/**
	 * Every sub-category from the arguments; aaSubjects shows only the slice that belongs to the
	 * selected category.
	 */
	private ArrayList<KeyValue> alSubjects = new ArrayList<KeyValue>();
	/**
	 * Entries from the file picker are absolute paths, while camera photos are stored as file URI
	 * strings, so the code that deletes files has to handle both forms.
	 */
	private ArrayList<String> sAttachments = new ArrayList<String>();
	/**
	 * Request codes that onActivityResult uses to tell the three pickers apart.
	 */
	private int CHOOSE_FILES = 1001;
	private int FILE_MANAGER = 1002;
	private int CAMERA_PHOTO = 1003;
	/**
	 * Name of the photo the camera is writing; an empty string means no capture is pending.
	 */
	private String sPicture = "";
	
	/**
	 * The three lists go into the arguments bundle so that the fragment can rebuild its spinners
	 * after it is recreated; onCreateView reads the same keys.
	 */
	public static SupportNewFragment newInstance(String sDepartments, String sSubjects, String sPriorities) {
		Bundle bArgs = new Bundle();
		bArgs.putString("Departments", sDepartments);
		bArgs.putString("Subjects", sSubjects);
		bArgs.putString("Priorities", sPriorities);
		SupportNewFragment sfNew = new SupportNewFragment();
		sfNew.setArguments(bArgs);
		return sfNew;
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		String sDepartments = getArguments().getString("Departments");
		String sSubjects = getArguments().getString("Subjects");
		String sPriorities = getArguments().getString("Priorities");
		vRoot = inflater.inflate(R.layout.support_new_ticket, container, false);
		
		aaDepartments = new ArrayAdapter<KeyValue>(requireActivity(), android.R.layout.simple_spinner_item);
		aaDepartments.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Placeholder row whose empty key makes validation reject an unchosen category.
		aaDepartments.add(new KeyValue("", "Select Category"));
		aaDepartments.addAll(KeyValue.list(sDepartments));
		Spinner spnDepartment = (Spinner) vRoot.findViewById(R.id.spnrDepartment);
		spnDepartment.setAdapter(aaDepartments);
		alSubjects.addAll(KeyValue.list(sSubjects));
		
		spnDepartment.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Each selection rebuilds the sub-category list from its placeholder and resets
				// the selection to 0, so a sub-category from the previous category can't stay
				// selected.
				aaSubjects.clear();
				aaSubjects.add(new KeyValue("", "Select Sub Category"));
				((Spinner) vRoot.findViewById(R.id.spnrSubject)).setSelection(0);
				try {
					Spinner spnDepartment = (Spinner) vRoot.findViewById(R.id.spnrDepartment);
					KeyValue kvDepartment = aaDepartments.getItem(spnDepartment.getSelectedItemPosition());
					String sSelectedCategroy = kvDepartment.getKey();
					
					// The hyphen in the prefix test means category key "3" matches "3-1" and "3-7"
					// but not "31-2"; the placeholder's empty key adds nothing past the
					// sub-category placeholder.
					if(!sSelectedCategroy.equalsIgnoreCase("")) {
						for(int iSub = 0; iSub < alSubjects.size(); iSub++) {
							KeyValue kvSub = alSubjects.get(iSub);
							if(kvSub.getKey().startsWith(sSelectedCategroy + "-")) {
								aaSubjects.add(alSubjects.get(iSub));
							}
						}
					}
				}catch(Exception e) {}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		
		// Created after the listener is attached; that is fine because the listener only reads
		// aaSubjects when a selection event fires.
		aaSubjects = new ArrayAdapter<KeyValue>(requireActivity(), android.R.layout.simple_spinner_item);
		aaSubjects.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aaSubjects.add(new KeyValue("", "Select Sub Category"));
		Spinner spnSubject = (Spinner) vRoot.findViewById(R.id.spnrSubject);
		spnSubject.setAdapter(aaSubjects);
		
		aaPriorities = new ArrayAdapter<KeyValue>(requireActivity(), android.R.layout.simple_spinner_item);
		aaPriorities.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aaPriorities.addAll(KeyValue.list(sPriorities));
		// When no priorities were supplied, a single "medium" entry keeps the spinner and the save
		// handler working.
		if(aaPriorities.getCount() == 0) {
			aaPriorities.add(new KeyValue("medium", "Medium"));
		}
		Spinner spnPriority = (Spinner) vRoot.findViewById(R.id.spnrPriority);
		spnPriority.setAdapter(aaPriorities);
		// With three or more priorities the second entry is the default; onPostExecute repeats
		// this rule when it resets the form.
		if(aaPriorities.getCount() > 2) {
			spnPriority.setSelection(1);
		}
		
		((ImageButton) vRoot.findViewById(R.id.btnFileManager)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intentFileManager = new Intent(requireActivity(), FilePicker.class);
	            intentFileManager.putExtra("show_hidden_files", false);
	            startActivityForResult(intentFileManager, FILE_MANAGER);
			}
		});

		((ImageButton) vRoot.findViewById(R.id.btnGallery)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intentGallery = new Intent(requireActivity(), GalleryImages.class);
				intentGallery.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intentGallery.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intentGallery, CHOOSE_FILES);
			}
		});
		
		((ImageButton) vRoot.findViewById(R.id.btnCamera)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Photos go into a folder under external storage, and the millisecond timestamp
				// gives each capture its own file name.
				String file_path = Environment.getExternalStorageDirectory().toString() + File.separator +  "quonda" + File.separator;
				fAppDir = new File(file_path);
				fAppDir.mkdirs();
				sPicture = System.currentTimeMillis() + ".jpg";
				File f = new File(fAppDir, sPicture);
				Uri uCaptureImage = FileProvider.getUriForFile(requireActivity(), "com.dradaza.manager.provider", f);
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uCaptureImage);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent, CAMERA_PHOTO);
			}
		});

		((Button) vRoot.findViewById(R.id.btnSave)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each spinner's selected KeyValue supplies its key; an empty key means its
				// placeholder is still selected.
				Spinner spnDepartment = (Spinner) vRoot.findViewById(R.id.spnrDepartment);
				KeyValue kvDepartment = aaDepartments.getItem(spnDepartment.getSelectedItemPosition());
				
				Spinner spnSubject = (Spinner) vRoot.findViewById(R.id.spnrSubject);
				KeyValue kvSubject = aaSubjects.getItem(spnSubject.getSelectedItemPosition());
				
				Spinner spnPriority = (Spinner) vRoot.findViewById(R.id.spnrPriority);
				KeyValue kvPriority = aaPriorities.getItem(spnPriority.getSelectedItemPosition());
				
				String sDepartment = kvDepartment.getKey().toString();
				String sSubject = kvSubject.getKey().toString();
				String sMessage = ((EditText) vRoot.findViewById(R.id.etMessage)).getText().toString();
				String sPriority = kvPriority.getKey().toString();
				
				if(sDepartment.equalsIgnoreCase("")) {
					Toast.makeText(requireActivity(), "Please select the Categroy.", Toast.LENGTH_SHORT).show();
					spnDepartment.requestFocus();
				}else if(sSubject.equalsIgnoreCase("")) {
					Toast.makeText(requireActivity(), "Please select the Sub Category.", Toast.LENGTH_SHORT).show();
					spnSubject.requestFocus();
				}else if(sMessage.equalsIgnoreCase("")) {
					Toast.makeText(requireActivity(), "Please enter your Message Details.", Toast.LENGTH_SHORT).show();
					((EditText) vRoot.findViewById(R.id.etMessage)).requestFocus();
				}else{
					// The progress box stays up until CreateTicket.onPostExecute closes it.
					pbLoading = ProgressBox.show(requireActivity());
					// The order of values matters: doInBackground reads department, subject,
					// message and priority from indexes 0 to 3.
					new CreateTicket().execute(new String[] {sDepartment, sSubject, sMessage, sPriority});
				}
			}
		});
		
		View svContents = vRoot.findViewById(R.id.svContents);
		// Resets the scroll position so that the form opens at its top.
		svContents.setScrollY(0);
		
		return vRoot;
	}
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed picker results are ignored, and no redraw happens for them.
		if (resultCode == Activity.RESULT_OK) {
	    	if(requestCode == FILE_MANAGER || requestCode == CHOOSE_FILES || requestCode == CAMERA_PHOTO) {
		        if (requestCode == CHOOSE_FILES) {
		        	// The gallery returns a list under "Pictures", and paths that are already
		        	// attached are skipped.
		        	ArrayList<String> alFiles = data.getStringArrayListExtra("Pictures");
		            if(data != null && alFiles != null) {
		            	for(int iFile = 0; iFile < alFiles.size(); iFile++) {
		            		if(!sAttachments.contains(alFiles.get(iFile))) {
		            			sAttachments.add(alFiles.get(iFile));
		            		}
		            	}
		            }
		        }else if (requestCode == FILE_MANAGER) {
		        	if(data.hasExtra("file_path")) {
			        	// The picked path is turned into an absolute path so that the duplicate
			        	// check compares like with like.
			        	File selectedFile = new File(data.getStringExtra("file_path"));
			        	if(!sAttachments.contains(selectedFile.getAbsolutePath())) {
			        		sAttachments.add(selectedFile.getAbsolutePath());
		            	}
		        	}
		        }else if(requestCode == CAMERA_PHOTO) {
		        	// sPicture and fAppDir are restored from saved state. This matters when the
		        	// camera app caused this fragment to be recreated, because the name and folder
		        	// would otherwise be lost.
		        	if(sPicture != null && !sPicture.equalsIgnoreCase("")) {
		        		// The photo is rotated to match its EXIF orientation before it is
		        		// attached; if reading or rotating fails, the photo is still attached as
		        		// it is.
		        		File fPicture = new File(fAppDir, sPicture);
		        		
		        		try {
		        	        ExifInterface eiImage = new ExifInterface(fPicture.getAbsolutePath());
		        	        int iOrientation = eiImage.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

		        	        switch(iOrientation) {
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
		        	    } catch (Exception e) {}
		        		
		        		// Stored as a file URI string; both delete paths strip the scheme before
		        		// deleting.
		        		sAttachments.add(Uri.fromFile(fPicture).toString());
		        		// Clearing the name stops a later result from attaching the same photo
		        		// twice.
		        		sPicture = "";
		        	}
		        }
		        
		        // Redraws the rows after any of the three pickers returns.
		        refreshAttachments();
	    	}
	    }
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
		// The values are written so that a camera capture or picker result arriving after
		// recreation still finds them.
		outState.putString("Picture", sPicture);
		// A File is Serializable, so the photo folder can go into the bundle as it is.
		outState.putSerializable("AppDir", fAppDir);
    	outState.putStringArrayList("Attachments", sAttachments);
        super.onSaveInstanceState(outState);
    }
	
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if(savedInstanceState != null) {
	        sPicture = savedInstanceState.getString("Picture");
	        fAppDir = (File) savedInstanceState.getSerializable("AppDir");
	        // Replaces the list with the saved one, then redraws the rows from it.
	        sAttachments = savedInstanceState.getStringArrayList("Attachments");
	        refreshAttachments();
		}
	}
	
	/**
	 * Rebuilds every attachment row from sAttachments and hides the container when the list is
	 * empty. Each remove button carries its list index as a tag. Because every removal calls this
	 * method again, the tags always match the current indexes.
	 */
	public void refreshAttachments() {
		LinearLayout llAttachments = (LinearLayout) vRoot.findViewById(R.id.llAttachments);
		llAttachments.setVisibility(sAttachments.size() > 0 ? View.VISIBLE : View.GONE);
		
		try {
			LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(requireActivity().getBaseContext().LAYOUT_INFLATER_SERVICE);
	        llAttachments.removeAllViewsInLayout();
	        for(int iAtt = 0; iAtt < sAttachments.size(); iAtt++) {
				LinearLayout llAttachment = (LinearLayout) layoutInflater.inflate(R.layout.support_ticket_attachment, null);
				llAttachments.addView(llAttachment);
				
				File fAtt = new File(sAttachments.get(iAtt));
				
				((TextView) llAttachment.findViewById(R.id.tvFileName)).setText(fAtt.getName());
				
				((ImageButton) llAttachment.findViewById(R.id.btnRemove)).setTag(iAtt);
				((ImageButton) llAttachment.findViewById(R.id.btnRemove)).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reads back the list index stored in the tag when the row was built.
						int iPosition = Integer.parseInt(v.getTag().toString());
						
						// Only camera photos taken into the app folder are deleted from disk
						if(fAppDir != null && sAttachments.get(iPosition).contains(fAppDir.getName() + File.separator)) {
							File fPhoto = new File(sAttachments.get(iPosition).replace("file://", ""));
							fPhoto.delete();
						}
								
						// Removing an entry shifts later indexes down, and the redraw gives every
						// row a fresh tag to match.
						sAttachments.remove(iPosition);
						refreshAttachments();
					}
				});
			}
		}catch(Exception e) {}
	}
	
	/**
	 * Builds the request on a background thread and handles the JSON reply on the UI thread.
	 */
	private class CreateTicket extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... sParams) {
			// Form fields are flat: with two attachments it sends Files "2", then File0Data,
			// File0Ext, File1Data and File1Ext.
			ContentValues cvParams = new ContentValues();
			cvParams.put("Department", sParams[0]);
			cvParams.put("Subject", sParams[1]);
			cvParams.put("Message", sParams[2]);
			cvParams.put("Priority", sParams[3]);
			
			// The count and the File{i} fields both come from sAttachments as it is when the task
			// runs.
			cvParams.put("Files", String.valueOf(sAttachments.size()));
			for(int iAttachmet = 0; iAttachmet < sAttachments.size(); iAttachmet++) {
				cvParams.put("File" + iAttachmet + "Data", Common.getFileData(sAttachments.get(iAttachmet)));
				cvParams.put("File" + iAttachmet + "Ext", Common.getFileExtension(sAttachments.get(iAttachmet)));
			}
			
			return API.POST("create-ticket.php", cvParams, true);
		}
		
		@Override
		protected void onPostExecute(String sResult) {
	    	try {
	    		// A Status of "OK" means success; any other status shows the server's Message, and
	    		// a reply that can't be parsed shows a generic error.
	    		JSONObject joResult = new JSONObject(sResult);
		        if(joResult.getString("Status").equalsIgnoreCase("OK")) {
		        	Toast.makeText(requireActivity(), "Your Support Ticket has been created successfully.", Toast.LENGTH_SHORT).show();
		        	
		        	for(int iDel = 0; iDel < sAttachments.size(); iDel++) {
		        		// Only files whose path contains the app folder's name between separators,
		        		// meaning camera photos, are deleted from disk.
		        		if(fAppDir != null && sAttachments.get(iDel).contains(File.separator + fAppDir.getName() + File.separator)) {
		        			String sFilePath = sAttachments.get(iDel);
		        			if(sFilePath.startsWith("file:/")) {
		        				sFilePath = sFilePath.replace("file:///", "/").replace("file:/", "/");
		        			}
		        			new File(sFilePath).delete();
		        		}
		        	}
		        	// Cleared only after the photos are deleted, because the deletion loop reads
		        	// this list.
		        	sAttachments.clear();
		        	refreshAttachments();
		        	
		        	((Spinner) vRoot.findViewById(R.id.spnrDepartment)).setSelection(0);
					((Spinner) vRoot.findViewById(R.id.spnrSubject)).setSelection(0);
					((Spinner) vRoot.findViewById(R.id.spnrPriority)).setSelection(0);
					((EditText) vRoot.findViewById(R.id.etMessage)).setText("");
					
					// Gives the priority the same default that onCreateView chose.
					if(aaPriorities.getCount() > 2) {
						((Spinner) vRoot.findViewById(R.id.spnrPriority)).setSelection(1);
					}
					
					((Support) requireActivity()).updateTickets();
		        }else{
		        	// Shows the server's own explanation when the ticket was refused.
		        	Toast.makeText(requireActivity(), joResult.getString("Message"), Toast.LENGTH_SHORT).show();
		        }
	    	}catch(JSONException e) {
	    		// Covers a reply that isn't JSON or has no Status or Message field.
	    		Toast.makeText(requireActivity(), "An ERROR occurred, please try again", Toast.LENGTH_SHORT).show();
	    	}
	    	try {
	    		// Closes the progress box whatever the outcome; any error while closing it is
	    		// ignored.
	    		pbLoading.hide();
				pbLoading.dismiss();
	    	}catch(Exception e) {}
	    }
	}
}

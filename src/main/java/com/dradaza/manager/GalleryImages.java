/*
 * Shows the device's external images, newest first, in a grid where the user picks some, then
 * returns the chosen file paths to the activity that started it. Each resume starts a background
 * task that queries the media store and turns every row into a GridItem holding a file URI string.
 * On the main thread the task installs those items and a parallel array of selection flags. The
 * grid adapter binds each cell from the item at its position and reads and writes the flag at the
 * same index, and the select-all and submit handlers work on that same array. The screen closes
 * itself whenever App.sUser is empty.
 */
package com.dradaza.manager;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class GalleryImages
	extends HeaderFooter
{
	/**
	 * Selection flag per grid position, with index i matching vPictures.get(i); it stays null
	 * until the first load finishes, so selectFiles and selectAll need a completed load.
	 */
	private boolean[] bPictures;
	/**
	 * Created once in onCreate and reused: each load clears and refills this same Vector, which
	 * the current adapter also holds as its backing list.
	 */
	private Vector<GridItem> vPictures;
	/**
	 * Null until a load finds at least one picture, and replaced by a new adapter on every such
	 * load.
	 */
	private GridAdapter caAdapter;
	
	/**
	 * Shown at the start of every onResume and hidden and dismissed in onPostExecute.
	 */
	private ProgressBox pbLoading;
	
	protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        
        setContentView(R.layout.gallery_images);
        
        ((ImageView) findViewById(R.id.ivAuditorMode)).setImageResource(R.drawable.auditor_mode2);
        
        // An empty user closes the screen; finish() does not return early, so the setup below
        // still runs.
        if (App.sUser.equalsIgnoreCase(""))
        	finish();
        
        vPictures = new Vector<GridItem>();
    }
	
	protected void onResume()
    {
		super.onResume();
		
		// Checked again on every resume, not only at creation, since the screen can come back
		// after the user was cleared.
		if (App.sUser.equalsIgnoreCase(""))
        	finish();
        
        pbLoading = ProgressBox.show(GalleryImages.this);
        
		// A new task is needed each time because an AsyncTask instance can execute only once;
		// reloading on resume also picks up images added while the screen was away.
		new GetGalleryPictures().execute();
    }
    
    /**
     * Reads the media store off the main thread into the task's own list and flags; onPostExecute
     * hands them to vPictures and bPictures and builds the grid, so the grid's list never changes
     * under it off the main thread.
     */
    private class GetGalleryPictures
    	extends AsyncTask<Void, Void, String>
    {
		/**
		 * Filled only on the background thread and handed to the activity in onPostExecute.
		 */
		private Vector<GridItem> vLoaded = new Vector<GridItem>();
		private boolean[] bLoaded;
		
		@Override
		protected String doInBackground(Void... params)
		{
	        String sPicture;
	        Cursor cPicture;
	        int iColumnPicture;
	        int iIndex = 0;
	        
	        String[] FILE_PATHS = {
	                MediaStore.Images.Media.DATA
	        };
	        
	        // Only the DATA column (the file path) is requested, sorted on date_added descending
	        // so the newest image gets index 0.
	        cPicture = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FILE_PATHS, null, null, "date_added DESC");
	        // Sized from the row count before iterating so iIndex stays in bounds; an empty result
	        // gives a zero-length array.
	        bLoaded = new boolean[cPicture.getCount()];
	        if (cPicture.moveToFirst())
	        {
	        	// The column index is looked up once, outside the loop.
	        	iColumnPicture = cPicture.getColumnIndex(MediaStore.Images.Media.DATA);
	            do
	            {
	            	sPicture = Uri.decode(Uri.fromFile(new File(cPicture.getString(iColumnPicture))).toString());
	                
	                GridItem giItem = new GridItem(sPicture);
	                vLoaded.add(giItem);
	                
	                // Every picture starts unselected.
	                bLoaded[iIndex] = false;
	                
	                iIndex++;
	            }
	            while (cPicture.moveToNext());
	        }
	        cPicture.close();
	        
	        // onPostExecute does not examine this result string.
	        return "OK";
		}
		
		protected void onPostExecute(String sResponse)
	    {
	        // Drop the list from a previous load so indexes match bPictures
	        vPictures.clear();
	        vPictures.addAll(vLoaded);
	        bPictures = bLoaded;
	        // The previous adapter, if any, is told its backing list changed before a new adapter
	        // replaces it.
	        if (caAdapter != null)
	        	caAdapter.notifyDataSetChanged();
	        
	        // A new adapter is built only when pictures were found; with none, only the toast is
	        // shown, and an older adapter shows the now empty list.
	        if (vPictures.size() > 0)
	        {
	        	caAdapter = new GridAdapter(GalleryImages.this, R.layout.gallery_images_grid_view, R.id.ivPicture, vPictures);
	        	((GridView) findViewById(R.id.gvPictures)).setAdapter(caAdapter);
	        }
	        else
	        	Toast.makeText(getBaseContext(), "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
	        
	        // Any exception from hiding or dismissing the progress box is ignored so it cannot
	        // stop this callback.
	        try
	        {
	    		pbLoading.hide();
	    		pbLoading.dismiss();
	        }
	        catch (Exception e){}
	    }
    }
    
    /**
     * Gathers the paths of flagged pictures in grid order, so newest first, returns them under the
     * "Pictures" extra with RESULT_OK, and closes; with nothing flagged it only shows a toast.
     * Example: flags {false, true, true} return the second and third newest images.
     */
    public void selectFiles(View view)
    {
    	ArrayList<String> alPictures = new ArrayList<String>();
    	
    	alPictures.clear();
    	for (int i = 0; i < bPictures.length; i++)
    		if (bPictures[i])
    			alPictures.add(vPictures.get(i).getPicture());
    	
    	if (alPictures.size() == 0)
			Toast.makeText(getBaseContext(), "Please select a Picture to Upload!", Toast.LENGTH_LONG).show();
		else
		{
			Intent intResult = new Intent();
			intResult.setData(null);
			intResult.putStringArrayListExtra("Pictures", alPictures);
			setResult(RESULT_OK, intResult);
			
			finish();
		}
    }
    
    /**
     * Marks every picture selected, then notifyDataSetChanged rebinds the visible cells so their
     * checkboxes and backgrounds follow; with no pictures nothing happens.
     */
    public void selectAll(View view)
    {
    	if (bPictures.length > 0)
    	{
    		for (int i = 0; i < bPictures.length; i++)
    			bPictures[i] = true;
    		
    		caAdapter.notifyDataSetChanged();
    	}
    }
    
    /*
     * Grid View Adapter
     */
    
    private class GridAdapter
        extends ArrayAdapter<GridItem>
    {
        Context context;
        
        public GridAdapter(Context _context, int _resource, int _textViewResourceId, List<GridItem> _items)
        {
            super(_context, _resource, _textViewResourceId, _items);
            context = _context;
        }
        
        /**
         * Binds a new or recycled cell to a position: checkbox and background come from bPictures,
         * both click handlers flip that flag, and Glide loads the picture.
         */
        @Override
        public View getView(int _position, View _view, ViewGroup _parent)
        {
            ViewHolder holder;
            final CheckBox cbSelected;
            GridItem item = this.getItem(_position);
            
            // Only new cells are inflated; recycled ones reuse the holder kept in their tag.
            if (_view == null) 
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _view = inflater.inflate(R.layout.gallery_images_grid_view, null);
                holder = new ViewHolder(_view);
                _view.setTag(holder);
            }
            else
            	holder = (ViewHolder) _view.getTag();
            
            final FrameLayout flPicture = holder.getItemLayout();
            cbSelected = holder.getSelected();
            cbSelected.setChecked(bPictures[_position]);
            // The position is stored on the frame so the click handlers, which are replaced on
            // every bind, read the index that the cell currently shows.
            flPicture.setContentDescription(String.valueOf(_position));
            
            if (cbSelected.isChecked())
            	flPicture.setBackgroundColor(Color.parseColor("#fd7300"));
            else
            	flPicture.setBackgroundColor(Color.parseColor("#eeeeee"));
            
            // Clicking the frame toggles the checkbox, the background and the flag together.
            flPicture.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View view)
				{
					int iIndex = Integer.valueOf(flPicture.getContentDescription().toString());
					
					if (cbSelected.isChecked())
					{
        				flPicture.setBackgroundColor(Color.parseColor("#eeeeee"));
						cbSelected.setChecked(false);
						bPictures[iIndex] = false;
					}
					else
					{
        				flPicture.setBackgroundColor(Color.parseColor("#fd7300"));
						cbSelected.setChecked(true);
						bPictures[iIndex] = true;
					}
				}
            });
            
            // A CheckBox has already toggled itself when onClick runs, so its new state is copied
            // into the flag and the background.
            cbSelected.setOnClickListener(new View.OnClickListener()
            {
				@Override
				public void onClick(View view)
				{
					CheckBox cbSelected = (CheckBox) view;
					int iIndex = Integer.valueOf(flPicture.getContentDescription().toString());
    				
					if (cbSelected.isChecked())
					{
        				flPicture.setBackgroundColor(Color.parseColor("#fd7300"));
						bPictures[iIndex] = true;
					}
					else
					{
        				flPicture.setBackgroundColor(Color.parseColor("#eeeeee"));
						bPictures[iIndex] = false;
					}
				}
            });
            
            ImageView ivPicture = holder.getPicture();
            // The cell is reset to the placeholder first so a recycled cell does not keep the
            // previous picture while the new one loads.
            ivPicture.setImageResource(R.drawable.no_image);
            ivPicture.setContentDescription(String.valueOf(_position));
            
            // The path is both the model and the signature key; thumbnail(0.2f) first shows a
            // version at 20 percent of the target size, then cross-fades to the full image.
            GlideApp.with(GalleryImages.this)
       	    	.load(item.sPicture) 
       	    	.signature(new ObjectKey(item.sPicture))
       	    	.thumbnail(0.2f)
       	    	.placeholder(R.drawable.no_image)
       	    	.transition(DrawableTransitionOptions.withCrossFade())
       	    	.into(ivPicture);
            
            return _view;
        }

        /**
         * Keeps a cell's child views, looking each one up on its first request and reusing it on
         * later binds.
         */
        private class ViewHolder
        {
            private View vGridItem;
            private FrameLayout flPicture = null;
            private ImageView ivPicture = null;
            private CheckBox cbSelected = null;
            
            public ViewHolder(View _view)
            {
                vGridItem = _view;
            }
            
            public FrameLayout getItemLayout()
            {
            	if (flPicture == null)
            		flPicture = (FrameLayout) vGridItem.findViewById(R.id.flPicture);
            	
                return flPicture;
            }
            
            public ImageView getPicture()
            {
            	if (ivPicture == null)
            		ivPicture = (ImageView) vGridItem.findViewById(R.id.ivPicture);
            	
                return ivPicture;
            }
            
            public CheckBox getSelected()
            {
            	if (cbSelected == null)
            		cbSelected = (CheckBox) vGridItem.findViewById(R.id.cbSelected);
            	
                return cbSelected;
            }
        }
    }
    
    /*
     * Grid Item
     */

    private class GridItem
    {
    	/**
    	 * File URI string built in doInBackground; toString returns it as well.
    	 */
    	protected String sPicture;
     
        protected GridItem(String _sPicture)
        {
            super();
            sPicture = _sPicture;
        }
        
        public String toString()
        {
            return sPicture;
        }
        
        public String getPicture()
        {
            return sPicture;
        }
    }
}

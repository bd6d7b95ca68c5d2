/*
 * Downloads an image from a URL off the main thread and shows it in an ImageView that is held only
 * weakly. onPreExecute can first show a placeholder, doInBackground opens the URL and decodes the
 * stream, and onPostExecute sets the bitmap with centre cropping if the view still exists and the
 * task was not cancelled. A static helper works out a power-of-two sample size from decoded
 * bounds.
 */
package com.dradaza.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class WebImage extends AsyncTask<String, Void, Bitmap>
{
	private String sImageUrl;
	/**
	 * When true, the no_image placeholder is shown before loading starts.
	 */
	private boolean bShowDefault = true;
	/**
	 * Width and height only switch the reduced decode on when both are positive; their values are
	 * not otherwise used.
	 */
	private int iImgWidth = 0;
	private int iImgHeight = 0;

	/**
	 * A weak reference lets the view be collected while a download is pending; get() then returns
	 * null and the result is dropped.
	 */
	private final WeakReference<ImageView> ivPlace;

	public WebImage(ImageView view)
	{
	   ivPlace = new WeakReference<ImageView>(view);
	}

	public WebImage(ImageView view, boolean bShow)
	{
	   ivPlace = new WeakReference<ImageView>(view);
	   bShowDefault = bShow;
	}

	public WebImage(ImageView view, boolean bShow, int iWidth, int iHeight)
	{
	   ivPlace = new WeakReference<ImageView>(view);
	   bShowDefault = bShow;
	   iImgWidth = iWidth;
	   iImgHeight = iHeight;
	}

	@Override
	protected Bitmap doInBackground(String... sParam) 
	{
		Bitmap bImage = null;
		
	   	sImageUrl = sParam[0];

		try 
		{
		    InputStream isImage = new URL(sImageUrl).openConnection().getInputStream();
		    if(iImgWidth > 0 && iImgHeight > 0)
		    {
		    	BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
	            // A fixed factor, whatever the requested size; the decoder rounds it down to a
	            // power of two, so 8, and an 800x600 image decodes at 100x75.
	            bfoOptions.inSampleSize = 10;

		        bImage = BitmapFactory.decodeStream(isImage, null, bfoOptions);
		    }
		    else bImage = BitmapFactory.decodeStream(isImage);
		    isImage.close();
		} 
		catch(IOException e) { }

        // A failed connection or undecodable data returns null, which onPostExecute ignores,
        // leaving the placeholder.
        return bImage;
	}

	@Override
	protected void onPostExecute(Bitmap result) 
	{
		// A cancelled task counts as a failed load, which leaves the view's placeholder as it is.
		if(isCancelled()) result = null;

		if(ivPlace != null && result != null) 
		{
			ImageView iv = ivPlace.get();
			if(iv != null) 
			{
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    iv.setImageBitmap(result);
			}
		}
	}
	
	@Override
	protected void onPreExecute()
	{
		if(ivPlace != null) 
		{
			ImageView iv = ivPlace.get();
			if(iv != null) 
			{
				if(bShowDefault) iv.setImageResource(R.drawable.no_image);
			}
		}
	}

	/**
	 * Example: a 4000x3000 image requested at 500x500 gives halves of 2000x1500; the size doubles
	 * to 2, then 4, where 2000/4 = 500 is no longer above 500, so it returns 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options bfoOptions, int iReqWidth, int iReqHeight)
	{
	    // Raw height and width of image
	    final int iHeight = bfoOptions.outHeight;
	    final int iWidth = bfoOptions.outWidth;
	    int iInSampleSize = 1;

	    // An image that already fits within both requested sides returns 1.
	    if(iHeight > iReqHeight || iWidth > iReqWidth) 
	    {
	        final int iHalfHeight = iHeight / 2;
	        final int iHalfWidth = iWidth / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while((iHalfHeight / iInSampleSize) > iReqHeight && (iHalfWidth / iInSampleSize) > iReqWidth)
	        {
	        	iInSampleSize *= 2;
	        }
	    }

	    return iInSampleSize;
	}
}

/*
 * Wraps a Bitmap that may be null as an ImageRef; its size comes from that bitmap, or else from
 * the shared emptyBitmap, or else is 0.
 */
package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import app.popup.document.ImageRef;

public class BitmapImage implements ImageRef {
	/**
	 * Only read here, to give a size when bitmap is null.
	 */
	public static Bitmap emptyBitmap;
	public BitmapImage()
	{
		bitmap = null;
	}
	
	public BitmapImage(Bitmap _bitmap)
	{
		bitmap = _bitmap;
	}
	
	public Bitmap bitmap; 
	
	@Override
	public int	getHeight() {
		if (bitmap != null) {
			return bitmap.getHeight();
		}
		
		if (emptyBitmap != null) {
			return emptyBitmap.getHeight();
		}
		
		return 0;
	}

	@Override
	public int	getWidth() {
		if (bitmap != null) {
			return bitmap.getWidth();
		}
		
		if (emptyBitmap != null) {
			return emptyBitmap.getWidth();
		}
		
		return 0;
	}
}

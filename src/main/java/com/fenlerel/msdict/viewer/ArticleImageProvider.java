/*
 * Supplies article images and draws them: getImage turns a link name into a BitmapImage, and draw
 * paints that same object onto a canvas. Resource images wider than four fifths of the display
 * width are scaled down with their aspect ratio kept. A link that matches no known name gets a
 * filler bitmap one pixel high and at most 320 pixels wide.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import app.popup.document.ImageLoader;
import app.popup.document.ImageRef;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

public class ArticleImageProvider implements ImageLoader, ArticleView.ArticleDrawer {
	Context context;
	int maxWidth;
	
	/**
	 * Scales by width only, so the height follows the ratio: with maxWidth 480, a 600x300 resource
	 * becomes 480x240 (480*300/600). Images no wider than maxWidth are returned as decoded.
	 */
	BitmapImage loadScaledBitmap(int res_id)
	{
		Resources res = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, res_id);
		if (bitmap.getWidth() > maxWidth) {
			int new_height = maxWidth*bitmap.getHeight()/bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, new_height, true);
		}
		return new BitmapImage(bitmap);
	}
	
	public ArticleImageProvider(Context _context, Display _display)
	{
		context = _context.getApplicationContext();
		// For example, a display 720 pixels wide gives a maxWidth of 576.
		maxWidth = _display.getWidth()*4/5;
		_display.getHeight();
	}
	
	@Override
	public ImageRef getImage(String link) throws Exception {
		// Link names are compared ignoring case, and each of the five fixed names maps to one
		// drawable.
		if (link.equalsIgnoreCase("Collins")) {
			return loadScaledBitmap(R.drawable.m);
		}
		
		if (link.equalsIgnoreCase("WordNet")) {
			return loadScaledBitmap(R.drawable.N);
		}
		
		if (link.equalsIgnoreCase("Catalana")) {
			return loadScaledBitmap(R.drawable.l);
		}
		
		if (link.equalsIgnoreCase("Vox")) {
			return loadScaledBitmap(R.drawable.M);
		}
		
		if (link.equalsIgnoreCase("Handmark")) {
			return loadScaledBitmap(R.drawable.c);
		}
		
		int w = 320;
		if (w > maxWidth)
			w = maxWidth;
		int [] colors = new int[w];
		Arrays.fill(colors, 0xffffff);
		int h = 1;
		Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
		return new BitmapImage(bitmap); 
	}

	@Override
	public void draw(Canvas canvas, Paint paint, int x_pos, int y_pos, ImageRef image) {
		// The cast relies on the image coming from getImage, which only returns BitmapImage
		// objects.
		BitmapImage bitmap_img = (BitmapImage)image;
		canvas.drawBitmap(bitmap_img.bitmap, x_pos, y_pos, paint);
	}

}

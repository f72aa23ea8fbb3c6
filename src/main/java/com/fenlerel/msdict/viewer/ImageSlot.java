/*
 * Holds an image reference with a size, a count and a name, which may be filled in later. The slot
 * falls back to a shared default image and default size while it has no source and is not marked
 * resolved.
 */
package com.fenlerel.msdict.viewer;

import app.popup.document.ImageRef;

public class ImageSlot implements ImageRef
{
	public ImageSlot(Object image, int width, int height, int count, String name) {
		this.width = width;
		this.height = height;
		this.count = count;
		this.source = image;
		this.name = name;

		// A slot built with an image starts resolved, so after reset or toggleSource clears the
		// source, getImage still returns null and not the default.
		if (image != null) {
			this.resolved = true;
		}

		instanceCount++;
	}

	/**
	 * Creates an empty slot. The image will be supplied later.
	 */
	public ImageSlot(String name) {
		this.width = 0;
		this.height = 0;
		this.source = null;
		this.name = name;

		instanceCount++;
	}

	public static Object getDefaultImage() {
		return defaultImage;
	}

	public static void setDefaultImage(Object defaultImage, int width, int height) {
		// Only the first non-null default is kept; later calls are ignored.
		if (ImageSlot.defaultImage == null) {
			ImageSlot.defaultImage = defaultImage;
			defaultWidth = width;
			defaultHeight = height;
		}
	}

	public Object getImage() {
		// Order: own source, then null once resolved, otherwise the shared default image.
		if (this.source != null) {
			return this.source;
		}

		if (this.resolved) {
			return null;
		} else {
			return defaultImage;
		}
	}

	public String getName() {
		return this.name;
	}

	public int getCount() {
		// The count is only reported while a source is present; without one it is 0.
		if (source != null) {
			return this.count;
		} else {
			return 0;
		}
	}

	public boolean isResolved() {
		return this.resolved;
	}

	void reset() {
		this.resolved = false;
		this.count = 0;
		this.source = null;
	}

	@Override
	public int getHeight() {
		// A zero or negative own height falls back to the default height, but only once a default
		// image is set; otherwise it is 0.
		if (this.height > 0) {
			return this.height;
		} else {
			return (defaultImage != null ? defaultHeight : 0);
		}
	}

	@Override
	public int getWidth() {
		if (this.width > 0) {
			return this.width;
		} else {
			return (defaultImage != null ? defaultWidth : 0);
		}
	}

	void setResolved(boolean resolved) {
		this.resolved = resolved;
	}

	private int width = 0;

	private int height = 0;

	private int count = 0;

	private boolean resolved = false;

	private Object source = null;

	private static Object defaultImage;

	private static int defaultWidth;

	private static int defaultHeight;

	private static int instanceCount = 0;

	private String name;
	
	/**
	 * Alternates between no source and the given source; the argument is ignored when a source is
	 * already present.
	 */
	public void toggleSource(Object source) {
		if (this.source != null) {
			this.source = null;
		} else {
			this.source = source;
		}
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}

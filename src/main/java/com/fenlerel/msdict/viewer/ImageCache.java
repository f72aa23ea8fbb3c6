package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Image slots of an article by name. Each resolved slot counts its bytes (its count); past the
 * limit the oldest resolved slots drop their bitmap and become placeholders that load again.
 */
public class ImageCache {
    private final LinkedHashMap<String, ImageSlot> slots = new LinkedHashMap<String, ImageSlot>();
    private final int limit;

    public ImageCache(int limit) {
        this.limit = limit;
    }

    public ImageSlot get(String name) {
        return slots.get(name);
    }

    public boolean contains(String name) {
        return slots.containsKey(name);
    }

    public void put(String name, ImageSlot slot) {
        slots.remove(name);
        slots.put(name, slot);
        trim(slot);
    }

    /** Fills the placeholder of that name, or adds a slot, with the loaded bitmap. */
    public void putBitmap(String name, Bitmap bitmap, int width, int height, int bytes) {
        ImageSlot slot = slots.get(name);
        if (slot == null) {
            put(name, new ImageSlot(bitmap, width, height, bytes, name.substring(1)));
            return;
        }
        slot.toggleSource(null);
        slot.toggleSource(bitmap);
        slot.setWidth(width);
        slot.setHeight(height);
        slot.setCount(bytes);
        slot.setResolved(true);
        trim(slot);
    }

    public boolean isFull() {
        return size() >= limit;
    }

    private int size() {
        int size = 0;
        for (ImageSlot slot : slots.values())
            size += slot.getCount();
        return size;
    }

    private void trim(ImageSlot keep) {
        for (Iterator<ImageSlot> it = slots.values().iterator(); it.hasNext() && size() > limit; ) {
            ImageSlot slot = it.next();
            if (slot != keep && slot.getCount() > 0 && slot.getName() != null)
                slot.reset();
        }
    }
}

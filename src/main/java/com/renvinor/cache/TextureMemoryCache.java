package com.renvinor.cache;

import android.graphics.Bitmap;

import com.renvinor.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Decoded tile textures, bounded by their total byte count with mipmaps. The least recently used
 * textures are evicted first. Bitmaps are only queued by add; GL work happens in uploadTextures
 * on the GL thread.
 */
public class TextureMemoryCache {

	/**
	 * GL name of an uploaded texture and its byte size.
	 */
	private static class Texture {
		final int textureId;
		final int bytes;

		Texture(int textureId, int bytes) {
			this.textureId = textureId;
			this.bytes = bytes;
		}
	}

	/**
	 * LRU map of the uploaded textures. Its get returns the entry, so the cache holds it rather
	 * than extending it: the cache's own get returns an int.
	 */
	private class TextureMap extends LinkedLongHashMap<Texture> {
		// Called by put and removeEldestEntries; a true answer removes the entry.
		@Override
		protected boolean shouldRemoveEldest(long key, Texture value) {
			if (totalBytes > size) {
				totalBytes -= value.bytes;
				deleteQueue.add(value.textureId);
				return true;
			}
			return false;
		}
	}

	private final TextureMap textures = new TextureMap();
	private int size = Integer.MAX_VALUE;
	private long totalBytes;

	// Bitmaps waiting for upload, by tile id
	private final Map<Long, Bitmap> uploadQueue = new LinkedHashMap<Long, Bitmap>();
	// GL names waiting for deletion
	private final List<Integer> deleteQueue = new ArrayList<Integer>();

	/**
	 * Sets the bound in bytes; a smaller bound evicts at once (the textures are deleted on the
	 * next uploadTextures).
	 */
	public synchronized void setSize(int size) {
		this.size = size;
		textures.removeEldestEntries();
	}

	/**
	 * Queues the bitmap for upload, replacing a queued bitmap of the same tile. Any thread.
	 */
	public synchronized void add(long id, Bitmap bitmap) {
		Bitmap old = uploadQueue.put(id, bitmap);
		if (old != null && old != bitmap) {
			old.recycle();
		}
	}

	/**
	 * @return the GL texture name of the tile, or 0 if not uploaded; marks the tile recently used
	 */
	public synchronized int get(long id) {
		Texture texture = textures.get(id);
		return texture == null ? 0 : texture.textureId;
	}

	/**
	 * Same as get, but leaves the recency order untouched.
	 */
	public synchronized int getWithoutMod(long id) {
		Texture texture = textures.getWithoutMod(id);
		return texture == null ? 0 : texture.textureId;
	}

	/**
	 * GL thread, every frame: deletes the textures dropped since the last call, then uploads the
	 * queued bitmaps and recycles them. Textures evicted by the uploads are deleted on the next call.
	 */
	public synchronized void uploadTextures(GL10 gl) {
		for (int textureId : deleteQueue) {
			Utils.deleteTexture(gl, textureId);
		}
		deleteQueue.clear();

		for (Map.Entry<Long, Bitmap> queued : uploadQueue.entrySet()) {
			long id = queued.getKey();
			Bitmap bitmap = queued.getValue();
			// texture with mipmaps: 4 bytes per pixel, and a third more for the smaller levels
			int bytes = bitmap.getWidth() * bitmap.getHeight() * 4 * 4 / 3;
			int textureId = Utils.buildMipmaps(gl, bitmap);
			bitmap.recycle();

			// the replaced entry's bytes leave the total first
			Texture old = textures.getWithoutMod(id);
			if (old != null) {
				textures.remove(id);
				totalBytes -= old.bytes;
				deleteQueue.add(old.textureId);
			}
			totalBytes += bytes;
			textures.put(id, new Texture(textureId, bytes));
		}
		uploadQueue.clear();
	}

	/**
	 * Forgets all textures, queued uploads and queued deletions: the names belonged to a GL
	 * context that is gone, so they are not deleted.
	 */
	public synchronized void onStartMapping() {
		for (Bitmap bitmap : uploadQueue.values()) {
			bitmap.recycle();
		}
		uploadQueue.clear();
		deleteQueue.clear();
		textures.clear();
		totalBytes = 0;
	}
}

package com.renvinor.cache;

/**
 * Compressed tile images in memory, bounded by their total byte count. The least recently used
 * tiles are evicted first.
 */
public class CompressedMemoryCache extends LinkedLongHashMap<byte[]> {
	private int size = Integer.MAX_VALUE;
	private long totalBytes;

	/**
	 * Sets the bound in bytes; a smaller bound evicts at once.
	 */
	public synchronized void setSize(int size) {
		this.size = size;
		removeEldestEntries();
	}

	/**
	 * Adds or replaces the data of a tile as the most recently used one.
	 */
	public synchronized void add(long id, byte[] data) {
		// the replaced entry's bytes leave the total first
		remove(id);
		totalBytes += data.length;
		put(id, data);
	}

	/**
	 * @return the data of the tile or null; marks the tile recently used
	 */
	@Override
	public synchronized byte[] get(long id) {
		return super.get(id);
	}

	@Override
	public synchronized void remove(long id) {
		byte[] data = getWithoutMod(id);
		if (data != null) {
			totalBytes -= data.length;
			super.remove(id);
		}
	}

	// Called by put and removeEldestEntries; a true answer removes the entry.
	@Override
	protected boolean shouldRemoveEldest(long key, byte[] value) {
		if (totalBytes > size) {
			totalBytes -= value.length;
			return true;
		}
		return false;
	}
}

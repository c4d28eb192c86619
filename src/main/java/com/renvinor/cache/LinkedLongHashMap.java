package com.renvinor.cache;

import com.renvinor.utils.LongHashMap;

/**
 * Long-keyed hash map that keeps its entries in a doubly linked list, most recently used first.
 */
public class LinkedLongHashMap<V> {

	private LongHashMap<LinkedEntry<V>> index = new LongHashMap<LinkedEntry<V>>(100);
	private int size;
	
	protected LinkedEntry<V> head;
	private LinkedEntry<V> tail;
	
	
	/**
	 * New entries go to the head, replacing an entry of the same key; eldest entries are then
	 * evicted from the tail while the subclass hook agrees, stopping once the list is empty.
	 */
	public void put(long key, V value) {
		LinkedEntry<V> old = index.get(key);
		if (old != null) {
			unlink(old);
		}
		LinkedEntry<V> entry = new LinkedEntry<V>(key, value);
		linkFirst(entry);
		index.put(key, entry);

		// check eldest entries for removal
		while (shouldRemoveEldest(tail.key, tail.value)) {			
			index.remove(tail.key);
			unlink(tail);			
			if (tail == null)
				break;
		}
	}	

	/**
	 * Runs the same tail eviction as put when the hook's answer changes without an insertion. An
	 * empty list returns at once.
	 */
	public void removeEldestEntries() {
		if (tail == null) {
			return;
		}
		while (shouldRemoveEldest(tail.key, tail.value)) {			
			index.remove(tail.key);
			unlink(tail);			
			if (tail == null)
				break;
		}
	}

	/**
	 * A hit moves the entry to the head, marking it most recently used.
	 */
	public V get(long key) {
		LinkedEntry<V> entry;
		if ((entry = index.get(key)) != null) {
			unlink(entry);
			linkFirst(entry);
			return entry.value;
		} else {
			return null;
		}
	}
	
	/**
	 * Lookup that leaves the recency order untouched.
	 */
	public V getWithoutMod(long key) {
		LinkedEntry<V> entry;
		if ((entry = index.get(key)) != null) {
			return entry.value;
		} else {
			return null;
		}
	}	
	
	public void remove(long key) {
		LinkedEntry<V> entry;
		if ((entry = index.get(key)) != null) {
			index.remove(key);
			unlink(entry);
		}
	}

	/**
	 * Size is decremented first, so size 0 here means the entry was the only element.
	 */
	private void unlink(LinkedEntry<V> entry) {
		size--;
		if (size == 0) { //was last, all points to null
			tail = null;
			head = null;
			return;
		} else {
			if (entry == head) {
				head = entry.next;
				entry.next.previous = null;
				return;
			} else if (entry == tail) {
				tail = entry.previous;
				entry.previous.next = null;
				return;
			}

		}
		
		entry.next.previous = entry.previous;
		entry.previous.next = entry.next;
	}

	private void linkFirst(LinkedEntry<V> entry) {
		if (size == 0) {
			tail = entry;
			head = entry;
		} else {
			entry.next = head;
			head.previous = entry;
			head = entry;
		}
		size++;
	}


	// Subclasses return true to have the eldest entry evicted.
	protected boolean shouldRemoveEldest(long key, V value) {
		return false;
	}

	/**
	 * Resets the index and the list together so size, head and tail stay consistent.
	 */
	protected final void clear() {
		index.clear();
		size = 0;
		head = null;
		tail = null;
	}

	public class LinkedEntry<K> {
		public LinkedEntry<K> next;
		public LinkedEntry<K> previous;
		public long key;
		public K value;
		
		public LinkedEntry(long key, K value) {
			this.key = key;
			this.value = value;			
		}
		
	}
	
}

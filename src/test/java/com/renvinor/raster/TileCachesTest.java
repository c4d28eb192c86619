/*
 * Unit tests for the three tile caches and the eviction hook of LinkedLongHashMap. The texture
 * cache evicts the least recently used entry and deletes its GL texture. The compressed memory
 * cache evicts by byte size, including when it is shrunk. The persistent cache keeps entries after
 * its database is closed and reopened, and prunes when over size.
 */
package com.renvinor.raster;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.renvinor.cache.CompressedMemoryCache;
import com.renvinor.cache.LinkedLongHashMap;
import com.renvinor.cache.PersistentCache;
import com.renvinor.cache.TextureMemoryCache;
import com.renvinor.testutil.FakeGL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TileCachesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void textureCacheEvictsLeastRecentlyUsedAndDeletesItsTexture() {
		FakeGL gl = new FakeGL();
		TextureMemoryCache c = new TextureMemoryCache();
		c.setSize(3000); // two 16x16 textures with mipmaps (1365 bytes each)
		// Reading 1 after each add keeps it most recent. Adding 3 brings the total to 3·1365 =
		// 4095 > 3000, so 2, the eldest, is evicted.
		for (int id = 1; id <= 3; id++) {
			c.add(id, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
			c.uploadTextures(gl.gl());
			c.get(1);
		}
		assertEquals(0, c.get(2));
		assertNotEquals(0, c.get(1));
		// t3 is the texture id of the first bitmap under key 3, which the replacing add must
		// delete.
		int t3 = c.get(3);
		c.add(3, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888)); // replaces, no eviction
		c.uploadTextures(gl.gl());
		c.uploadTextures(gl.gl());
		assertNotEquals(0, c.get(1));
		// Only 1 and the new texture for 3 remain live.
		assertEquals(2, gl.liveTextures().size());
		assertFalse(gl.liveTextures().contains(t3));
	}

	@Test
	public void compressedCacheEvictsLeastRecentlyUsed() {
		CompressedMemoryCache c = new CompressedMemoryCache();
		// Trace: 1 and 2 use 8 bytes and reading 1 leaves 2 eldest. Adding 3 makes 12 > 10 and
		// evicts 2. Re-adding 3 replaces it and the total stays 8. Shrinking to 4 then evicts 1.
		c.setSize(10);
		c.add(1, new byte[4]);
		c.add(2, new byte[4]);
		c.get(1);
		c.add(3, new byte[4]);
		c.add(3, new byte[4]);
		assertNull(c.get(2));
		assertNotNull(c.get(1));
		assertNotNull(c.get(3));
		c.setSize(4);
		assertNull(c.get(1));
		assertNotNull(c.get(3));

		String[] stale = { null };
		LinkedLongHashMap<String> map = new LinkedLongHashMap<String>() {
			@Override
			protected boolean shouldRemoveEldest(long key, String value) {
				// Removal happens only while the eldest value matches stale[0].
				return value.equals(stale[0]);
			}
		};
		map.put(1, "old");
		map.put(1, "new");
		stale[0] = "old";
		// The second put replaced "old" with "new" under key 1, so the hook sees "new" and the
		// entry stays.
		map.removeEldestEntries();
		assertEquals("new", map.get(1));
	}

	@Test
	public void persistentCacheKeepsTilesAcrossCloseAndPrunesOldest() {
		String path = new File(tmp.getRoot(), "p.db").getPath();
		PersistentCache p = new PersistentCache();
		p.setPath(path);
		p.add(1, new byte[] { 1 });
		p.add(2, new byte[100]);
		p.closeDb();
		PersistentCache q = new PersistentCache();
		q.setPath(path);
		// Reopened with 101 bytes stored and a limit of 250. After 1 is read, adding 200 bytes
		// goes over the limit; entry 2 is the one pruned, while 1 and 3 stay.
		q.setSize(250);
		assertArrayEquals(new byte[] { 1 }, q.get(1));
		q.add(3, new byte[200]);
		assertNull(q.get(2));
		assertNotNull(q.get(1));
		assertNotNull(q.get(3));
		q.closeDb();
	}
}

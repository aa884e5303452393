/*
 * Checks AudioCacheMap under Robolectric. The first case fills a map that holds one entry and
 * reads the removal reports its listener receives. The second merges one map into another and
 * reads back each key's state.
 */
package com.mivorio.dev230101.app216861;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void oldestEntryGoesAtCapacityAndItsDeleteIsReported() throws Exception {
        List<String> reports = new ArrayList<>();
        // Capacity 1: adding "b" pushes out "a", whose temp file is deleted ("a true"). Adding "c"
        // pushes out "b", whose folder cannot be removed ("b false").
        AudioCacheMap map = new AudioCacheMap(1, (fileName, filePath, deleted) -> reports.add(fileName + " " + deleted));
        File file = Files.createTempFile("a", ".mp3").toFile();
        File busyDir = Files.createTempDirectory("b").toFile();
        // The extra file keeps the folder non-empty, so deleting it fails.
        new File(busyDir, "keep").createNewFile();
        map.setPath("a", file.getPath());
        map.setPath("b", busyDir.getPath());
        map.setStatus("c", CacheItem.CacheState.READY);
        assertEquals("[a true, b false]", reports.toString());
        assertFalse(file.exists());
        assertFalse(map.contains("a"));
        assertTrue(map.contains("c"));
    }

    @Test
    public void mergeKeepsOwnEntriesAndTakesTheOthersOnes() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("a", CacheItem.CacheState.READY);
        map.setStatus("b", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("b", CacheItem.CacheState.DOWNLOADED);
        other.setFlag("c", true);
        // On the shared key "b", the other map's DOWNLOADED replaces QUEUED. "a" stays, and "c" is
        // copied in with its flag.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.READY, map.getState("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("b"));
        assertTrue(map.hasFile("c"));
    }
}

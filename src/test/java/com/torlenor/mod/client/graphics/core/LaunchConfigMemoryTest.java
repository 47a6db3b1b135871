/*
 * The launch-config start-up job: LaunchConfig.ini in the game directory (the tests' working
 * directory) keeps its memory floors.
 */
package com.torlenor.mod.client.graphics.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Checks LaunchConfigMemory.ensure against LaunchConfig.ini: each test writes a starting file (or
 * none), calls ensure, then checks its result and the exact text left behind. ensure returns true
 * when it rewrote the file and false when it left it unchanged. The file is deleted after every
 * test, so each test starts with no file.
 */
class LaunchConfigMemoryTest {

    private final Path ini = Paths.get("LaunchConfig.ini");

    @AfterEach
    void cleanUp() throws IOException {
        // deleteIfExists keeps cleanup from failing after a test that wrote nothing.
        Files.deleteIfExists(ini);
    }

    private String read() throws IOException {
        return new String(Files.readAllBytes(ini), StandardCharsets.UTF_8);
    }

    private void write(String text) throws IOException {
        // The bytes are written as given, so the \r\n endings reach ensure untouched.
        Files.write(ini, text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void missingFileIsCreatedWithBothFloors() throws IOException {
        assertTrue(LaunchConfigMemory.ensure());
        String text = read();
        assertTrue(text.contains("[Memory]"));
        assertTrue(text.contains("InitialHeap=1024m"));
        assertTrue(text.contains("MaxHeapSize=4096m"));
    }

    @Test
    void lowValuesAreRaisedKeepingLineEndingsAndOtherSections() throws IOException {
        // Both values start below their floors: 512m is under 1024m, and 2g (2048m) is under
        // 4096m.
        write("[Memory]\r\nInitialHeap=512m\r\nMaxHeapSize=2g\r\n\r\n[Other]\r\nKey=1\r\n");
        assertTrue(LaunchConfigMemory.ensure());
        assertEquals("[Memory]\r\nInitialHeap=1024m\r\nMaxHeapSize=4096m\r\n\r\n[Other]\r\nKey=1\r\n", read());
    }

    @Test
    void missingKeyGoesInsideTheSectionBeforeItsBlankSeparator() throws IOException {
        // "2 G" counts as 2048m, so it stays. The MaxHeapSize under [Other] does not count, so
        // ensure inserts one after InitialHeap.
        write("[Memory]\nInitialHeap=2 G\n\n[Other]\nMaxHeapSize=1m\n");
        assertTrue(LaunchConfigMemory.ensure());
        assertEquals("[Memory]\nInitialHeap=2 G\nMaxHeapSize=4096m\n\n[Other]\nMaxHeapSize=1m\n", read());
    }

    @Test
    void valuesAtOrAboveTheFloorsAreLeftAlone() throws IOException {
        // 1073741824 bytes is exactly 1024m, which is at the floor.
        String text = "[Memory]\nInitialHeap=1073741824\nMaxHeapSize=8g\n";
        write(text);
        assertFalse(LaunchConfigMemory.ensure());
        assertEquals(text, read());
    }

    @Test
    void unparseableSizeCountsAsBelowTheFloor() throws IOException {
        // 1.5g is replaced even though 1.5 GB is above the floor.
        write("[Memory]\nInitialHeap=1.5g\nMaxHeapSize=4096m\n");
        assertTrue(LaunchConfigMemory.ensure());
        assertEquals("[Memory]\nInitialHeap=1024m\nMaxHeapSize=4096m\n", read());
    }
}

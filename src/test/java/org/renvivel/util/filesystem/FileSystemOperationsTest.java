/*
 * These tests cover FileSystemOperations: moving without overwriting, writing text with or without
 * appending, handling symbolic links as links and not as their targets, and checking directories
 * that may be created.
 */
package org.renvivel.util.filesystem;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemOperationsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void moveRefusesToOverwrite() throws Exception {
        File a = folder.newFile("a");
        File b = folder.newFile("b");
        FileSystemOperations.writeStringToFile("A", false, a);
        FileSystemOperations.writeStringToFile("B", false, b);
        // The flag true appends, so b ends as "Bb". False writes the text over the file.
        FileSystemOperations.writeStringToFile("b", true, b);
        // b already exists, so the move fails and leaves both files as they were. A move to a free
        // name succeeds and removes the source.
        assertFalse(FileSystemOperations.move(a, b));
        assertEquals("A", new String(Files.readAllBytes(a.toPath())));
        assertEquals("Bb", new String(Files.readAllBytes(b.toPath())));
        assertTrue(FileSystemOperations.move(a, new File(folder.getRoot(), "c")));
        assertFalse(a.exists());
    }

    @Test
    public void linksAreMovedAndDeletedAsLinks() throws Exception {
        File raw = folder.newFolder("raw");
        File processing = folder.newFolder("processing");
        Path target = folder.newFile("frame.fits").toPath();
        File link1 = Files.createSymbolicLink(new File(raw, "f1.link").toPath(), target).toFile();
        File link2 = Files.createSymbolicLink(new File(raw, "f2.link").toPath(), target).toFile();
        // The directory listing gives both links as paths, in this order.
        assertEquals(Arrays.asList(link1.getPath(), link2.getPath()), new DirectoryFileSelectionModel(raw.getPath()).getFileList());
        assertTrue(FileSystemOperations.moveAllToDir(Arrays.asList(link1, link2), processing));
        Path moved = new File(processing, "f1.link").toPath();
        assertTrue(Files.isSymbolicLink(moved));
        assertEquals(target, Files.readSymbolicLink(moved));
        assertFalse(FileSystemOperations.exists(link1));
        // Once the target is gone, the moved link dangles. exists still reports it and delete
        // removes it, so both act on the link itself and do not follow it.
        Files.delete(target);
        assertTrue(FileSystemOperations.exists(moved.toFile()));
        assertTrue(FileSystemOperations.delete(moved.toFile()));
        assertFalse(FileSystemOperations.exists(moved.toFile()));
        // link1 was already moved away, so moving it again fails.
        assertFalse(FileSystemOperations.moveToDir(link1, processing));
    }

    @Test
    public void directoryCheckCreatesOrFails() {
        File created = new File(folder.getRoot(), "raw/processing");
        File missing = new File(folder.getRoot(), "missing");
        // These three cases show a missing directory passing when the fourth flag lets it be
        // created, and when the third flag is false. A missing directory whose third flag is true
        // and fourth false fails the whole check. Creating raw/processing also creates its parent
        // raw.
        assertTrue(FileSystemOperations.checkForDirectories(new Directory[] {
            new Directory(created, "processing", true, true),
            new Directory(missing, "optional", false, false) }));
        assertTrue(created.isDirectory());
        assertFalse(missing.exists());
        assertFalse(FileSystemOperations.checkForDirectories(new Directory[] {
            new Directory(created, "processing", true, true),
            new Directory(missing, "required", true, false) }));
    }
}

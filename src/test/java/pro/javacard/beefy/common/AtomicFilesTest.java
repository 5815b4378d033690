/*
 * Checks that AtomicFiles replaces a file's contents without ever leaving a partial target or a
 * stray temporary file, for both byte-array and stream-producer writes. Tests use the @TempDir
 * directory and compare its full listing afterwards. The two-step path, createTemp then commit, is
 * also checked, including where the temporary file lands and the error for a root path.
 */
package pro.javacard.beefy.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtomicFilesTest {

    @TempDir
    Path dir;

    /**
     * Lists the whole directory so tests can prove no temporary file is left. The stream is closed
     * because Files.list holds the directory open.
     */
    private List<Path> files() throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.toList();
        }
    }

    @Test
    void writeBytesCreatesThenReplacesAndLeavesNoTemp() throws IOException {
        Path target = dir.resolve("out.bin");
        AtomicFiles.write(target, new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(target));
        AtomicFiles.write(target, new byte[] {4});
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(target));
        // Only the target remains, so neither write left its temporary file behind.
        assertEquals(List.of(target), files());
    }

    @Test
    void writeProducerLandsInTarget() throws IOException {
        Path target = dir.resolve("out.txt");
        AtomicFiles.write(target, out -> out.write("hello".getBytes()));
        assertEquals("hello", Files.readString(target));
    }

    @Test
    void failingProducerRethrowsKeepsTargetAndRemovesTemp() throws IOException {
        IOException boom = new IOException("boom");
        Path kept = Files.writeString(dir.resolve("kept.txt"), "old");
        Path absent = dir.resolve("absent.txt");
        // Both an existing target and an absent one are tried. assertSame requires the producer's
        // own exception object to come back unwrapped.
        for (Path target : List.of(kept, absent)) {
            assertSame(boom, assertThrows(IOException.class, () -> AtomicFiles.write(target, out -> {
                out.write("partial".getBytes());
                throw boom;
            })));
        }
        assertEquals("old", Files.readString(kept));
        // The absent target was never created, and neither failed write left a temporary file.
        assertEquals(List.of(kept), files());
    }

    @Test
    void createTempBesideTargetThenCommitReplacesIt() throws IOException {
        Path target = Files.writeString(dir.resolve("out.txt"), "old");
        Path tmp = AtomicFiles.createTemp(target);
        assertEquals(dir, tmp.getParent());
        Files.writeString(tmp, "new");
        AtomicFiles.commit(tmp, target);
        assertEquals("new", Files.readString(target));
        assertEquals(List.of(target), files());
    }

    @Test
    void createTempOfBareNameUsesWorkingDirectory() throws IOException {
        Path tmp = AtomicFiles.createTemp(Path.of("out.bin"));
        try {
            // A bare name has no parent, so the temporary file goes in the working directory.
            assertEquals(Path.of("").toAbsolutePath(), tmp.getParent());
        } finally {
            // Deleted here because it lies outside @TempDir and would not be cleaned up.
            Files.delete(tmp);
        }
    }

    @Test
    void createTempOfRootFails() {
        Path root = dir.getRoot();
        NullPointerException e = assertThrows(NullPointerException.class, () -> AtomicFiles.createTemp(root));
        assertEquals("no parent directory for " + root, e.getMessage());
    }
}

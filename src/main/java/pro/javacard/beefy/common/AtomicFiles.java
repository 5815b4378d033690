package pro.javacard.beefy.common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

/**
 * Atomic file writes via temp-file + {@link Files#move(Path, Path, java.nio.file.CopyOption...)}.
 *
 * <p>The temp file is placed in the target's parent directory, so temp and target are on the
 * same filesystem.
 *
 * <p>If {@code Files.move(ATOMIC_MOVE)} throws {@code AtomicMoveNotSupportedException}, this helper
 * falls back to {@code REPLACE_EXISTING}. The fallback is non-atomic for the move step itself, but
 * the temp is fully written before this runs.
 */
public final class AtomicFiles {

    private AtomicFiles() {}

    /**
     * Functional interface for producers that take a target {@link OutputStream}.
     * Unlike {@link java.util.function.Consumer}, it lets the checked {@link IOException} flow out
     * of the producer callback.
     */
    @FunctionalInterface
    public interface OutputConsumer {
        void accept(OutputStream out) throws IOException;
    }

    /** Create a temp file next to {@code target}, suitable for {@link #commit(Path, Path)}. */
    public static Path createTemp(Path target) throws IOException {
        // Resolving first gives a bare name like "out.bin" its working directory as parent. A
        // filesystem root still has no parent and fails here.
        Path dir = Objects.requireNonNull(
                target.toAbsolutePath().getParent(),
                "no parent directory for " + target);
        return Files.createTempFile(dir, ".beefy-", ".tmp");
    }

    /**
     * Atomically move {@code tmp} over {@code target}. Falls back to {@code REPLACE_EXISTING} if
     * the host filesystem rejects {@code ATOMIC_MOVE}.
     */
    public static void commit(Path tmp, Path target) throws IOException {
        try {
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // REPLACE_EXISTING is required here, or the move would fail when the target already
            // exists.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Write {@code data} to {@code target} atomically. */
    public static void write(Path target, byte[] data) throws IOException {
        write(target, out -> out.write(data));
    }

    /** Open a temp file, hand it to {@code producer}, then commit atomically. The temp file is always cleaned up. */
    public static void write(Path target, OutputConsumer producer) throws IOException {
        Path tmp = createTemp(target);
        try {
            try (var out = Files.newOutputStream(tmp)) {
                producer.accept(out);
            }
            // Runs only after the stream is closed, so the target never receives a partly written
            // file.
            commit(tmp, target);
        } finally {
            // After a successful commit the temp no longer exists, so this does nothing. After a
            // failure it removes the partial temp.
            Files.deleteIfExists(tmp);
        }
    }
}

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import pro.javacard.beefy.common.AtomicFiles;

/** Writes the given text to the given file through AtomicFiles. Usage: WriteFile <file> <text> */
public class WriteFile {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]);
        AtomicFiles.write(target, args[1].getBytes(StandardCharsets.UTF_8));
        System.out.println("wrote \"" + args[1] + "\" to " + target.toAbsolutePath());
    }
}

package mcdr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Input files in the tests' working folder, and what a program prints.
 */
public final class TestFiles {

    public interface Run {
        void run() throws Exception;
    }

    /**
     * Writes the text to the path, relative to the working folder, making its folders.
     */
    public static void write(String path, String text) throws IOException {
        Path file = Paths.get(path);
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.write(file, text.getBytes());
    }

    public static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)));
    }

    /**
     * What the run prints to the standard output.
     */
    public static String capture(Run run) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }
}

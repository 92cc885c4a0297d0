/*
 * Feeds text to the standard-input stream with push and reads it back byte by byte, checking line
 * endings, line editing and how reads split UTF-8 characters.
 */
package run.mycode.cheerpjrunner.io;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CJInputStreamTest {

    private final CJInputStream in = CJInputStream.getStdIn();

    /** Reads the complete line that can be read without waiting, or "" when there is none. */
    private String nextLine() throws IOException {
        // available() counts only bytes of finished lines, so this reads one whole line or
        // nothing. Casting each byte suits only ASCII.
        char[] line = new char[in.available()];
        for (int i = 0; i < line.length; i++) {
            line[i] = (char) in.read();
        }
        return new String(line);
    }

    @Test
    void carriageReturnAndNewlineEndALine() throws IOException {
        in.push("a\rb\nc");
        assertEquals("a\n", nextLine());
        assertEquals("b\n", nextLine());
        assertEquals("", nextLine());
        in.push("\n");
        assertEquals("c\n", nextLine());
    }

    @Test
    void backspaceAndDeleteEditOnlyThePartialLine() throws IOException {
        // The backspaces follow a finished line and erase nothing; the delete removes d.
        in.push("ab\n\b\bcd\177e\n");
        assertEquals("ab\n", nextLine());
        assertEquals("ce\n", nextLine());
    }

    @Test
    void smallReadsReturnWholeCharactersAndKeepTheRest() throws IOException {
        in.push("a\u00e9\n");
        byte[] buffer = new byte[8];
        // é needs two UTF-8 bytes, so only 'a' fits in two.
        assertEquals(1, in.read(buffer, 0, 2));
        assertEquals('a', buffer[0]);
        int n = in.read(buffer, 1, 7);
        assertEquals("\u00e9\n", new String(buffer, 1, n, UTF_8));
    }

}

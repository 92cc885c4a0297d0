/*
 * Buffers text pushed from outside as a deque of completed lines, each ending in '\n', followed by
 * one unfinished line, and serves it as System.in through one shared instance. push edits the
 * unfinished line and closes it on CR or LF. Both read methods spin on Thread.yield until a
 * completed line exists. The unfinished line stays the last element, so a deque size below two
 * means no finished input yet.
 */
package run.mycode.cheerpjrunner.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

public class CJInputStream extends InputStream {

    private static final CJInputStream stdIn = new CJInputStream();
    private final Deque<String> streamLines = new ConcurrentLinkedDeque<>();

    private CJInputStream() {
        // Seeds the unfinished line so push always has a last element to poll.
        streamLines.add("");
    }

    public static CJInputStream getStdIn() {
        return stdIn;
    }

    public static void stdInPush(String s) {
        stdIn.push(s);
    }

    public void push(String s) {
        if (s != null) {
            // Process a string into an Deque<String> of complete lines and a partial line
            String last = streamLines.pollLast();
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '\b':
                    case '\177':
                        // Backspace and delete edit only the unfinished line, since queued lines
                        // can no longer change.
                        if (last.length() > 0) {
                            last = last.substring(0, last.length() - 1);
                        }
                        break;
                    case '\r':
                    case '\n':
                        // Both CR and LF end a line, so "ab\r\n" queues "ab\n" and then an extra
                        // "\n".
                        streamLines.add(last + '\n');
                        last = "";
                        break;
                    default:
                        last = last + c;
                }
            }
            streamLines.add(last);
        }
    }

    @Override
    public int read() throws IOException {
        // Size two or more means a completed line sits before the unfinished one.
        while (streamLines.size() < 2) {
            Thread.yield();
        }

        String first = streamLines.pollFirst();
        // Keep only the unread rest of the line
        if (first.length() > 1) {
            streamLines.addFirst(first.substring(1));
        }
        return first.charAt(0);
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        while (streamLines.size() < 2) {
            Thread.yield();
        }
        String first = streamLines.pollFirst();
        int chars = first.length();
        byte[] bytes = first.getBytes();
        // Drops one char at a time until the bytes fit: for "hello\n" with len 4, it returns
        // "hell" and requeues "o\n".
        while (bytes.length > len) {
            bytes = first.substring(0, --chars).getBytes();
        }
        // Put back the part of the line that did not fit
        if (chars < first.length()) {
            streamLines.addFirst(first.substring(chars));
        }
        System.arraycopy(bytes, 0, buffer, off, bytes.length);
        return bytes.length;
    }

    @Override
    public int available() {
        if (streamLines.size() < 2) {
            return 0;
        }
        // Counts the chars of the first queued line only, not its bytes and not any later lines.
        return streamLines.peekFirst().length();
    }

}

package run.mycode.cheerpjrunner.io;

import com.leaningtech.client.Global;
import com.leaningtech.client.JSString;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream that connects to a Writable stream type on
 * the client's javascript environment.
 * 
 * The stream from <code>getStdErr()</code> connects to the error
 * stream; the one from <code>getStdOut()</code> connects to
 * the standard output.
 * 
 */
public class CJOutputStream extends OutputStream {

    /**
     * Both streams are created once, when the enum is first used.
     */
    private enum StreamSingletons {
        STD("std"),
        ERR("err");

        private final CJOutputStream stream;

        private StreamSingletons(String id) {
            this.stream = new CJOutputStream(id);
        }

        private CJOutputStream getStream() {
            return stream;
        }
    }

    // Identifies the target stream to the client-side JavaScript code
    private final JSString id;

    private CJOutputStream(String id) {
        this.id = Global.JSString(id);
    }

    public static CJOutputStream getStdOut() {
        return StreamSingletons.STD.getStream();
    }

    public static CJOutputStream getStdErr() {
        return StreamSingletons.ERR.getStream();
    }

    /**
     * Write a byte to the javaOutput function (client module).
     * 
     * @param b the next byte
     * @throws IOException if there is a problem writing to the console
     */
    @Override
    public void write(int b) throws IOException {
        // Each byte becomes one char in a separate JavaScript call. A multibyte character
        // therefore arrives as its individual bytes, each read as one Latin-1 char.
        Global.jsCall("javaOutput", new Object[]{"" + (char) (b & 0xFF), id});
    }

}

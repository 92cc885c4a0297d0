/*
 * Stand-in for the web page (the client module) that hosts the runner in CheerpJ. It lets the
 * runner run in an ordinary JVM from a terminal: it starts Runner on a compile unit file, forwards
 * the terminal's typed text to standard input, writes the program's output to the terminal and runs
 * each compile task as a program of its own.
 */
package client;

import com.leaningtech.client.JSString;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

import run.mycode.cheerpjrunner.Runner;
import run.mycode.cheerpjrunner.controller.Controller;
import run.mycode.cheerpjrunner.io.CJInputStream;
import run.mycode.cheerpjrunner.tasks.CompileTask;

public class ClientModule {

    private static final OutputStream stdOut = new FileOutputStream(FileDescriptor.out);
    private static final OutputStream stdErr = new FileOutputStream(FileDescriptor.err);

    private static String[] runnerArgs;

    /**
     * Start the runner.
     *
     * @param args args[0] is the compile unit file name
     */
    public static void main(String[] args) {
        runnerArgs = args;
        Reader terminal = new InputStreamReader(System.in);
        Thread typing = new Thread(() -> {
            char[] typed = new char[1024];
            try {
                for (int n; (n = terminal.read(typed)) > 0; ) {
                    CJInputStream.stdInPush(new String(typed, 0, n));
                }
            } catch (IOException ignore) {}
        });
        typing.setDaemon(true);
        typing.start();
        Runner.main(args);
    }

    /**
     * Write one char of output, as the byte it carries.
     *
     * @param c the char
     * @param id "std" or "err"
     * @throws IOException if the terminal cannot be written
     */
    public static void javaOutput(String c, JSString id) throws IOException {
        ("err".equals(id.toString()) ? stdErr : stdOut).write(c.charAt(0));
    }

    /**
     * Compile the compile unit's source files with CompileTask in a program of its own, then report
     * the outcome to the controller.
     *
     * @param controller the controller to report to
     * @throws IOException if the compile unit cannot be read or the task cannot start
     */
    public static void startCompileTask(Controller controller) throws IOException {
        JSONObject compileUnit;
        try (FileInputStream in = new FileInputStream(runnerArgs[0])) {
            compileUnit = new JSONObject(new JSONTokener(in));
        }
        String tempDir = compileUnit.getString("tempDir");
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                CompileTask.class.getName(), tempDir));
        compileUnit.getJSONObject("compile").getJSONArray("sourceFiles").forEach(file ->
                command.add(new File(tempDir, ((JSONObject) file).getString("name")).getPath()));
        Process task = new ProcessBuilder(command).inheritIO().start();
        new Thread(() -> {
            try {
                if (task.waitFor() == 0) {
                    controller.compilationSuccess();
                } else {
                    controller.compilationFailure();
                }
            } catch (InterruptedException e) {
                controller.compilationFailure();
            }
        }).start();
    }

}

package run.mycode.cheerpjrunner.tasks;

import com.sun.tools.javac.Main;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import run.mycode.cheerpjrunner.io.CJOutputStream;

/**
 * The compilation task.
 * 
 */
public class CompileTask {

    /**
     * Main static method, executed by the JVM. It calls javac's
     * Main class and reports any exception it throws.
     * 
     * @param args args[0] is the project path, and the other
     *             args are passed through to javac's Main.
     */
    public static void main(String[] args) {
        System.setOut(new PrintStream(CJOutputStream.getStdOut()));
        System.setErr(new PrintStream(CJOutputStream.getStdErr()));

        // Code that reads user.dir during compilation sees the project path.
        System.setProperty("user.dir", args[0]);
        List<String> compileArgs = new ArrayList<>(args.length + 3);
        // Class files go into args[0]. For example, ["/p","A.java"] runs javac with "-d /p
        // A.java".
        compileArgs.add("-d");
        compileArgs.add(args[0]);
        for (int i = 1; i < args.length; i++) {
            compileArgs.add(args[i]);
        }

        try {
            Main.main(compileArgs.toArray(new String[0]));
        } catch (Exception ex) {
            // Any exception from javac is reported and exits the JVM with status 1.
            System.err.println("Error compiling: " + ex.getLocalizedMessage());
            System.exit(1);
        }
    }

}

/*
 * Redirects the standard streams to the JavaScript-backed streams, then takes the singleton
 * Controller through preparing the environment, compiling and running. The compile future
 * completes later, so main returns before the program runs. When it completes normally, a new
 * thread runs the compiled program and then deletes the temporary directory. If the future or that
 * callback fails, the error is printed and cleanup still runs. Any exception during setup ends the
 * JVM with status 1.
 */
package run.mycode.cheerpjrunner;

import java.io.PrintStream;

import run.mycode.cheerpjrunner.controller.Controller;
import run.mycode.cheerpjrunner.io.CJInputStream;
import run.mycode.cheerpjrunner.io.CJOutputStream;

/**
 * The class that bootstraps the whole framework.
 *
 */
public class Runner {

    /**
     * Main initializer.
     *
     * @param args the command line arguments - args[0] is the compile unit file name
     */ 
    public static void main(String[] args) {
        // Redirecting first means the Compiling banner and any setup errors already go to the
        // client streams.
        System.setOut(new PrintStream(CJOutputStream.getStdOut()));
        System.setErr(new PrintStream(CJOutputStream.getStdErr()));
        System.setIn(CJInputStream.getStdIn());

        Controller controller = Controller.getController();
        try {
            // A missing args[0] throws ArrayIndexOutOfBoundsException, which the catch below
            // reports.
            controller.prepareEnvironment(args[0]);
            System.out.println("\033[32;1m" + "Compiling..." + "\033[0m");
            controller.compile().thenRun(() -> {
                // Run the compiled program in its own thread.
                Thread t = new Thread(() -> {
                    controller.run();
                    controller.cleanUp();
                    System.out.println("\033[31;1m" + "Done." + "\033[0m");
                });
                t.start();
            }).exceptionally(ex -> {
                System.err.println(ex.getLocalizedMessage());
                controller.cleanUp();
                System.out.println("\033[31;1m" + "Failed." + "\033[0m");
                // exceptionally needs a value for the Void future, and null is the only one.
                return null;
            });
        } catch (Throwable e) {
            System.err.println("\033[31;1m" + "Unhandled exception:");
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace(System.err);
            System.err.print("\033[0m");

            System.exit(1);
        }
    }

}

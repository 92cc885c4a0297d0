package run.mycode.cheerpjrunner.controller;

import com.leaningtech.client.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This is the controller for the whole framework. It parses
 * the compileUnit object created as input to the CheerpJ module,
 * prepares an environment, starts JS compile tasks, and runs
 * compiled Java tasks upon compilation success.
 * 
 */
public class Controller {

    /**
     * Built eagerly and shared. compile() passes this same instance to the JavaScript side.
     */
    private static Controller singleton = new Controller();

    private File tempPath;
    private JSONObject compileUnit;
    private JSONArray sourceFiles;
    private CompletableFuture<Void> compilationFuture;

    /**
     * Private constructor. Use the singleton accessor instead.
     */
    private Controller() {}

    /**
     * Static getter for the singleton object.
     *
     * @return the controller singleton instance
     */
    public static Controller getController() {
        return singleton;
    }

    /**
     * Prepare a temporary environment centered around the
     * temporary folder named by the compile unit's "tempDir",
     * and extract the source and data files into it.
     *
     * @param compileFileName The name of the compileUnit object,
     *                        giving access to the tempPath and
     *                        to the sources that are to be compiled.
     */
    public void prepareEnvironment(String compileFileName) {
        loadCompileUnit(compileFileName);

        // A missing "tempDir" or any other missing key throws JSONException, which Runner's catch
        // reports.
        String tempDir = compileUnit.getString("tempDir");
        tempPath = new File(tempDir);
        // Code that reads the user.dir property sees the temp folder.
        System.setProperty("user.dir", tempPath.toString());

        extractFiles();
    }

    /**
     * Remove all leftover compiled classes and data files
     * upon program exit.
     */
    public void cleanUp() {
        deleteDir(tempPath);
    }

    /**
     * Start a compilation task.
     *
     * @return the compileFuture used to synchronize when compilation
     * is done.
     */
    public CompletableFuture<Void> compile() {
        // Every call creates a new future. compilationSuccess completes only the latest one, and
        // calling it before any compile() throws NullPointerException.
        compilationFuture = new CompletableFuture<>();
        Global.jsCall("startCompileTask", new Object[]{this});
        return compilationFuture;
    }

    /**
     * Case of compilation success.
     */
    public void compilationSuccess() {
        // Completing the future runs the continuations chained on it, such as Runner's run step.
        compilationFuture.complete(null);
    }

    /**
     * Case of compilation failure.
     */
    public void compilationFailure() {
        System.err.println("\033[31;1m");
        System.err.println("Compilation failure.");
        System.err.print("\033[0m");
        System.exit(1);
    }

    /**
     * Run the static 'main' method of the mainClass.
     * Any error is reported and terminates the JVM.
     */
    public void run() {
        String mainClass = compileUnit.getJSONObject("compile").getString("mainClass");
        System.out.println("\033[34;1m"
                + "Running "
                + mainClass + ".main ------------------"
                + "\033[0m");
        try {
            URL[] classPath = {tempPath.toURI().toURL()};
            // The parent is the system class loader, so a class also found on the runner's own
            // classpath is loaded from there first.
            ClassLoader cl = new URLClassLoader(classPath);
            Class<?> compiledClass = cl.loadClass(mainClass);
            // main receives null as its args array, not an empty array.
            compiledClass.getMethod("main", String[].class)
                    .invoke(null, new Object[]{null});
        } catch (Throwable e) {
            System.err.print("\033[31;1m");
            System.err.println(e.getLocalizedMessage());
            e.printStackTrace(System.err);
            System.err.print("\033[0m");
            // Exiting here means Runner never calls cleanUp, so the temp folder is left in place
            // after a failure.
            System.exit(1);
        }
    }
    
    /********************************************
     **************** Setup code ****************
     ********************************************/

    /**
     * Load and parse the compile unit from a local JSON file.
     *
     * @param fileName the compile unit file name
     */
    private void loadCompileUnit(String fileName) {
        try (InputStream compileUnitStream = new FileInputStream(new File(fileName))) {
            JSONTokener jsonTokener = new JSONTokener(compileUnitStream);
            compileUnit = new JSONObject(jsonTokener);
        } catch (FileNotFoundException ex) {
            System.err.print("\033[31;1m");
            System.err.println("Compile unit file: " + fileName + " not found.");
            System.err.print("\033[0m");
            System.exit(1);
        } catch (IOException ignore) {}
    }

    private void extractFiles() {
        // The result of mkdirs is ignored. A folder that cannot be created shows up as an
        // IOException on the first file.
        tempPath.mkdirs();

        JSONObject toCompile = compileUnit.getJSONObject("compile");
        sourceFiles = toCompile.getJSONArray("sourceFiles");
        // Source files are written as text. Data files are base64-decoded.
        extractJSONFiles(sourceFiles, tempPath, false);
        
        JSONObject data = compileUnit.getJSONObject("data");
        JSONArray dataFiles = data.getJSONArray("dataFiles");
        extractJSONFiles(dataFiles, tempPath, true);
    }

    /**
     * Given a file array, extract each of the files into
     * the given directory. If encoded content is not valid
     * base64, it is written as is.
     *
     * @param fileArray the files to extract
     * @param dir the directory into which to extract
     * @param encoded are these files base64 encoded
     */
    private static void extractJSONFiles(JSONArray fileArray, File dir, boolean encoded) {
        Base64.Decoder decoder = Base64.getDecoder();
        fileArray.forEach(fileObj -> {
            JSONObject fileObject = (JSONObject) fileObj;
            File file = new File(dir, fileObject.getString("name"));
            // pathInside rejects names such as "../x", or an absolute path outside dir, before the
            // file is opened.
            try (OutputStream out = new FileOutputStream(pathInside(dir, file))) {
                JSONArray contents = fileObject.getJSONArray("contents");
                StringBuilder sb = new StringBuilder();
                // The chunks are joined in order, e.g. ["ab","c"] gives "abc". A chunk that is not
                // a string throws ClassCastException.
                contents.forEach(chunk -> sb.append((String)chunk));
                String fileContent = sb.toString();
                // Uses the platform default charset.
                byte[] content = fileContent.getBytes();
                if (encoded) {
                    try {
                        // Invalid base64 falls back to the raw text bytes. Text that happens to be
                        // valid base64 is decoded.
                        content = decoder.decode(fileContent);
                    } catch (IllegalArgumentException ignore) {}
                }
                out.write(content);
            } catch (IOException ex) {
                System.err.print("\033[31;1m");
                System.err.println("Could not create file: " + file.getName()
                    + " " + ex.getLocalizedMessage());
                System.err.print("\033[0m");
                // One failing file exits the JVM. Files already written stay on disk.
                System.exit(1);
            }
        });
    }

    /**
     * Return the absolute path of a file, making sure that it lies
     * within the given directory, and create the folders that lead to it.
     *
     * @param dir the directory that must contain the file
     * @param file the file to check
     * @return the absolute path of the file
     * @throws IOException if the file lies outside the directory
     */
    private static String pathInside(File dir, File file) throws IOException {
        // Canonical forms resolve "..", "." and symbolic links, so both paths are compared in the
        // same shape. Path.startsWith matches whole name elements, so "/t/ab" is not inside
        // "/t/a".
        File base = new File(dir, ".").getCanonicalFile();
        File target = file.getCanonicalFile();
        // The folder itself is rejected too, since a file named "." would target dir.
        if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
            throw new IOException("path is outside of " + dir);
        }
        // A name with subfolders, such as "pkg/A.java", needs its folders.
        file.getParentFile().mkdirs();
        // Returns the non-canonical absolute path, not target.
        return file.getAbsolutePath();
    }

    /**
     * Recursively delete all files.
     *
     * @param file the directory or file to delete
     */
    private static void deleteDir(File file) {
        if (file == null) {
            return;
        }
        // listFiles returns null for a plain file or on an I/O error. In that case only the file
        // itself is deleted.
        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                // Symbolic links are neither followed nor removed, so deletion stays within the
                // tree.
                if (! Files.isSymbolicLink(f.toPath())) {
                    deleteDir(f);
                }
            }
        }
        file.delete();
    }

}

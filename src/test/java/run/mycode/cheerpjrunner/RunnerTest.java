package run.mycode.cheerpjrunner;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs, each run as the page runs them: the page stand-in starts Runner on a compile unit.
 */
class RunnerTest {

    /**
     * A fresh folder for each test. It holds the unit file and the captured streams, and its temp
     * subfolder is the runner's working folder.
     */
    @TempDir
    Path dir;

    /**
     * Set by start and read by the assertions; each run replaces them.
     */
    private String out;
    private String err;
    private int exit;

    private void start(String unitFile, String typed) throws Exception {
        File in = Files.write(dir.resolve("in.txt"), typed.getBytes(UTF_8)).toFile();
        File stdout = dir.resolve("out.txt").toFile();
        File stderr = dir.resolve("err.txt").toFile();
        Process page = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "client.ClientModule", unitFile)
                .redirectInput(in).redirectOutput(stdout).redirectError(stderr).start();
        // A job still running after 60 seconds is killed, so a test cannot hang.
        if (!page.waitFor(60, TimeUnit.SECONDS)) {
            page.destroyForcibly();
        }
        out = new String(Files.readAllBytes(stdout.toPath()), UTF_8);
        err = new String(Files.readAllBytes(stderr.toPath()), UTF_8);
        exit = page.exitValue();
    }

    /**
     * Rewrites unit.json each time, so one test may run several units in turn.
     */
    private void run(JSONObject unit, String typed) throws Exception {
        Path unitFile = Files.write(dir.resolve("unit.json"), unit.toString().getBytes(UTF_8));
        start(unitFile.toString(), typed);
    }

    /**
     * The temp folder is not created here. The runner makes it, writes the source and data files
     * into it and removes it afterwards, which compilesAndRunsTwoSourceFiles checks.
     */
    private JSONObject unit(JSONArray sourceFiles, JSONArray dataFiles) {
        return new JSONObject()
                .put("tempDir", dir.resolve("temp").toString())
                .put("compile", new JSONObject().put("mainClass", "Main").put("sourceFiles", sourceFiles))
                .put("data", new JSONObject().put("dataFiles", dataFiles));
    }

    /**
     * Each chunk becomes one element of contents, and the runner joins them, so splitting a source
     * across chunks does not change it.
     */
    private static JSONObject file(String name, String... chunks) {
        return new JSONObject().put("name", name).put("contents", new JSONArray(chunks));
    }

    private JSONObject program(String mainBody) {
        return unit(new JSONArray().put(file("Main.java", "import java.io.*;\npublic class Main {\n"
                + "public static void main(String[] args) throws Exception {\n" + mainBody + "\n}}\n")),
                new JSONArray());
    }

    @Test
    void compilesAndRunsTwoSourceFiles() throws Exception {
        run(unit(new JSONArray()
                .put(file("Main.java", "public class Main { public static void main(String[] a) { ",
                        "System.out.println(Other.text()); } }"))
                .put(file("Other.java", "class Other { static String text() { return \"from Other\"; } }")),
                new JSONArray()), "");
        assertTrue(out.contains("Running Main.main"), out);
        assertTrue(out.contains("from Other\n"), out);
        assertTrue(out.contains("Done."), out);
        assertEquals(0, exit, err);
        assertFalse(Files.exists(dir.resolve("temp")));
    }

    @Test
    void sourceAndDataFilesMayLieInSubfolders() throws Exception {
        // The program opens res/data.txt relative to its user.dir, so it prints the text only if
        // the runner writes data files under the folder that user.dir names.
        JSONObject unit = unit(new JSONArray().put(file("app/Main.java", "package app;\nimport java.io.*;\n",
                "public class Main { public static void main(String[] a) throws IOException {\n",
                "File f = new File(System.getProperty(\"user.dir\"), \"res/data.txt\");\n",
                "System.out.println(new BufferedReader(new FileReader(f)).readLine()); } }")),
                new JSONArray().put(file("res/data.txt", "plain text!")));
        // With a package, mainClass must be the qualified name, and the runner announces it as
        // app.Main.main.
        unit.getJSONObject("compile").put("mainClass", "app.Main");
        run(unit, "");
        assertTrue(out.contains("Running app.Main.main") && out.contains("plain text!\n"), out + err);
        assertEquals(0, exit, err);
    }

    @Test
    void compileErrorsAreReported() throws Exception {
        run(program("int x = \"text\";"), "");
        assertTrue(err.contains("Main.java:4: error: incompatible types"), err);
        assertTrue(err.contains("Compilation failure."), err);
        assertFalse(out.contains("Running"), out);
        assertEquals(1, exit);
    }

    @Test
    void typedLinesReachTheProgram() throws Exception {
        // The second typed line is "twx", a backspace, then "o". The input stream erases the x, so
        // the program reads "two".
        run(program("BufferedReader in = new BufferedReader(new InputStreamReader(System.in));\n"
                + "System.out.println(\"[\" + in.readLine() + \"][\" + in.readLine() + \"]\");"),
                "one\ntwx\bo\n");
        assertTrue(out.contains("[one][two]"), out + err);
        assertEquals(0, exit);
    }

    @Test
    void outputAndErrorsGoToTheirOwnStreams() throws Exception {
        run(program("System.out.println(\"to-out\"); System.err.println(\"to-err\");"), "");
        assertTrue(out.contains("to-out") && !out.contains("to-err"), out);
        assertTrue(err.contains("to-err") && !err.contains("to-out"), err);
        assertEquals(0, exit);
    }

    @Test
    void dataFilesAreDecodedFromBase64UnlessTheyAreNot() throws Exception {
        JSONObject unit = program("for (String name : new String[]{\"a.txt\", \"b.txt\"}) {\n"
                + "  File f = new File(System.getProperty(\"user.dir\"), name);\n"
                + "  System.out.println(new BufferedReader(new FileReader(f)).readLine()); }");
        // a.txt holds Base64 and must arrive decoded. b.txt contains a space and '!', which are
        // outside the Base64 alphabet, so it must be written as given.
        unit.getJSONObject("data").put("dataFiles", new JSONArray()
                .put(file("a.txt", Base64.getEncoder().encodeToString("decoded text".getBytes(UTF_8))))
                .put(file("b.txt", "plain text!")));
        run(unit, "");
        assertTrue(out.contains("decoded text\nplain text!\n"), out + err);
        assertEquals(0, exit);
    }

    @Test
    void badCompileUnitsAreReported() throws Exception {
        // Three bad units, each expected to give its message and exit code 1: a unit file that
        // does not exist, a unit without its data section, and a data file whose name climbs out
        // of the temp folder.
        String missing = dir.resolve("missing.json").toString();
        start(missing, "");
        assertTrue(err.contains("Compile unit file: " + missing + " not found."), err);
        assertEquals(1, exit);

        JSONObject noData = program("");
        noData.remove("data");
        run(noData, "");
        assertTrue(err.contains("Unhandled exception:"), err);
        assertEquals(1, exit);

        JSONObject outside = program("");
        outside.getJSONObject("data").getJSONArray("dataFiles").put(file("../x", "text"));
        run(outside, "");
        // The name ../x would resolve into the test folder itself. The runner must refuse it, and
        // the next check confirms nothing was written there.
        assertTrue(err.contains("Could not create file: x"), err);
        assertFalse(Files.exists(dir.resolve("x")));
        assertEquals(1, exit);
    }

    @Test
    void programFailuresAreReported() throws Exception {
        run(program("throw new IllegalStateException(\"broken on purpose\");"), "");
        assertTrue(err.contains("IllegalStateException: broken on purpose"), err);
        assertTrue(err.contains("at Main.main(Main.java:4)"), err);
        assertFalse(out.contains("Done."), out);
        assertEquals(1, exit);
    }

}

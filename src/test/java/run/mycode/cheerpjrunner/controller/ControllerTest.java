/*
 * Checks that Controller.cleanUp deletes what it wrote into the temp folder without following a
 * symbolic link out of it. The test prepares a one-file unit, links temp to a sibling folder
 * holding kept.txt, then cleans up. It expects kept.txt to survive and A.java to be gone.
 */
package run.mycode.cheerpjrunner.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControllerTest {

    @Test
    void cleanUpDoesNotFollowSymbolicLinksOutOfTempDir(@TempDir Path dir) throws Exception {
        Path outside = Files.createDirectory(dir.resolve("outside"));
        Path kept = Files.write(outside.resolve("kept.txt"), "kept".getBytes(UTF_8));
        Path temp = dir.resolve("temp");
        String unit = "{\"tempDir\": \"" + temp + "\", \"compile\": {\"mainClass\": \"A\", \"sourceFiles\": "
                + "[{\"name\": \"A.java\", \"contents\": [\"class A {}\"]}]}, \"data\": {\"dataFiles\": []}}";
        Path unitFile = Files.write(dir.resolve("unit.json"), unit.getBytes(UTF_8));
        String userDir = System.getProperty("user.dir");

        Controller controller = Controller.getController();
        controller.prepareEnvironment(unitFile.toString());
        // prepareEnvironment changes user.dir, so it is restored before anything else in this JVM
        // relies on it.
        System.setProperty("user.dir", userDir);
        Files.createSymbolicLink(temp.resolve("link"), outside);
        controller.cleanUp();

        assertTrue(Files.exists(kept));
        assertFalse(Files.exists(temp.resolve("A.java")));
    }

}

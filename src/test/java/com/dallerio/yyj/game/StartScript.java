package com.dallerio.yyj.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start command's entry (./start HOST SCRIPT [metadata-key=value…]): not one of the tests,
 * which surefire finds by the name *Test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScript {
    @Test
    public void run() throws Exception {
        String metadata = System.getProperty("start.meta", "");
        for (String pair : metadata.split("\n")) {
            int equals = pair.indexOf('=');
            if (equals > 0) Stage.meta(pair.substring(0, equals), pair.substring(equals + 1));
        }
        Stage stage = Stage.open(Stage.host(System.getProperty("start.host")));
        stage.run(new String(Files.readAllBytes(Paths.get(System.getProperty("start.script"))), StandardCharsets.UTF_8));
    }
}

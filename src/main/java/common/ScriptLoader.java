/*
 * Reads a named script from the classpath folder /resources/scripts/ and returns its bytes as
 * UTF-8 text.
 */
package common;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the transform scripts shipped under /resources/scripts/ on the classpath.
 */
public class ScriptLoader {

    public static String loadScript(String scriptName) throws Exception {
        try (InputStream in = ScriptLoader.class.getResourceAsStream("/resources/scripts/" + scriptName)) {
            // A missing resource gives a null stream, which becomes a checked exception naming the
            // script.
            if (in == null) {
                throw new Exception(String.format("Script %s not found", scriptName));
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

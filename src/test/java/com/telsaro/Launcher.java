/*
 * Replays a script of bridge calls one line at a time. Each line is echoed with "> " and each
 * snippet the app posts back with "< ". Unlike call(), the JSON is passed untouched, so no
 * _hasOptions or _hasCallback flags are added.
 */
package com.telsaro;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Starts the app and plays the page from a file: mvn test -Dtest=Launcher -Dscript=FILE, where each
 * line is "Plugin.method {json}" with the json the page passes; prints what the app posts back.
 */
public class Launcher extends BridgeTestBase {
    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank()) {
                continue;
            }
            // Splits only at the first run of whitespace, so the JSON may contain spaces; a line
            // with only the method sends "{}".
            String[] call = line.trim().split("\\s+", 2);
            System.out.println("> " + line);
            bridge.callNative(call[0], call.length > 1 ? call[1] : "{}");
            for (String js : posted()) {
                System.out.println("< " + js);
            }
        }
    }
}

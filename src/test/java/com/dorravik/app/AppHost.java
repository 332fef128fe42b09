package com.dorravik.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start, left out of the normal test run: launches the app under Robolectric, posts each line of
 * the calls file to the bridge as the page does and prints every message that the bridge sends back.
 * mvn test -Dtest=AppHost -Dcalls=calls.example.jsonl
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String callbackId = web.post(line);
            // A listener is answered only by the events it gets.
            if (!new JSONObject(line).getString("methodName").equals("addListener")) {
                web.reply(callbackId);
            }
            web.pump();
            for (JSONObject message : web.received) {
                System.out.println("< " + message);
            }
            web.received.clear();
        }
    }
}

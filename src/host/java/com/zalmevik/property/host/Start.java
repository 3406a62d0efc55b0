package com.zalmevik.property.host;

import java.util.ArrayList;
import java.util.Arrays;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: brings MainActivity up under Robolectric and sends it the plugin calls listed in the
 * file named by -Dcalls (one a line: plugin, action, JSON arguments; # starts a comment), printing
 * every answer as it arrives. -Dpcm feeds the microphone from a 16 kHz 16-bit mono PCM or WAV file;
 * -Ddeny=true refuses the permission prompts; -Dproxy=host:port is the JVM's HTTP proxy;
 * -Dwait is how many seconds at most a call's answers are awaited (10).
 */
public class Start {

    public static void main(String[] args) {
        // Run through JUnit so Robolectric's runner sets up the sandbox; exit code 0 only when the
        // session passed.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static String property(String name) {
        String value = System.getProperty(name, "");
        // A value still starting with "${" counts as not given.
        return value.startsWith("${") ? "" : value.trim();
    }

    /** Runs in Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        @Test
        public void run() throws IOException {
            String proxy = property("proxy");
            if (!proxy.isEmpty()) {
                // Split at the last colon, "host:8080" gives "host" and "8080"; the value must
                // contain a colon.
                System.setProperty("http.proxyHost", proxy.substring(0, proxy.lastIndexOf(':')));
                System.setProperty("http.proxyPort", proxy.substring(proxy.lastIndexOf(':') + 1));
            }
            String pcm = property("pcm");
            if (!pcm.isEmpty()) {
                byte[] audio = Files.readAllBytes(Paths.get(pcm));
                // Taken as WAV only with "RIFF" first and more than 44 bytes; the 44-byte header
                // is dropped and its format is not checked.
                boolean wav = audio.length > 44 && new String(audio, 0, 4, StandardCharsets.US_ASCII).equals("RIFF");
                // Must come before the host is made, as only AudioRecords made afterwards hear the
                // audio.
                CordovaHost.feedMicrophone(wav ? Arrays.copyOfRange(audio, 44, audio.length) : audio);
            }
            CordovaHost host = new CordovaHost();
            host.deny = property("deny").equals("true");
            System.out.println("MainActivity started: " + host.webView.getUrl());
            for (PluginEntry entry : host.pluginManager().getPluginEntries()) {
                System.out.println("plugin " + entry.service + " = " + entry.pluginClass);
            }
            String calls = property("calls");
            // Seconds, e.g. -Dwait=3 gives 3000 ms; unset gives 10000 ms.
            long wait = property("wait").isEmpty() ? 10_000 : Long.parseLong(property("wait")) * 1000;
            for (String line : calls.isEmpty() ? new ArrayList<String>()
                    : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // At most three parts, so JSON arguments may contain spaces; a line needs at least
                // plugin and action.
                String[] parts = line.split("\\s+", 3);
                String json = parts.length > 2 ? parts[2] : "[]";
                System.out.println("> " + parts[0] + "." + parts[1] + " " + json);
                String id = host.exec(parts[0], parts[1], json);
                // answers are printed as they come, until the call has its final answer and
                // nothing more came for a second, or the wait is over
                boolean answered = false;
                long end = System.currentTimeMillis() + wait;
                long quietSince = System.currentTimeMillis();
                while (System.currentTimeMillis() < end
                        && !(answered && System.currentTimeMillis() - quietSince > 1000)) {
                    for (CordovaHost.Answer answer : host.poll()) {
                        System.out.println("< " + answer);
                        // The call is done only with an answer to its id that does not keep the
                        // callback open.
                        answered |= answer.callbackId.equals(id) && !answer.keep;
                        quietSince = System.currentTimeMillis();
                    }
                    CordovaHost.sleep(20);
                }
            }
            // Picks up answers that came after the last call's wait.
            for (CordovaHost.Answer answer : host.poll()) {
                System.out.println("< " + answer);
            }
            host.destroy();
        }
    }
}

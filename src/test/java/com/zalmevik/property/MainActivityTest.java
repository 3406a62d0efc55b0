/*
 * Checks that a freshly started host loads the local start page, registers three plugin services
 * by name with their classes, keeps the web view visible, and answers a call to an unknown service
 * with exactly one error answer.
 */
package com.zalmevik.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.zalmevik.property.host.CordovaHost;

import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsConfigWithTheThreePluginsAndRefusesUnknownCalls() {
        CordovaHost host = new CordovaHost();
        assertEquals("https://localhost/index.html", host.webView.getUrl());
        Map<String, String> plugins = new HashMap<>();
        for (PluginEntry entry : host.pluginManager().getPluginEntries()) {
            plugins.put(entry.service, entry.pluginClass);
        }
        assertEquals("com.dravovel.xunfeilistenspeaking.XunfeiListenSpeaking", plugins.get("XunfeiListenSpeaking"));
        assertEquals("com.zalmevik.live.plugin.HisenseLive", plugins.get("HisenseLive"));
        assertEquals("com.zalmevik.property.ota.Ota", plugins.get("Ota"));

        // No plugin has this service name, so the single answer is a failure with the message
        // below.
        String id = host.exec("NoSuchPlugin", "run", "[]");
        List<CordovaHost.Answer> answers = host.await(id, 10000);
        assertEquals(1, answers.size());
        assertFalse(answers.get(0).ok);
        assertEquals("Class not found", answers.get(0).message);
        assertTrue(host.webView.getVisibility() == View.VISIBLE);
    }
}

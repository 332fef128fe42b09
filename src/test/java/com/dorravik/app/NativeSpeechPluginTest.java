/*
 * Checks the NativeSpeech plugin against Robolectric's TextToSpeech shadow. It covers choosing a
 * language with an English fallback, passing on rate and pitch, rejecting blank text or an engine
 * whose init failed, and shutting down on destroy. WebLayer has already reported SUCCESS from the
 * engine's init, so tests that need a failed engine call onInit again with ERROR.
 */
package com.dorravik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NativeSpeechPluginTest {
    private WebLayer web;
    private TextToSpeech engine;

    @Before
    public void launch() {
        web = new WebLayer();
        // The engine the plugin created while the activity was launched.
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    private JSONObject speak(String options) throws Exception {
        return web.call("NativeSpeech", "speak", options);
    }

    @Test
    public void speakSpeaksInTheRequestedLanguage() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
        JSONObject data = speak("{\"text\":\"hola\",\"lang\":\"es-ES\",\"rate\":1.5,\"pitch\":0.5}").getJSONObject("data");
        assertTrue(data.getBoolean("queued"));
        assertEquals("es-ES", data.getString("lang"));
        assertEquals("hola", shadowOf(engine).getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
        // TextToSpeech keeps rate and pitch multiplied by 100, so 1.5 and 0.5 read back as 150 and
        // 50.
        Bundle params = ReflectionHelpers.getField(engine, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void speakFallsBackToEnglishAndRejectsBlankTextOrAnEngineNeverReady() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // Only en-US is available, so the pt-BR request is expected to fall back to it.
        assertEquals("en-US", speak("{\"text\":\"hola\",\"lang\":\"pt-BR\"}").getJSONObject("data").getString("lang"));

        // Text made only of spaces counts as blank.
        JSONObject blank = speak("{\"text\":\"  \"}");
        assertFalse(blank.getBoolean("success"));
        assertEquals("Texto vazio.", blank.getJSONObject("error").getString("message"));

        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);
        JSONObject unready = speak("{\"text\":\"hola\"}");
        assertEquals("Motor de voz indisponivel.", unready.getJSONObject("error").getString("message"));
    }

    @Test
    public void destroyEndsASpeakStillWaitingForTheEngine() throws Exception {
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.ERROR);
        // The speak is posted without waiting for its reply, and the activity is then paused,
        // stopped and destroyed; idling the looper for two seconds lets delayed tasks run before
        // the shutdown check.
        web.post("NativeSpeech", "speak", "{\"text\":\"hola\"}");
        web.pump();
        web.controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void stopStopsTheEngine() throws Exception {
        // Speaks first so the engine has something to stop.
        speak("{\"text\":\"hola\"}");
        assertTrue(web.call("NativeSpeech", "stop", "{}").getJSONObject("data").getBoolean("stopped"));
        assertTrue(shadowOf(engine).isStopped());
    }
}

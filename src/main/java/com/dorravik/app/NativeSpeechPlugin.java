/*
 * Speaks text through Android's TextToSpeech engine. The engine is created on a main-looper
 * handler during load(), and readiness is set by its asynchronous init callback; speak() and
 * stop() post their work to the same handler. speak() validates the text, then ensureAndSpeak()
 * polls for readiness before picking the best supported locale and queuing the utterance.
 * handleOnDestroy() drops pending retries and shuts the engine down.
 */
package com.dorravik.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "NativeSpeech")
public class NativeSpeechPlugin extends Plugin {
    /**
     * With these values a speak call checks readiness up to 11 times (attempts 0 to 10), waiting
     * 120 ms between checks, so it rejects after about 1.2 s if the engine never becomes ready.
     */
    private static final long READY_RETRY_DELAY_MS = 120L;
    private static final int MAX_READY_ATTEMPTS = 10;

    /**
     * Work for speak, stop and readiness retries all goes through this handler, so it runs in
     * posting order on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech textToSpeech;
    /**
     * Stays false until the init callback reports success; ensureAndSpeak() will not speak until
     * it is true.
     */
    private boolean ttsReady = false;

    @Override
    public void load() {
        super.load();
        // Starting the engine at load means a first speak call usually finds it ready without
        // retrying.
        handler.post(this::ensureTextToSpeech);
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        // Whitespace-only text is rejected here, before any engine work is posted.
        if (text.trim().isEmpty()) {
            call.reject("Texto vazio.");
            return;
        }
        handler.post(() -> ensureAndSpeak(call, 0));
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Posted through the handler so it runs after speak work queued before it; it resolves
        // even when no engine exists.
        handler.post(() -> {
            if (textToSpeech != null) {
                textToSpeech.stop();
            }
            JSObject result = new JSObject();
            result.put("stopped", true);
            call.resolve(result);
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Pending retries are removed first so none of them can create a new engine after
        // shutdown.
        handler.removeCallbacksAndMessages(null);
        if (textToSpeech != null) {
            try {
                textToSpeech.stop();
                textToSpeech.shutdown();
            } catch (Exception ignored) {
            }
            textToSpeech = null;
        }
        ttsReady = false;
        super.handleOnDestroy();
    }

    private void ensureTextToSpeech() {
        if (textToSpeech != null) return;
        // Init is asynchronous, so readiness is only known once this callback runs; the null check
        // inside guards against teardown clearing the engine first.
        textToSpeech = new TextToSpeech(getContext(), status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady && textToSpeech != null) {
                try {
                    textToSpeech.setPitch(1.0f);
                    textToSpeech.setSpeechRate(1.0f);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void ensureAndSpeak(PluginCall call, int attempts) {
        ensureTextToSpeech();

        // Each retry calls ensureTextToSpeech() again, which does nothing while an engine already
        // exists.
        if (!ttsReady || textToSpeech == null) {
            if (attempts >= MAX_READY_ATTEMPTS) {
                call.reject("Motor de voz indisponivel.");
                return;
            }
            handler.postDelayed(() -> ensureAndSpeak(call, attempts + 1), READY_RETRY_DELAY_MS);
            return;
        }

        // Options are read only once the engine is ready; rate and pitch default to 0.94 and 1.0
        // when missing or null.
        String text = call.getString("text", "");
        String lang = call.getString("lang", "es-ES");
        Double rateValue = call.getDouble("rate", 0.94d);
        Double pitchValue = call.getDouble("pitch", 1.0d);

        float rate = rateValue != null ? rateValue.floatValue() : 0.94f;
        float pitch = pitchValue != null ? pitchValue.floatValue() : 1.0f;

        // The locale is chosen before speaking because setLanguage affects the utterance that
        // follows.
        Locale selectedLocale = setBestLanguage(buildLocale(lang));
        try {
            // stop() plus QUEUE_FLUSH make a new request replace whatever is currently being
            // spoken, not queue after it.
            textToSpeech.stop();
            textToSpeech.setSpeechRate(rate);
            textToSpeech.setPitch(pitch);
            String utteranceId = "bdm-tts-" + System.currentTimeMillis();
            int status = textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, buildParams(), utteranceId);
            // Only a failure to queue is detected; "queued" means the utterance was accepted, not
            // that it finished.
            if (status == TextToSpeech.ERROR) {
                call.reject("Falha ao iniciar a fala.");
                return;
            }
        } catch (Exception e) {
            call.reject("Falha ao falar.", e);
            return;
        }

        JSObject result = new JSObject();
        result.put("queued", true);
        // Reports the locale the engine accepted: if "es-MX" is unavailable but "es" is supported,
        // the result says "es".
        result.put("lang", selectedLocale != null ? selectedLocale.toLanguageTag() : lang);
        result.put("native", true);
        call.resolve(result);
    }

    private Locale setBestLanguage(Locale preferred) {
        if (textToSpeech == null) return preferred;
        // Tried in order: the exact locale, its language alone, the device default, then US
        // English; null entries are skipped.
        Locale[] candidates = new Locale[]{
            preferred,
            preferred != null ? new Locale(preferred.getLanguage()) : null,
            Locale.getDefault(),
            Locale.US
        };
        for (Locale candidate : candidates) {
            if (candidate == null) continue;
            try {
                int result = textToSpeech.setLanguage(candidate);
                // Any result other than missing data or unsupported counts as usable; if none is
                // usable the preferred locale is returned even though the engine did not accept
                // it.
                if (result != TextToSpeech.LANG_MISSING_DATA
                    && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    return candidate;
                }
            } catch (Exception ignored) {
            }
        }
        return preferred;
    }

    private Locale buildLocale(String lang) {
        // A null or blank tag falls back to the device locale.
        if (lang == null || lang.trim().isEmpty()) return Locale.getDefault();
        return Locale.forLanguageTag(lang);
    }

    private Bundle buildParams() {
        // No extra speech parameters are sent; the empty bundle only fills the speak() argument.
        return new Bundle();
    }
}

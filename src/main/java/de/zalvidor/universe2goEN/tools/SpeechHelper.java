/*
 * Wraps one shared TextToSpeech engine in a singleton that queues, interrupts or stops spoken text
 * and reports finished utterances to a single delegate. getInstance builds the engine with the
 * helper as its init listener, and the engine later calls onInit. onInit picks a locale from the
 * app's language suffix and sets ttsIsAvailable. Every speak method does nothing until that flag
 * is true. The engine's onDone callback goes through onUtteranceCompleted, which uses keyedTexts
 * and lastSpeek to tell the delegate which text ended and under which key.
 */
package de.zalvidor.universe2goEN.tools;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import de.zalvidor.universe2goEN.AppSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helper class for Text-To-Speech
 */

public class SpeechHelper implements TextToSpeech.OnInitListener {
    private String TAG = "SpeechHelper:";

    // Singleton
    @SuppressWarnings("ConstantConditions")
    static public SpeechHelper instance = null;
    /**
     * Static and created only once, on the first getInstance call, so every caller shares one
     * engine and one queue.
     */
    private static TextToSpeech speechSynthesizer;
    private static float speechSpeed;

    /**
     * Stays false until onInit succeeds with an available language, so speak requests made before
     * then are silently dropped.
     */
    private boolean ttsIsAvailable;
    /**
     * Holds the text of the latest request of any kind, and is the fallback text reported for
     * completions that have no keyed entry.
     */
    private String lastSpeek;
    private String currentSpeechKey;
    // texts of the queued keyed requests by speech key, the key is their utterance id
    private final Map<String, String> keyedTexts = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * May be null, in which case completions are only logged.
     */
    private SpeechHelperCallback delegate;

    public void setDelegate(SpeechHelperCallback callback) {
        delegate = callback;
    }

    // Callbacks from this helper class
    public interface SpeechHelperCallback {
        void onDidFinishSpeechOfText(String text, String speechKey);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static SpeechHelper getInstance(Context context) {

        if (instance == null) {
            instance = new SpeechHelper();

            // The engine starts asynchronously and reports back through onInit on the instance,
            // which is why instance is assigned before this line.
            speechSynthesizer = new TextToSpeech(context, instance);

            speechSpeed = 1.0f;
            // The clamp keeps the rate within 0.3 to 3.0; the starting value 1.0 passes through
            // both bounds unchanged.
            speechSpeed = Math.min(speechSpeed, 3.0f);
            speechSpeed = Math.max(speechSpeed, 0.3f);

            speechSynthesizer.setSpeechRate(speechSpeed);

            speechSynthesizer.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    // Only completion is forwarded, since onStart and onError are empty; an
                    // utterance that errors never reaches the delegate, and its keyedTexts entry
                    // remains.
                    instance.onUtteranceCompleted(utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                }
            });
        }
        return instance;
    }

    private SpeechHelper() {
    }


    /**
     * The speech key doubles as the utterance id, and the text is stored under it before speaking
     * so onDone can find it. If the same key is reused while the first request is still queued,
     * the second put overwrites the text. The first completion then removes the entry, and the
     * second completion falls back to lastSpeek with a null key.
     */
    public void speakInfoWithKey(String text, String speechKey) {
        if (ttsIsAvailable && speechSynthesizer != null) {
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, speechKey);
            keyedTexts.put(speechKey, text);
            // QUEUE_ADD appends after whatever is already playing or queued.
            speechSynthesizer.speak(text, TextToSpeech.QUEUE_ADD, params, speechKey);
            lastSpeek = text;
            currentSpeechKey = speechKey;
        }
    }

    public void speakInfo(String text) {
        if (ttsIsAvailable && speechSynthesizer != null) {
            // The id is "#" followed by the current milliseconds; it is not stored in keyedTexts,
            // so its completion reports lastSpeek with a null key.
            String utterenceID = String.format(Locale.getDefault(), "#%d", System.currentTimeMillis());
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterenceID);
            speechSynthesizer.speak(text, TextToSpeech.QUEUE_ADD,params,utterenceID);
            lastSpeek = text;
            currentSpeechKey = null;
        }
    }

// Speak name is called in a way that we only speak the Name if the TTS is currently not in a sequence
    public void speakName(String text) {
        if (ttsIsAvailable && speechSynthesizer != null) {
            // If the engine is already busy, the name is dropped rather than queued.
            if (!speechSynthesizer .isSpeaking() ) {
                speechSynthesizer.speak(text, TextToSpeech.QUEUE_ADD, null, text);
                lastSpeek = text;
                currentSpeechKey = null;
            }
        }
    }

    // Speak name but interrupt everything
    public void speakNameInterrupt(String text) {
        if (ttsIsAvailable && speechSynthesizer != null) {
            // QUEUE_FLUSH discards the current and queued utterances before this one plays.
            speechSynthesizer.speak(text, TextToSpeech.QUEUE_FLUSH, null, text);
            lastSpeek = text;
            currentSpeechKey = null;
        }
    }


    public void stopSpeakSequence() {
        if (ttsIsAvailable && speechSynthesizer != null) {
            speechSynthesizer.stop();
        }
    }

    public void onUtteranceCompleted(String utteranceId) {
        Rlog.d(TAG, String.format(Locale.getDefault(),"Utterance finished %s", utteranceId));
        // Returns null for unkeyed utterances; removing the entry keeps keyedTexts from growing,
        // and because the map is synchronized, this remove and the put in speakInfoWithKey do not
        // race.
        String keyedText = keyedTexts.remove(utteranceId);
            if (delegate != null) {
                // A keyed utterance reports its own text and key. Any other utterance reports
                // lastSpeek, the latest request's text, with a null key.
                delegate.onDidFinishSpeechOfText(keyedText != null ? keyedText : lastSpeek, keyedText != null ? utteranceId : null);
            }
            currentSpeechKey = null;
    }

    public boolean isSpeaking() {
        // Reports false before initialization, or when the language was unavailable, without
        // querying the engine.
        if (ttsIsAvailable && speechSynthesizer != null) {
            return speechSynthesizer.isSpeaking();
        }

        return false;
    }

    @Override
    public void onInit(int status) {
        Rlog.d(TAG, "TTS onInit");
        if (status == TextToSpeech.SUCCESS && speechSynthesizer !=null) {
            Locale langLocale;

            // find language code
            if (UtilHelper.compare(AppSettings.getLanguageSuffix(),"_de")) {
                langLocale = Locale.GERMAN;
            } else if (UtilHelper.compare(AppSettings.getLanguageSuffix(), "_en")) {
                langLocale = Locale.ENGLISH;
            } else if (UtilHelper.compare(AppSettings.getLanguageSuffix(), "_es")) {
                langLocale = new Locale("es");
            } else if (UtilHelper.compare(AppSettings.getLanguageSuffix(), "_fr")) {
                langLocale = Locale.FRENCH;
            } else if (UtilHelper.compare(AppSettings.getLanguageSuffix(), "_it")) {
                langLocale = new Locale("it");
            } else {
                langLocale = Locale.ENGLISH;
            }


            // Only an exact LANG_AVAILABLE result enables speech; any other return value,
            // including the country-level matches, leaves speech disabled.
            if (speechSynthesizer .isLanguageAvailable(langLocale) == TextToSpeech.LANG_AVAILABLE) {
                speechSynthesizer .setLanguage(langLocale);
                ttsIsAvailable = true;
            } else {
                ttsIsAvailable = false;
            }
        } else if (status == TextToSpeech.ERROR) {
            Rlog.d(TAG, "Text To Speech failed...");
            ttsIsAvailable = false;
        }
    }
}

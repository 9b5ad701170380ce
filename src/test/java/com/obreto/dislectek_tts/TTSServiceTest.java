/*
 * Checks TTSService against Robolectric's ShadowTextToSpeech, acting as the engine. Each test
 * registers two voices, starts a fresh service, and drives the engine through its onInit listener
 * and through onDone for the utterance id "dislectek_tts", which ends the current sentence. What
 * was spoken is read back from the shadow. delegateCalls records the delegate's callbacks in the
 * order they arrive.
 */
package com.obreto.dislectek_tts;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Plays the speech engine through ShadowTextToSpeech, as Unity would drive TTSService. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TTSServiceTest {
    private final List<String> delegateCalls = new ArrayList<String>();
    private final TTSUnityDelegate delegate = new TTSUnityDelegate() {
        public void OnInit() { delegateCalls.add("OnInit"); }
        public void OnError() { delegateCalls.add("OnError"); }
    };
    private TTSService service;
    private ShadowTextToSpeech engine;

    @Before
    public void setUp() {
        // The voices are added before Init so that the engine created there lists both; the voice
        // test counts on exactly two.
        ShadowTextToSpeech.addVoice(voice("first"));
        ShadowTextToSpeech.addVoice(voice("second"));
        service = new TTSService();
        service.Init(RuntimeEnvironment.getApplication(), delegate, false);
        // Init builds the TextToSpeech, so the last instance is the service's own engine.
        engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static Voice voice(String name) {
        return new Voice(name, Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<String>());
    }

    private void finishUtterance() {
        // The tests end the current sentence with onDone under the same utterance id the service
        // speaks with.
        engine.getUtteranceProgressListener().onDone("dislectek_tts");
    }

    @Test
    public void initReportsToTheDelegate() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(asList("OnInit"), delegateCalls);
    }

    @Test
    public void failedInitReportsAnErrorAndShutsTheEngine() {
        engine.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(asList("OnError"), delegateCalls);
        assertTrue(engine.isShutdown());
    }

    @Test
    public void speaksOneSentenceAtATime() {
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        service.Speak("One. Two!");
        // Only the first sentence goes to the engine; "Two!" follows only after onDone.
        assertEquals(asList("One."), engine.getSpokenTextList());
        assertTrue(service.IsSpeaking());
        finishUtterance();
        assertEquals(asList("One.", "Two!"), engine.getSpokenTextList());
        finishUtterance();
        assertFalse(service.IsSpeaking());
    }

    @Test
    public void pauseStopsAndResumeRestartsTheSentence() {
        // No onInit is sent in this test, and the shadow still records speech.
        service.Speak("One. Two.");
        service.PauseSpeech();
        assertTrue(engine.isStopped());
        assertFalse(service.IsSpeaking());
        service.ResumeSpeech();
        assertTrue(service.IsSpeaking());
        // Resume speaks the paused sentence again from its start, so "One." is spoken twice before
        // onDone moves on to "Two.".
        assertEquals(asList("One.", "One."), engine.getSpokenTextList());
        finishUtterance();
        assertEquals("Two.", engine.getLastSpokenText());
    }

    @Test
    public void skipsMoveThroughTheText() {
        service.Speak("One. Two. Three.");
        // Trace: Speak says "One.", next says "Two.", previous says "One." again, then the two
        // onDone calls say "Two." and "Three.", which makes the five-item list.
        service.SkipToNextSentence();
        service.SkipToPreviousSentence();
        finishUtterance();
        finishUtterance();
        assertEquals(asList("One.", "Two.", "One.", "Two.", "Three."), engine.getSpokenTextList());

        service.Speak("One. Two. Three.");
        // At the first sentence, going back stays on "One.".
        service.SkipToPreviousSentence();
        assertEquals("One.", engine.getLastSpokenText());
        service.SkipToEnd();
        assertFalse(service.IsSpeaking());
        service.ResumeSpeech();
        // After SkipToEnd, resuming speaks the last sentence, "Three.".
        assertEquals("Three.", engine.getLastSpokenText());
    }

    @Test
    public void voicesAreListedFoundAndChosen() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Voice second = tts.getVoices().toArray(new Voice[0])[1];
        // The engine is given a Voice with the second voice's name before start, so
        // GetCurrentVoiceID reports 1 and SetTTSVoice(0) later moves it to the first voice.
        tts.setVoice(voice(second.getName()));
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        assertEquals(2, service.AvailableVoiceCount());
        assertEquals(second.getName(), service.GetVoiceNameAtIndex(1));
        // An index past the end gives an empty name rather than an exception.
        assertEquals("", service.GetVoiceNameAtIndex(2));
        assertEquals(1, service.GetCurrentVoiceID());

        service.SetTTSVoice(0);
        assertEquals(0, service.GetCurrentVoiceID());
        assertEquals(service.GetVoiceNameAtIndex(0), engine.getCurrentVoice().getName());
    }

    @Test
    public void volumeReachesTheEngine() {
        service.SetVolume(0.25f);
        service.Speak("Quiet.");
        // A volume set before Speak reaches the engine as the "volume" float of the last params,
        // and the delta of 0 demands the exact value.
        assertEquals(0.25f, ShadowTextToSpeech.getLastParams().getFloat("volume"), 0f);
    }

    @Test
    public void cleanUpShutsTheEngine() {
        service.CleanUp();
        assertTrue(engine.isShutdown());
    }

    /**
     * The spoken list grows across calls in one test, so only the entries added after the count
     * taken first are returned.
     */
    private List<String> sentencesOf(String text, boolean useIndexSplit) {
        service.Init(RuntimeEnvironment.getApplication(), delegate, useIndexSplit);
        int before = engine.getSpokenTextList().size();
        service.Speak(text);
        // The cap of 20 stops a service that never finishes from hanging the test; the assertFalse
        // that follows then fails instead.
        for (int i = 0; i < 20 && service.IsSpeaking(); i++) { finishUtterance(); }
        assertFalse(service.IsSpeaking());
        return engine.getSpokenTextList().subList(before, engine.getSpokenTextList().size());
    }

    @Test
    public void regexSplitRules() {
        assertEquals(asList("Wait...", "what?", "Yes."), sentencesOf("Wait... what? Yes.", false));
        // A period with spaces on both sides is no cut for the regex split, but it is one for the
        // indexOf split below.
        assertEquals(asList("Hello . World"), sentencesOf("Hello . World", false));
        assertEquals(asList("No mark here"), sentencesOf("No mark here", false));
        assertEquals(asList(), sentencesOf("", false));
    }

    @Test
    public void indexOfSplitRules() {
        assertEquals(asList("Wait.", ".", ".", "what?", "Yes."), sentencesOf("Wait... what? Yes.", true));
        assertEquals(asList("Hello .", "World"), sentencesOf("Hello . World", true));
        // ';' and '\n' are marks too, and trim drops the newline, so "two\n" becomes "two".
        assertEquals(asList("One;", "two", "no mark"), sentencesOf("One; two\nno mark", true));
        assertEquals(asList(), sentencesOf("", true));
    }
}

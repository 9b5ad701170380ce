/*
 * Reads text aloud one sentence at a time through Android's TextToSpeech engine and reports engine
 * start-up to a TTSUnityDelegate. Speak splits the text into m_currentText. Each finished
 * utterance calls speakNextLine, so playback walks the array, with m_currentSpeechIdx kept one
 * past the line being heard. Pause, resume and skip calls stop the engine and move that index
 * before speaking again. Init must run first. Until its asynchronous onInit succeeds, the voice
 * list is empty. After CleanUp or a failed start the engine field is null, and most calls do
 * nothing.
 */
package com.obreto.dislectek_tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;

public class TTSService {
    private static String regex;

    static {
        StringBuilder regexBuilder = new StringBuilder();

        // REGEX:
        regexBuilder.append("(");          // MATCH GROUP START
        regexBuilder.append("\\b(\\.{3,})|"); // MATCH THREE OR MORE '...', only when found right after a word (\b)
        regexBuilder.append("\\b[\\.\\?\\!\\n]"); // OR MATCH ANY ., ?, ! OR \n WHEN FOUND RIGHT AFTER A WORD
        regexBuilder.append(")");          // MATCH GROUP END

        regex = regexBuilder.toString();
    }

    private TextToSpeech m_textToSpeech = null;
    private boolean m_ttsIsReady = false;
    private TTSUnityDelegate m_unityDelegate = null;
    /**
     * This is an index into m_voices, not an engine identifier. It stays 0 until
     * FindCurrentVoiceID or SetTTSVoice sets it.
     */
    private int m_currentVoiceID = 0;
    private Voice[] m_voices = {};

    private String[] m_currentText = {};
    /**
     * During playback this points one past the line being heard, and speakNextLine keeps it within
     * 0..m_currentText.length.
     */
    private int m_currentSpeechIdx = 0;
    private boolean m_isSpeaking = false;
    /**
     * Set only when PauseSpeech interrupts active speech, so that ResumeSpeech knows to step back
     * and repeat the cut-off line.
     */
    private boolean m_isPaused = false;
    private StringSplitter m_stringSplitter = new StringSplitter();
    private boolean m_useIndexSplit = false;

    private float m_ttsVolume = 1.0f;
    private Bundle m_ttsParams_api_21 = null;
    private HashMap<String, String> m_ttsParams_api_14 = null;

    /**
     * Copies the engine's voice set into m_voices and records where the active voice sits in it.
     * These positions are the IDs that SetTTSVoice and GetVoiceNameAtIndex accept. If the active
     * voice is not in the set, the old ID is kept.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void FindCurrentVoiceID() {
        if (m_textToSpeech != null) {
            Voice current = m_textToSpeech.getVoice();
            m_voices = m_textToSpeech.getVoices().toArray(new Voice[0]);
            for(int i = 0; i < m_voices.length; ++i) {
                // Matched with equals: the engine hands out equal Voice objects, not the same one.
                if (m_voices[i].equals(current)) {
                    m_currentVoiceID = i;
                    break;
                }
            }
        }
    }

    /* Utility functions */
    private void Set_Vol_API_14() {
        if(m_ttsParams_api_14 != null) { m_ttsParams_api_14.put("volume", Float.toString(m_ttsVolume)); }
    }

    private void Set_Vol_API_21() {
        if(m_ttsParams_api_21 != null) { m_ttsParams_api_21.putFloat("volume", m_ttsVolume); }
    }

    private void Speak_API_20_Minus(String text) {
        if (m_textToSpeech != null) {
            // QUEUE_FLUSH drops anything still queued, so only one line is handed over at a time,
            // and the next one is started from onDone.
            m_textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH,  m_ttsParams_api_14);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void Speak_API_21_Plus(String text) {
        if (m_textToSpeech != null) {
            m_textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, m_ttsParams_api_21, "dislectek_tts");
        }
    }

    /* Public Unity Interface! */
    public int AvailableVoiceCount() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? m_voices.length : 0;
    }

    public void CleanUp() {
        // Shutting down releases the engine. Clearing the fields turns later calls into no-ops
        // until Init builds a new engine, and SetVolume then only stores the value.
        if(m_textToSpeech != null)
        {
            m_textToSpeech.shutdown();
            m_textToSpeech = null;
            m_ttsParams_api_21 = null;
            m_ttsParams_api_14 = null;
        }
    }

    public int GetCurrentVoiceID() {
        return m_currentVoiceID;
    }

    public String GetVoiceNameAtIndex(int index) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (index < m_voices.length) { return m_voices[index].getName(); }
        }
        return "";
    }

    public void Init(Context context, TTSUnityDelegate delegate, boolean useIndexSplit) {
        m_useIndexSplit = useIndexSplit;
        // The engine, the delegate and the listeners are created only once, so a second Init keeps
        // the first delegate.
        if (m_textToSpeech == null) {
            m_unityDelegate = delegate;
            m_textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                // Runs later, after the engine has bound. The voice snapshot and the ready flag
                // are set before the delegate hears OnInit. On failure, CleanUp runs first,
                // leaving m_textToSpeech null.
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { FindCurrentVoiceID(); }
                        m_ttsIsReady = true;
                        m_unityDelegate.OnInit();
                    }
                    else {
                        CleanUp();
                        m_unityDelegate.OnError();
                    }
                }
            });

            m_textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    // Each finished line starts the next, which carries playback through the whole
                    // text. Past the last line, speakLine only clears m_isSpeaking.
                    speakNextLine();
                }

                @Override
                public void onError(String utteranceId) {

                }
            });
        }

        // Fresh, empty params replace any earlier ones, so a volume set before this call is not
        // applied until SetVolume runs again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            m_ttsParams_api_21 = new Bundle();
        }
        else {
            m_ttsParams_api_14 = new HashMap<String, String>();
        }
    }

    public boolean IsSpeaking() {
        return m_isSpeaking;
    }

    public void PauseSpeech() {
        if(m_textToSpeech != null) { m_textToSpeech.stop(); }

        // The index is already one past the line that was cut off; ResumeSpeech steps back to it.
        if(m_isSpeaking) { m_isPaused = true; }
        m_isSpeaking = false;
    }

    public void ResumeSpeech() {
        if(m_textToSpeech != null) {
            if(m_isPaused) { m_currentSpeechIdx--; }
            speakNextLine();
        }
    }

    public void SetTTSRate(float rate) {
        if(m_textToSpeech != null) {
            m_textToSpeech.setSpeechRate(rate);
        }
    }

    public void SetTTSVoice(int voiceID) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(m_textToSpeech != null) {
                if (voiceID < m_voices.length) {
                    m_textToSpeech.setVoice(m_voices[voiceID]);
                    m_currentVoiceID = voiceID;
                }
            }
        }
    }

    public void SetVolume(float value) {
        m_ttsVolume = value;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { Set_Vol_API_21(); }
        else { Set_Vol_API_14(); }
    }

    public void SkipToEnd() {
        if(m_textToSpeech != null) {
            // Points at the last line, so a later ResumeSpeech or SkipToNextSentence speaks only
            // that line before playback ends.
            m_currentSpeechIdx = m_currentText.length - 1;

            if (m_textToSpeech.isSpeaking()) {
                m_textToSpeech.stop();
            }

            m_isSpeaking = false;
            m_isPaused = false;
        }
    }

    public void SkipToNextSentence() {
        if(m_textToSpeech == null) { return; }
        if (m_textToSpeech.isSpeaking()) {
            m_textToSpeech.stop();
        }

        // The index already points past the current line, so this speaks the following one.
        speakNextLine();
    }

    public void SkipToPreviousSentence() {
        if(m_textToSpeech == null) { return; }
        if (m_textToSpeech.isSpeaking()) {
            m_textToSpeech.stop();
        }

        speakPreviousLine();
    }

    public void Speak(String text)
    {
        if(m_useIndexSplit) {
            m_currentText = m_stringSplitter.SplitByIndexOf(text, '.', '!', '?', ';', '\n');
        }
        else
        {
            m_currentText = m_stringSplitter.SplitByRegex(text, regex);
        }
        m_currentSpeechIdx = 0;
        m_isSpeaking = true;
        speakNextLine();
    }

    /* Privates */
    private void speakLine(int lineId)
    {
        m_isPaused = false;
        if(lineId >= m_currentText.length) {
            m_isSpeaking = false;
        }
        else {
            String text = m_currentText[lineId];
            m_isSpeaking = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { Speak_API_21_Plus(text); }
            else { Speak_API_20_Minus(text); }
        }
    }

    private void speakNextLine()
    {
        speakLine(m_currentSpeechIdx++);

        // Clamping stops repeated calls at the end from pushing the index up. With 3 lines, index
        // 3 speaks nothing, becomes 4, and is set back to 3.
        if(m_currentSpeechIdx >= m_currentText.length) { m_currentSpeechIdx = m_currentText.length; }
    }

    private void speakPreviousLine()
    {
        // The index is one past the sentence being spoken, so the previous one is two back.
        m_currentSpeechIdx -= 2;
        if(m_currentSpeechIdx < 0) { m_currentSpeechIdx = 0; }

        speakNextLine();
    }
}

/*
 * Callbacks for the result of engine start: OnInit on success, OnError on failure.
 */
package com.obreto.dislectek_tts;

/**
 * Tells Unity how the speech engine started. The Unity side implements it (AndroidJavaProxy).
 */
public interface TTSUnityDelegate {
    void OnInit();

    void OnError();
}

/*
 * Runs the plug-in's speech reader and web texture end to end inside Robolectric, making the calls
 * Unity would make and the replies the Android engine would give, and prints what happens.
 * UnityPlayer.currentActivity is set first, as the tests also do. The speech part starts the
 * reader, reports engine start by hand and then ends each sentence until IsSpeaking turns false.
 * The web part loads HTML and calls CopyWebpage once a frame until the page is copied, then hashes
 * and uploads the bitmap and prints every line logged under the tag "Unity".
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.obreto.dislectek_tts.TTSService;
import com.obreto.dislectek_tts.TTSUnityDelegate;
import com.unity3d.player.UnityPlayer;
import com.zenmetra.webview.ZenmetraWebTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Plays Unity's part, as the game's C# scripts would, with Robolectric as Android's host. Not a
 * test: mvn -B -q test -Dtest=UnityHostExample "-Dtext=..." "-Dhtml=..."
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityHostExample {

    @Test
    public void run() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        // Text to speech; the engine's part is played through ShadowTextToSpeech.
        TTSService reader = new TTSService();
        reader.Init(UnityPlayer.currentActivity, new TTSUnityDelegate() {
            public void OnInit() { System.out.println("OnInit"); }
            public void OnError() { System.out.println("OnError"); }
        }, false);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Start is reported as success by hand through the listener the reader registered, and the
        // reader passes it on to the delegate's OnInit.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        reader.Speak(System.getProperty("text", "Hello there. Can you hear me... clearly? Good!"));
        while (reader.IsSpeaking()) {
            System.out.println("Spoken: " + engine.getLastSpokenText());
            // The reader speaks under the utterance id "dislectek_tts", and each onDone for it
            // moves on a sentence. The default text gives four passes: "Hello there.", "Can you
            // hear me...", "clearly?" and "Good!".
            engine.getUtteranceProgressListener().onDone("dislectek_tts");
        }
        reader.CleanUp();

        // Web texture: CopyWebpage once a frame until the page has loaded. calculateHash needs the
        // fresh bitmap, so it comes before the upload that uses it up.
        ZenmetraWebTexture texture = new ZenmetraWebTexture("page-1", 0, 0, 800, 400, 800, 400, 1, "255,255,255");
        texture.LoadHtml(System.getProperty("html", "<h1>Hello, Unity</h1>"));
        // The condition runs before the body, so the first CopyWebpage comes before any idle. Each
        // idle lets the posted page-finished callback run, and the loop gives up after 300 frames.
        for (int frame = 0; frame < 300 && !texture.CopyWebpage(); frame++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        texture.calculateHash("WebManager");
        texture.copybitmap();
        System.out.println("Frames copied: " + texture.framesCopied);
        // The stub UnityPlayer logs each UnitySendMessage under "Unity", so the hash message
        // calculateHash sends is printed here.
        for (ShadowLog.LogItem message : ShadowLog.getLogsForTag("Unity")) {
            System.out.println(message.msg);
        }
        texture.destroy();
    }
}

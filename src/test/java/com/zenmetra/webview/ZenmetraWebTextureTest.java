/*
 * Tests ZenmetraWebTexture on ShadowRendererWebView, which draws the page's text in black over the
 * background and posts each load's finish to the main looper. Each test sets
 * UnityPlayer.currentActivity and builds a 1000 by 400 white texture. copyUntilLoaded idles the
 * looper and then calls CopyWebpage, once for each frame. Messages to Unity are read back from the
 * log tag "Unity", where the stub UnitySendMessage writes them.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/** Drives ZenmetraWebTexture as Unity does, on the renderer stand-in ShadowRendererWebView. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZenmetraWebTextureTest {
    private ZenmetraWebTexture texture;

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        texture = create("255,255,255");
    }

    private static ZenmetraWebTexture create(String background) {
        return new ZenmetraWebTexture("guid-1", 0, 0, 1000, 400, 1000, 400, 5, background);
    }

    /** Calls CopyWebpage once a frame, as Unity does, until it reports the page loaded. */
    private static boolean copyUntilLoaded(ZenmetraWebTexture texture) {
        for (int frame = 0; frame < 100; frame++) {
            // The idle comes before CopyWebpage so that the posted load-finished callback has run.
            // After 100 frames the helper gives up and returns false.
            shadowOf(Looper.getMainLooper()).idle();
            if (texture.CopyWebpage()) { return true; }
        }
        return false;
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) { messages.add(item.msg); }
        return messages;
    }

    private String hashOf(String html) {
        texture.LoadHtml(html);
        assertTrue(copyUntilLoaded(texture));
        texture.calculateHash("WebManager");
        List<String> messages = unityMessages();
        String message = messages.get(messages.size() - 1);
        // The message carries the object name passed to calculateHash, the texture's id and 16 hex
        // digits. The whole message is returned, so comparisons cover both the id and the hash.
        assertTrue(message, message.matches("WebManager\\.HashCalculated: guid-1,[0-9a-f]{16}"));
        return message;
    }

    @Test
    public void loadedPageIsCopiedAndUploaded() {
        texture.LoadHtml("<h1>Hello</h1>");
        assertTrue(copyUntilLoaded(texture));
        assertTrue(texture.freshBitmap);
        texture.copybitmap();
        assertEquals(1, texture.framesCopied);
        // copybitmap uploads the fresh bitmap once, counts the frame and clears the flag.
        assertFalse(texture.freshBitmap);
    }

    @Test
    public void getDataGivesFourBytesAPixelWithThePage() {
        texture.LoadHtml("<h1>Hello</h1>");
        copyUntilLoaded(texture);
        byte[] data = texture.GetData();
        // The 1000 by 400 pixels at 4 bytes each give 1,600,000 bytes. A zero byte shows that the
        // black page text was captured over the white background.
        assertEquals(1000 * 400 * 4, data.length);
        boolean dark = false;
        for (byte value : data) { dark |= value == 0; }
        assertTrue(dark);
    }

    @Test
    public void hashIsSentToUnityAndFollowsThePage() {
        String first = hashOf("<h1>Hello</h1>");
        texture.calculateHash("WebManager");
        // A second hash with no new copy sends the same message again, and it sits at index 1
        // after the first.
        assertEquals(first, unityMessages().get(1));
        assertNotEquals(first, hashOf("<h1>Goodbye</h1>"));
        // The stub cuts a data body that is not base64 at '#', so these two hashes differ only if
        // the text after '#' reaches the renderer.
        assertNotEquals(hashOf("<p>#1</p>"), hashOf("<p>#2</p>"));
    }

    @Test
    public void touchTapsAtTheFractionOfTheView() {
        texture.touch(0.5f, 0.25f);
        List<PointF> taps = ((ShadowRendererWebView) Shadow.extract(texture.webView)).getTaps();
        assertEquals(1, taps.size());
        // The fractions are scaled by the view size: 0.5 × 1000 = 500 and 0.25 × 400 = 100.
        assertEquals(new PointF(500, 100), taps.get(0));
    }

    @Test
    public void nothingIsCopiedHashedOrUploadedAfterDestroy() {
        texture.LoadHtml("<h1>Hello</h1>");
        copyUntilLoaded(texture);
        texture.copybitmap();
        texture.destroy();
        texture.CopyWebpage();
        texture.calculateHash("WebManager");
        texture.copybitmap();
        assertFalse(texture.freshBitmap);
        // After destroy, the count stays at the single upload made before, and no hash message is
        // sent.
        assertEquals(1, texture.framesCopied);
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void backgroundColourRules() {
        // Three values give an opaque colour and a fourth gives alpha. An empty string or fewer
        // than three values falls back to white.
        assertEquals(Color.argb(255, 10, 20, 30), create("10,20,30").backgroundColour);
        assertEquals(Color.argb(40, 10, 20, 30), create("10,20,30,40").backgroundColour);
        assertEquals(Color.WHITE, create("").backgroundColour);
        assertEquals(Color.WHITE, create("10,20").backgroundColour);
    }

    @Test
    public void blankPagesCountAsLoadedAtOnce() {
        // Blank pages count as loaded at once, with no wait for the page-finished callback.
        texture.LoadURL("about:blank");
        assertTrue(texture.contentHasLoaded);
        texture.LoadHtml("");
        assertTrue(texture.contentHasLoaded);
    }

    @Test
    public void noBitmapIsOfferedWhileOnlyTheBackgroundShows() {
        ZenmetraWebTexture black = create("0,0,0");
        black.LoadHtml("<h1>Black on black</h1>");
        // Black text on a black background can't be told apart from the background, so CopyWebpage
        // never reports the page and nothing is uploaded.
        assertFalse(black.CopyWebpage());
        assertFalse(copyUntilLoaded(black));
        black.copybitmap();
        assertEquals(0, black.framesCopied);
    }
}

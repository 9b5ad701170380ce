package com.zenmetra.webview;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.net.Uri;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the web renderer, which is not here: a Robolectric shadow of WebView, registered in
 * robolectric.properties. It keeps the frame that layout() gives, draws its background and the
 * loaded HTML (read as a data URL's body) or URL as black text, reports each load as finished
 * (posted to the main looper), and keeps the taps it receives.
 */
@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {
    @RealObject private WebView realWebView;
    private String shownText = "";
    private final List<PointF> taps = new ArrayList<PointF>();

    @Override
    @Implementation
    public void ensureProviderCreated() {
        super.ensureProviderCreated();
        performSuccessfulPageLoadClientCallbacks();
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        // Read as a data URL's body: base64 is decoded, anything else ends at '#' and is
        // percent-decoded.
        shownText = "base64".equals(encoding)
                ? new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.decode(data.split("#", -1)[0]);
        super.loadData(data, mimeType, encoding);
    }

    @Override
    @Implementation
    protected void loadUrl(String url) {
        shownText = url;
        super.loadUrl(url);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        // Paints the background and then the loaded source or URL as one line of plain black text
        // at half the view's height; a real WebView parses and lays out the HTML instead.
        canvas.drawColor(getBackgroundColor());
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(realWebView.getHeight() / 2f);
        canvas.drawText(shownText, 0, realWebView.getHeight() / 2f, paint);
    }

    @Override
    @Filter
    protected void onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) { taps.add(new PointF(event.getX(), event.getY())); }
    }

    /** Each tap that ended (ACTION_UP), at its point in the view. */
    public List<PointF> getTaps() {
        return taps;
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}

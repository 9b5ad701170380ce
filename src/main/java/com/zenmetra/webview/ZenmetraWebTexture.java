/*
 * Shows a web page inside a Unity scene. The constructor builds an offscreen ZenmetraWebView and
 * bitmap on the UI thread. LoadURL or LoadHtml resets the load flags and loads content, and
 * repeated CopyWebpage calls draw the view until sampled pixels show content. copybitmap then
 * uploads the waiting bitmap, and calculateHash renders the full page and reports a native hash
 * through UnitySendMessage. touch injects taps. The UI thread and the thread calling copybitmap
 * share the flags and the bitmap, the monitor on the instance guards drawing, upload and teardown,
 * and destroy ends all further use.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import androidx.annotation.RequiresApi;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Draws an offscreen ZenmetraWebView into a texture-sized ARGB_8888 bitmap on the UI thread, then
 * uploads it to the GL texture TexturePtr. freshBitmap means a drawn bitmap is waiting for upload,
 * and locked keeps the draw, hash and upload steps from overlapping.
 */
public class ZenmetraWebTexture {
     int offsetX;
     int offsetY;
     int adjustedOffsetX;
     int adjustedOffsetY;
     String Guid;
     ZenmetraWebView webView = null;
     Bitmap bitmap = null;
     public boolean bitmapCopied = false;
     public boolean freshBitmap = false;
     public boolean contentHasLoaded = false;
     public int framesCopied = 0;
     final int SAMPLE_SIZE = 5;
     int TexturePtr;
     int backgroundColour;
     boolean locked;
     String ZenmetraManagerName;

  public ZenmetraWebTexture(String guid, int rectX, int rectY, int webViewWidth, int webViewHeight, int textureWidth, int textureHeight, int texPtr , String bgColour ) {
      this.TexturePtr = texPtr;
      
      this.offsetX = rectX;
      this.offsetY = rectY;

      // The horizontal shift adds half of how much wider the WebView is than the texture. The
      // vertical shift adds half of how much taller the texture is than the WebView. With rect
      // (10,20), view 800x600 and texture 512x512, this gives 10+144=154 and 20-44=-24.
      adjustedOffsetX = rectX + (webViewWidth - textureWidth) / 2;
      adjustedOffsetY = rectY + (textureHeight - webViewHeight) / 2;

      this.Guid = guid;

      // Find the desired background colour for the WebView. Unity passes us a string, but we must supply an Android int:
      int r = 255, g = 255, b = 255, a = 255;
      if (bgColour != null && bgColour.length() > 0) {
          String[] components = bgColour.split(",");
          // Fewer than three parts leave opaque white. A fourth part sets alpha, so "0,0,0,128"
          // gives half-transparent black. Non-numeric parts make parseInt throw.
          if (components.length >= 3) {
              r = Integer.parseInt(components[0]);
              g = Integer.parseInt(components[1]);
              b = Integer.parseInt(components[2]);
          }

          if (components.length >= 4) {
              a = Integer.parseInt(components[3]);
          }
      }
      this.backgroundColour = Color.argb(a, r, g, b);
      
      // webView and bitmap are set only when the UI thread runs this, so every other method must
      // be called after that.
      UnityPlayer.currentActivity.runOnUiThread(() -> webView = createWebView(webViewWidth, webViewHeight, textureWidth, textureHeight));
      
      // Make sure the library is loaded:
      System.loadLibrary("rust");
  }
  
  private ZenmetraWebView createWebView(int webViewWidth, int webViewHeight, int textureWidth, int textureHeight) {
      // Create WebView:
      ZenmetraWebView aWebView = new ZenmetraWebView(UnityPlayer.currentActivity);

      // Configure WebView to desired background colour:
      aWebView.setBackgroundColor(backgroundColour);

      // Configure WebView:
      aWebView.Initialize(webViewWidth, webViewHeight);
      aWebView.setInitialScale(100);
      
      // Create bitmap:
      bitmap = Bitmap.createBitmap(textureWidth, textureHeight, Bitmap.Config.ARGB_8888);
      
      return aWebView;
  }

   /**
    * Only schedules a draw. When called off the UI thread, the returned flag predates this draw,
    * so the first true may come one call late.
    */
   public boolean CopyWebpage() {
       // Draw the WebView into the bitmap (flipped vertically):
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
          public void run() {

              if (locked) {
                  return;
              }
              if (freshBitmap) {
                  return;
              }
              if (!webView.isPageLoaded()) {
                  return;
              }
              locked = true;

              synchronized (ZenmetraWebTexture.this) {

                  Canvas canvas = new Canvas(bitmap);
                  canvas.scale(1f, -1f);
                  // Mirrors rows to match OpenGL's bottom-up texture origin. A view row y lands at
                  // bitmap row height+adjustedOffsetY-y. With height 600 and offset -24, the top
                  // row goes to 576 and the bottom one to -24, outside the bitmap.
                  canvas.translate(-adjustedOffsetX, -webView.getHeight() - adjustedOffsetY);

                  webView.draw(canvas);
              }


              // If any one of the sampled pixels differs from the background, the page counts as
              // loaded. A page drawn mostly in the background colour may take several draws to
              // detect.
              if (!contentHasLoaded) {

                  // Test 5 pixels to determine whether the WebView has loaded:
                  Random rand = new Random();
                  synchronized (ZenmetraWebTexture.this) {
                      for (int i = 0; i < SAMPLE_SIZE; i++) {
                          int x = rand.nextInt(bitmap.getWidth());
                          int y = rand.nextInt(bitmap.getHeight());
                          int colour = bitmap.getPixel(x, y);
                          if (colour != backgroundColour ) {
                              contentHasLoaded = true;
                              break;
                          }
                      }
                  }
              }
              // A draw made before content is detected is kept but not flagged, so copybitmap and
              // calculateHash keep skipping.
              if (contentHasLoaded)
                  freshBitmap = true;
              locked = false;
          }
      });

       return contentHasLoaded;
   }

    public byte[] GetData()
    {
        // ARGB_8888 uses four bytes per pixel, so a 512x512 texture yields 1,048,576 bytes, in the
        // mirrored row order CopyWebpage drew.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }   
 
  
  public void LoadHtml(String html){
      // The flags are cleared at once on the caller's thread, so uploads and hashes stop until the
      // new page is detected.
      bitmapCopied = false;
      freshBitmap = false;
      contentHasLoaded = false;
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
          public void run() {
              // Reset the bitmap:
              synchronized (ZenmetraWebTexture.this) {
                  bitmap.eraseColor(backgroundColour);  
              }

              // Load the html content:
              if (webView != null) {
                  try {
                      webView.loadHtml(html);
                      // Empty HTML draws only background, which the pixel sample could never tell
                      // apart from an unloaded page, so it counts as loaded straight away.
                      if (html.length() == 0) {
                          contentHasLoaded =  true;
                      }
                  } catch (Exception e) {
                      Log.e("Unity", "error :" + e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
                  }
              }
          }
      });
  }

  public void LoadURL(String url){
        bitmapCopied = false;
        freshBitmap = false;
        contentHasLoaded = false;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Reset the bitmap:
                bitmap.eraseColor(backgroundColour);

                // Load the url:
                if (webView != null) {
                    try {
                        webView.loadUrl(url);
                        // about:blank is marked loaded for the same reason as empty HTML.
                        if (url.equals("about:blank")) {
                            contentHasLoaded = true;
                        }
                    } catch (Exception e) {
                        Log.e("Unity", "error :" + e.getMessage() + ":" + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        });
  }

    public void calculateHash(String managerName) {
        ZenmetraManagerName = managerName;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (locked) {
                    return;
                }
                if (!freshBitmap) {
                    return;
                }
                if (!contentHasLoaded) {
                    return;
                }
                locked = true;

                // Prepare variables outside of the synchronized block:
                Bitmap pageBitmap = null;

                synchronized (ZenmetraWebTexture.this) {

                    if (webView != null) {
                        pageBitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
                    }
                }

                if (pageBitmap != null) {

                    // Sized to the whole WebView and drawn unflipped at offsetX/offsetY, unlike
                    // the texture bitmap, so the hash covers the page as laid out.
                    Canvas canvas = new Canvas(pageBitmap);
                    canvas.translate(offsetX, offsetY);

                    synchronized (ZenmetraWebTexture.this) {
                        webView.draw(canvas);
                    }

                    ByteBuffer buffer = ByteBuffer.allocate(pageBitmap.getByteCount());
                    pageBitmap.copyPixelsToBuffer(buffer);
                    byte[] data = buffer.array();

                    String hash = gethash(data, pageBitmap.getWidth(), pageBitmap.getHeight());

                    // Sends "guid,hash" to the HashCalculated method of the object named by
                    // managerName.
                    UnityPlayer.UnitySendMessage(ZenmetraManagerName, "HashCalculated", Guid +"," + hash);

                    pageBitmap.recycle();
                }
                locked = false;
            }
        });
    }

    /**
     * Runs on the calling thread, which must hold the GL context that owns TexturePtr. The upload
     * covers the bitmap's size at (0,0), so the texture must be at least that large. Clearing
     * freshBitmap lets the next CopyWebpage draw again.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void copybitmap(){
        if (locked) {
            return;
        }
        if (!freshBitmap) {
            return;
        }
        if (!contentHasLoaded) {
            return;
        }
        locked = true;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, TexturePtr);
        synchronized (this) {
            try {
                if (bitmap != null) {
                    if ( !bitmap.isRecycled() ) {
                        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
                    }
                }
            } catch (Exception e) {
                Log.e("Unity", "Error in copy bitmap " + e.getMessage());
            }
        }
        freshBitmap = false;
        locked = false;
        bitmapCopied = true;
        framesCopied++;
    }

    public void destroy() {
        // Set before the teardown runs and never cleared, so every later draw, hash and upload
        // returns early.
        locked = true;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null) {
                    synchronized (ZenmetraWebTexture.this) {
                        webView.destroy();
                        webView = null;
                    }
                }

                if (bitmap != null) {
                    synchronized (ZenmetraWebTexture.this) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                }
            }
        });
    }
     
     /**
      * Resolved from the native library loaded by the constructor. It receives raw ARGB_8888
      * pixels plus the bitmap's width and height.
      */
     native String gethash(byte[] data, int width, int height);

     public void touch(float x, float y) {
      UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                      long downTime = SystemClock.uptimeMillis();
                      long eventTime = SystemClock.uptimeMillis() + 100;
                      // x and y are fractions of the view size, so (0.5, 0.25) on an 800x600 view
                      // taps at (400, 150).
                      float cx = x * webView.getWidth();
                      float cy = y * webView.getHeight();
                      int metaState = 0;

                      MotionEvent motionEvent;
                      motionEvent = MotionEvent.obtain(
                              downTime,
                              eventTime,
                              MotionEvent.ACTION_DOWN,
                              cx,
                              cy,
                              metaState
                              );

                      webView.onTouchEvent(motionEvent);
                      motionEvent.recycle();

                      // The up event reuses the down event's times and position, so the WebView
                      // sees a single tap at one point.
                      motionEvent = MotionEvent.obtain(
                              downTime,
                              eventTime,
                              MotionEvent.ACTION_UP,
                              cx,
                              cy,
                              metaState
                      );

                      webView.onTouchEvent(motionEvent);
                      motionEvent.recycle();
                    }
      });
   }
}

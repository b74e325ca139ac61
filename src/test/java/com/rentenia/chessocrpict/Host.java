/*
 * The host's part for the start and the tests: it starts CamaraView as the launcher or another app
 * would, answers its picker, brings the preview's surface up with its laid-out size and delivers
 * the user's touches, each followed by a run of the main looper.
 */
package com.rentenia.chessocrpict;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

final class Host {
    private Host() {
    }

    /** Starts CamaraView by ACTION_MAIN (answering the picker with the image), SEND or VIEW. */
    static ActivityController<CamaraView> start(String action, Uri image) {
        RuntimeEnvironment.setQualifiers("+land");
        Intent intent = new Intent(action);
        if (Intent.ACTION_SEND.equals(action)) {
            intent.setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        } else if (Intent.ACTION_VIEW.equals(action)) {
            intent.setDataAndType(image, "image/png");
        }
        ActivityController<CamaraView> controller = Robolectric.buildActivity(CamaraView.class, intent).setup();
        if (Intent.ACTION_MAIN.equals(action)) {
            Intent picker = shadowOf(controller.get()).peekNextStartedActivity();
            controller.pause();
            shadowOf(controller.get()).receiveResult(picker,
                    image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent().setData(image));
            if (!controller.get().isFinishing()) {
                controller.resume();
            }
        }
        surfaceUp(controller.get());
        return controller;
    }

    /** Gives the preview of the last resume its surface, with its laid-out size. */
    static void surfaceUp(CamaraView activity) {
        ShadowLooper.idleMainLooper();
        if (activity.preview != null) {
            View view = activity.preview;
            ((SurfaceViewShadow) shadowOf(view)).getFakeSurfaceHolder()
                    .emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
    }

    /** A touch on the preview: down, then up at once, or after the long press time. */
    static void touch(CamaraView activity, float x, float y, boolean longPress) {
        long down = SystemClock.uptimeMillis();
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(longPress ? ViewConfiguration.getLongPressTimeout() + 100 : 0,
                TimeUnit.MILLISECONDS);
        activity.preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the middle of the given band of the right half: 0 top, 1 middle, 2 bottom. */
    static void tapBand(CamaraView activity, int band) {
        View view = activity.preview;
        touch(activity, view.getWidth() * 3 / 4f, view.getHeight() * (2 * band + 1) / 6f, false);
    }

    /**
     * Draws a diagram to the recogniser stand-in's convention (README): on a mid-gray ground, each
     * piece a black or white block covering its share of a 40 pixel square.
     */
    static Uri draw(File folder, String placement) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        int rank = 0;
        int file = 0;
        for (char c : placement.toCharArray()) {
            if (c == '/') {
                rank++;
                file = 0;
            } else if (Character.isDigit(c)) {
                file += c - '0';
            } else {
                int side = (int) Math.round(40 * Math.sqrt(("PNBRQK".indexOf(Character.toUpperCase(c)) + 1.5) / 10));
                paint.setColor(Character.isUpperCase(c) ? Color.WHITE : Color.BLACK);
                int left = file * 40 + (40 - side) / 2;
                int top = rank * 40 + (40 - side) / 2;
                canvas.drawRect(left, top, left + side, top + side, paint);
                file++;
            }
        }
        File png = new File(folder, "diagram.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(png);
    }
}

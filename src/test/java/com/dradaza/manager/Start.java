/*
 * Runs the whole startup chain under Robolectric against a local StubServer: Splash is created,
 * then each activity that it or a later screen starts is built in turn until none is left. The
 * last screen's visible texts are printed, and its view tree is drawn at 1080 by 1920 into a PNG.
 */
package com.dradaza.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: starts the stand-in server, launches Splash as the system would, follows the
 * activities it starts to the login screen, prints that screen's texts and saves it as target/start.png.
 * Run with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        System.setProperty("api.server", "http://127.0.0.1:" + server.port() + "/");
        System.setProperty("api.support", "http://127.0.0.1:" + server.port() + "/app/");

        Activity activity = Robolectric.buildActivity(Splash.class).setup().get();
        // Advances the main looper's clock by six seconds so that messages Splash posted with a
        // delay run before its started intents are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Intent next;
        // Pops the next intent the current screen started and builds that class with it; the walk
        // ends when no intent is left or the intent names no component.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // About five seconds of idling and sleeping lets work on other threads post its results
        // back to the main looper.
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(root);
        // An exact measure and layout give the decor view a size to draw at; NATIVE graphics mode
        // makes the bitmap hold real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
        server.stop();
    }

    /**
     * Goes depth first; a view that is not VISIBLE hides its whole subtree, and empty texts are
     * skipped.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

/*
 * Robolectric tests that drive MainActivity through its lifecycle and through the WebViewClient,
 * back-key handling and JavaScript bridge objects it attaches to its WebView, checking the outcome
 * through shadows of the WebView, activity, toasts and media players. Each test starts from a
 * fresh activity built in launch. Tests idle the main looper wherever the activity's work runs
 * later on the main thread. The two players are read through the activity's package-visible fields
 * backgroundPlayer and overNoise.
 */
package com.obnorio.noel.takvimi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "file:///android_asset/index.html";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    ShadowWebView shadowWeb;

    @Before
    public void launch() {
        // Stands in for the device's decoder.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // setup() runs create, start and resume, so the page load and both players exist before
        // any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        shadowWeb = shadowOf(web);
    }

    @Test
    public void launchLoadsThePageBehindTheLoadingImage() {
        assertEquals(PAGE, shadowWeb.getLastLoadedUrl());
        assertEquals(View.INVISIBLE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageLoading1).getVisibility());
    }

    @Test
    public void pageFinishedShowsTheWebViewAfter100ms() {
        // The finish callback is invoked by hand; it first injects the default language through a
        // javascript: URL, which becomes the last loaded URL.
        shadowWeb.getWebViewClient().onPageFinished(web, PAGE);
        assertEquals("javascript:window.DEFAULT_LANG='en';void 0", shadowWeb.getLastLoadedUrl());
        // Idling the main looper for 100 ms lets the delayed swap of WebView and loading image
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageLoading1).getVisibility());
    }

    @Test
    public void fileLinksStayAndOthersOpenElsewhere() {
        // False keeps the file URL inside the WebView, while true means the activity handled the
        // link itself, here with a VIEW intent.
        assertFalse(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, PAGE));
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/", started.getDataString());
        // Exactly one intent is started for the one overridden link.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void loadErrorShowsAToast() {
        shadowWeb.getWebViewClient().onReceivedError(web, -2, "net::ERR", PAGE);
        // The toast shows the error description after a fixed phrase, without the error code.
        assertEquals("Oh no! net::ERR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyStepsBackOnlyWithHistory() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With empty history the back key must not call goBack.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(0, shadowWeb.getGoBackInvocations());
        // Two entries are pushed because a single entry is only the current page, leaving nothing
        // to go back to.
        shadowWeb.pushEntryToHistory(PAGE);
        shadowWeb.pushEntryToHistory(PAGE + "#2");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowWeb.getGoBackInvocations());
    }

    /** Calls the object's methods as the WebView does: by reflection, only if annotated. */
    void playPauseSeek(String name, MediaPlayer player) throws Exception {
        // The name is the one under which the activity registered the bridge object.
        Object js = shadowWeb.getJavascriptInterface(name);
        Method play = js.getClass().getMethod("play"), pause = js.getClass().getMethod("pause");
        Method seek = js.getClass().getMethod("seek", int.class);
        for (Method m : new Method[] {play, pause, seek})
            assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
        play.invoke(js);
        assertTrue(player.isPlaying());
        pause.invoke(js);
        assertFalse(player.isPlaying());
        seek.invoke(js, 1500);
        // The new position is checked only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, player.getCurrentPosition());
    }

    @Test
    public void backgroundaudioPlaysTheLoopingMusic() throws Exception {
        playPauseSeek("backgroundaudio", activity.backgroundPlayer);
        assertTrue(activity.backgroundPlayer.isLooping());
    }

    @Test
    public void overaudioPlaysTheOverSoundOnce() throws Exception {
        playPauseSeek("overaudio", activity.overNoise);
        assertFalse(activity.overNoise.isLooping());
    }

    @Test
    public void leavingPausesTheMusicAndReturningRestartsItOnlyIfItPlayed() {
        // Resuming restarts the music only when it was playing at pause time, so the second pause
        // and resume cycle leaves it stopped.
        activity.backgroundPlayer.start();
        controller.pause();
        assertFalse(activity.backgroundPlayer.isPlaying());
        controller.resume();
        assertTrue(activity.backgroundPlayer.isPlaying());
        activity.backgroundPlayer.pause();
        controller.pause().resume();
        assertFalse(activity.backgroundPlayer.isPlaying());
        // Destroying the activity releases both players, which puts each in the END state.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.backgroundPlayer).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.overNoise).getState());
    }
}

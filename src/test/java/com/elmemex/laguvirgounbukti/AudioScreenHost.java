package com.elmemex.laguvirgounbukti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The host's part for the audio screen tests: AudioService is bound the way the host binds it,
 * every track lasts DURATION, and each test has its own LocalBroadcastManager and Glide.
 */
public abstract class AudioScreenHost {

    static final int DURATION = 5000;

    Application app;
    ServiceController<AudioService> serviceController;
    AudioService service;

    @Before
    public void bindAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        app = RuntimeEnvironment.getApplication();
        // One LocalBroadcastManager per test: screens left started stay out of other tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Intent start = new Intent("com.elmemex.laguvirgounbukti.audio.action.START", null, app, AudioService.class);
        serviceController = Robolectric.buildService(AudioService.class, start).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), service.onBind(start));
    }

    @After
    public void unbindAudioService() throws Exception {
        serviceController.destroy();
        DataSource.reset();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}

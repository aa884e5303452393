/*
 * Drives a single run in which the test plays the device. First it creates the services the screen
 * binds and registers each against its bind intent. It then builds the activity and idles the main
 * looper while draining the application's started-service queue into one controller per service
 * class. This repeats until the list has rows, then for a few more rounds. The running map keeps
 * each service a single instance whether it was reached by a bind or a start. The bindIntents list
 * lets the drain loop drop the bind intents Robolectric queues among the starts.
 */
package com.mivorio.dev230101.app216861;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric is the Android host here, and this class does the host's part only. It
 * launches Audio21179, builds the services the screen binds, delivers the services the app starts,
 * gives the media player a duration for each sound, then prints the screen and writes a screenshot
 * to target/screen.png. Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, shared by binds and starts, so a started service
     * receives its commands on the same instance the screen is bound to.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    // Robolectric lists bind intents among the started ones; a device never starts them.
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Pre-incremented, so the first delivered start gets id 1 and each later one the next number.
     */
    private int startId;

    @Test
    public void launch() throws Exception {
        // Every data source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Registered before the activity is built, so any bind the screen makes from setup onward
        // finds these services.
        bind(SoundboardService.class, new Intent("com.mivorio.dev230101.app216861.soundboard.action.START", null, app, SoundboardService.class));
        bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));

        Audio21179 activity = Robolectric.buildActivity(Audio21179.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Up to 100 rounds of about 50 ms each, roughly five seconds, ending as soon as the
        // adapter exists and has items; a list still empty after that is printed as it is.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            deliverStartedServices();
            Thread.sleep(50);
        }
        // Let the save that follows the first expansion finish too.
        for (int i = 0; i < 10; i++) {
            deliverStartedServices();
            Thread.sleep(50);
        }

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        // Only rows laid out as child views are printed, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            System.out.println("Row " + i + ":" + row);
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's size as laid out by setup.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private <T extends Service> void bind(Class<T> cls, Intent intent) {
        ServiceController<? extends Service> controller = running.get(cls.getName());
        if (controller == null) {
            // A service first met through a bind is created here but not started.
            controller = Robolectric.buildService(cls).create();
            running.put(cls.getName(), controller);
        }
        bindIntents.add(intent);
        // onBind runs once per registered intent, and the shadow hands the returned binder to the
        // matching bindService call.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), controller.get().onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private void deliverStartedServices() throws ClassNotFoundException {
        // Idling first runs queued main-thread work, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // A bind intent listed among the starts is skipped, so a bound service gets no start
            // command from it.
            if (isBindIntent(intent)) {
                continue;
            }
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // A service first met through a start is built with its intent and created before
                // its first command.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // Idling after each start lets that service's posted work run before the next intent,
            // and any starts it makes join this same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private boolean isBindIntent(Intent intent) {
        for (Intent bound : bindIntents) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a queued copy matches its registered bind intent.
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends each TextView's text below the view depth-first, each preceded by a space: a row
     * with "Bell" and "A short bell tone" gives " Bell A short bell tone".
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

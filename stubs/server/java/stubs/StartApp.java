// Start command (test side, not a test): runs the app under Robolectric, its host here, with the
// server stand-ins up. It starts the launcher activity (SplashScreenActivity), runs the services
// the splash starts, follows the splash to MainActivity, moves into the first home row, and
// writes a PNG of each screen to target/screens/ (splash, home-menu: the headers, home: the rows). Run it with
//   mvn -B test -Dtest=StartApp -Drobolectric.graphicsMode=NATIVE -Dsurefire.failIfNoSpecifiedTests=false
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import app.syrevia.playet.R;
import app.syrevia.playet.data.FetchVideoService;
import app.syrevia.playet.ui.MainActivity;
import app.syrevia.playet.ui.MainFragment;
import app.syrevia.playet.ui.SplashScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shot(splash, "splash");

        // The splash starts FetchVideoService (the home lists); run each start as Android would.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (FetchVideoService.class.getName().equals(i.getComponent().getClassName())) {
                // Only onCreate runs through the controller, and onHandleIntent is then called on
                // this test thread with no onStartCommand and no onDestroy; an IntentService on a
                // device runs onHandleIntent on its own worker thread and stops itself when the
                // work is done.
                FetchVideoService service = Robolectric.buildService(FetchVideoService.class, i).create().get();
                Method handle = FetchVideoService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, i);
            }
        }

        // The start-up chain opens MainActivity from its pool threads after its delays.
        Intent main = null;
        for (int t = 0; main == null && t < 300; t++) {
            settle(100);
            main = shadowOf(splash).getNextStartedActivity();
        }
        if (main == null) throw new IllegalStateException("The splash did not open MainActivity");

        MainActivity home = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        settle(3000);
        shot(home, "home-menu");
        // Into the first row of the first page, as the remote's right key does (the host's window
        // has no focus to take a key).
        ((MainFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.global_label_main_fragment)))
                .startHeadersTransition(false);
        settle(3000);
        shot(home, "home");
    }

    /**
     * Lets real time pass for the app's own threads (loaders, Glide, the splash chain) while the
     * main looper runs what they post.
     */
    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void shot(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

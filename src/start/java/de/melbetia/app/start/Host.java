package de.melbetia.app.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric (StartBackend starts the backend stand-in):
 * the activity stack (activities the app starts are created, brought to the front,
 * or handed a new intent as their launch mode says), waiting for the app's background work, and
 * screenshots and visible texts of a screen.
 */
public class Host {

    private static final long QUIET_MILLIS = 600;
    private static final long SETTLE_TIMEOUT_MILLIS = 30000;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** The launcher intent of the app, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "de.melbetia.app.SplashScreenActivity");
    }

    /** Starts the activity of the intent and follows every activity the app starts from it. */
    public Activity start(Intent intent) {
        launch(intent);
        return follow();
    }

    /** Lets the app work, then starts what it has started meanwhile, until nothing new is started. */
    public Activity follow() {
        settle();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            launch(next);
            settle();
        }
        dropFinished();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main looper, its clock going with the real one, and waits for the app's threads until
     * all has been quiet for a while.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + SETTLE_TIMEOUT_MILLIS;
        long lastRun = quietSince;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = !looper.isIdle() || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            long now = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(Math.max(1, now - lastRun)));
            lastRun = now;
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > QUIET_MILLIS) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        dropFinished();
        Class<? extends Activity> target;
        int launchMode;
        try {
            target = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            launchMode = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA).launchMode;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("cannot start " + intent, e);
        }
        int existing = -1;
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass() == target) {
                existing = i;
            }
        }
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        if (existing >= 0 && clearTop) {
            while (stack.size() > existing + 1) {
                stack.remove(stack.size() - 1).pause().stop().destroy();
            }
        }
        boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (existing == stack.size() - 1 && existing >= 0 && (singleTop || clearTop)) {
            ActivityController<? extends Activity> controller = stack.get(existing);
            if (clearTop && !singleTop) {
                stack.remove(existing).pause().stop().destroy();
            } else {
                controller.pause().newIntent(intent).resume();
                return;
            }
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(Robolectric.buildActivity(target, intent).setup());
    }

    /** Removes finished activities from the stack and resumes the one that comes to the front. */
    private void dropFinished() {
        boolean removedTop = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                removedTop |= i == stack.size() - 1;
                stack.remove(i).pause().stop().destroy();
            }
        }
        if (removedTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Writes a PNG of the activity's window as a person would see it (native graphics mode). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        settle();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The texts of every shown TextView of the window, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

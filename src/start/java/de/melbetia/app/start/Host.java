package de.melbetia.app.start;

import android.app.Activity;
import android.app.Application;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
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

    // every Host of this process: a start from the launcher ends the activities of the earlier ones
    private static final List<Host> HOSTS = new ArrayList<>();
    // the app of the last start from the launcher; Robolectric makes a new one for each test
    private static Application process;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** The launcher intent of the app, as the home screen sends it. */
    public static Intent launcherIntent() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return intent != null ? intent : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), "de.melbetia.app.SplashScreenActivity");
    }

    /**
     * Starts the activity of the intent and follows every activity the app starts from it. A start
     * from the launcher first ends every activity an earlier Host started, with its receivers; in a
     * new app (a new test), which stands for a new process, the earlier ones are gone with their
     * process, and so is the local broadcast manager that Robolectric would keep.
     */
    public Activity start(Intent intent) {
        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (process == RuntimeEnvironment.getApplication()) {
                for (Host host : HOSTS) {
                    for (int i = host.stack.size() - 1; i >= 0; i--) {
                        close(host.stack.remove(i), i == host.stack.size());
                    }
                }
            } else {
                process = RuntimeEnvironment.getApplication();
                try {
                    Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
                    broadcastManager.setAccessible(true);
                    broadcastManager.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            HOSTS.clear();
        }
        HOSTS.remove(this);
        HOSTS.add(this);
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
            boolean top = true;
            while (stack.size() > existing + 1) {
                close(stack.remove(stack.size() - 1), top);
                top = false;
            }
        }
        boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if (existing == stack.size() - 1 && existing >= 0 && (singleTop || clearTop)) {
            ActivityController<? extends Activity> controller = stack.get(existing);
            if (clearTop && !singleTop) {
                close(stack.remove(existing), stack.size() == existing);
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
        int top = stack.size() - 1;
        boolean removedTop = false;
        for (int i = top; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                removedTop |= i == top;
                close(stack.remove(i), i == top);
            }
        }
        if (removedTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** Ends an activity: the one in front is resumed, the others are stopped already. */
    private static void close(ActivityController<? extends Activity> controller, boolean resumed) {
        if (resumed) {
            controller.pause().stop();
        }
        controller.destroy();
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

package com.newssynergy.farm.host;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.newssynergy.farm.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for a run by hand: boots the app in Robolectric from the manifest's launcher
 * activity with the real Application, manifest and resources, runs the main looper and the
 * background work until the screen settles, follows the activities the app starts, and prints the
 * foreground activity with the texts of its visible views (and writes a PNG of its window).
 * <p>
 * Steps, separated by ';': {@code tap:<text or @id/name>}, {@code longtap:<text or @id/name>},
 * {@code type:@id/name=<text>}, {@code back}, {@code rotate}, {@code uri:<uri>} (an ACTION_VIEW
 * intent the app handles), {@code wait:<ms>}.
 */
public final class AppHost {

    public static void main(String[] args) throws Exception {
        // As on a device, so that libraries take their Android paths (Retrofit calls back on the main thread).
        System.setProperty("java.vm.name", "Dalvik");
        // What the app needs from stubs/: the stand-in servers, on the ports the app's URLs use.
        StandInServer server = "off".equals(System.getProperty("farm.server")) ? null : StandInServer.start(443, 80);
        // A property, since the run below lives in Robolectric's own class loader.
        System.setProperty("farm.steps", String.join(";", args));
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        if (server != null) server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    // Robolectric's Conscrypt provider, installed JVM-wide, breaks the JDK TLS of the stand-in server.
    @ConscryptMode(ConscryptMode.Mode.OFF)
    public static class Run {
        private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            if (launcher == null) throw new IllegalStateException("The manifest names no launcher activity");
            // Android creates the manifest's content providers before the app runs; Robolectric
            // leaves that to its host.
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    android.content.pm.PackageManager.GET_PROVIDERS | android.content.pm.PackageManager.GET_META_DATA);
            if (info.providers != null) {
                for (android.content.pm.ProviderInfo provider : info.providers) {
                    android.content.ContentProvider instance = Class.forName(provider.name)
                            .asSubclass(android.content.ContentProvider.class).getDeclaredConstructor().newInstance();
                    instance.attachInfo(app, provider);
                    org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(provider.authority, instance);
                }
            }
            // Frames come at a display's pace, so a view that redraws every frame (the splash screen
            // held on screen) cannot keep the looper busy forever; settle() moves the clock on.
            org.robolectric.shadows.ShadowChoreographer.setPaused(true);
            org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
            System.out.println("> launch " + launcher.getComponent().getClassName());
            start(launcher);
            settle(20_000);
            for (String step : System.getProperty("farm.steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                System.out.println("> " + step);
                perform(step);
                settle(20_000);
            }
            report();
        }

        private Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        @SuppressWarnings("unchecked")
        private void start(Intent intent) {
            Application app = RuntimeEnvironment.getApplication();
            String name;
            if (intent.getComponent() != null) {
                name = intent.getComponent().getClassName();
            } else {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    System.out.println("  (no activity of this app handles " + intent + ")");
                    return;
                }
                name = info.activityInfo.name;
                intent.setComponent(new ComponentName(app, name));
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) finishTop();
            }
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Activity class " + name + " is not in the build", e);
            }
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
            if (stack.size() > 1 && stack.get(stack.size() - 1) == controller) {
                stack.get(stack.size() - 2).stop();
            }
        }

        private void finishTop() {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            controller.pause().stop().destroy();
        }

        /** Runs the main looper and lets background work finish until nothing happens for a while. */
        private void settle(long maxMillis) throws InterruptedException {
            Application app = RuntimeEnvironment.getApplication();
            long deadline = System.currentTimeMillis() + maxMillis;
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() < deadline) {
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null) {
                    start(next);
                    busy = true;
                }
                Activity top = top();
                if (top != null && top.isFinishing()) {
                    finishTop();
                    if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    busy = true;
                }
                if (busy) {
                    quietSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - quietSince > 1500) {
                    return;
                }
                Thread.sleep(25);
            }
        }

        private void perform(String step) {
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon);
            String arg = colon < 0 ? "" : step.substring(colon + 1);
            Activity top = top();
            switch (verb) {
                case "tap":
                    find(arg).performClick();
                    break;
                case "longtap":
                    find(arg).performLongClick();
                    break;
                case "type": {
                    int eq = arg.indexOf('=');
                    ((EditText) find(arg.substring(0, eq))).setText(arg.substring(eq + 1));
                    break;
                }
                case "back":
                    top.onBackPressed();
                    break;
                case "rotate": {
                    boolean land = top.getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_LANDSCAPE;
                    RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
                    stack.get(stack.size() - 1).configurationChange();
                    break;
                }
                case "uri": {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
                    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
                    start(intent);
                    break;
                }
                case "wait":
                    try {
                        settle(Long.parseLong(arg));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step " + step);
            }
        }

        /** A visible view of the foreground window by its text, content description or @id/name. */
        private View find(String what) {
            View root = top().getWindow().getDecorView();
            View found = null;
            if (what.startsWith("@id/")) {
                int id = top().getResources().getIdentifier(what.substring(4), "id", top().getPackageName());
                if (id != 0) found = root.findViewById(id);
            } else {
                found = findByText(root, what);
            }
            if (found == null || !found.isShown()) {
                throw new IllegalArgumentException("No visible view '" + what + "' on " + top().getClass().getName());
            }
            View clickable = found;
            while (!clickable.isClickable() && !clickable.isLongClickable() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() || clickable.isLongClickable() ? clickable : found;
        }

        private View findByText(View view, String text) {
            if (!view.isShown()) return null;
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
            if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) return view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = findByText(group.getChildAt(i), text);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private void report() throws Exception {
            Activity top = top();
            if (top == null) {
                System.out.println("== no activity in the foreground (the app finished)");
                return;
            }
            System.out.println("== foreground: " + top.getClass().getName());
            View root = top.getWindow().getDecorView();
            printTexts(root);
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) System.out.println("  toast: " + toast);
            String screen = System.getProperty("farm.screen");
            if (screen != null && root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(screen)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== window: " + screen);
            }
        }

        private void printTexts(View view) {
            if (!view.isShown()) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println("  " + text);
            } else if (view.getContentDescription() != null) {
                System.out.println("  [" + view.getContentDescription() + "]");
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}

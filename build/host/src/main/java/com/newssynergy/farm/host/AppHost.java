package com.newssynergy.farm.host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.ScrollAxisRange;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.semantics.SemanticsPropertyKey;
import androidx.compose.ui.text.AnnotatedString;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.newssynergy.farm.stubs.server.StandInServer;

import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for a run by hand: boots the app in Robolectric from the manifest's launcher
 * activity with the real Application, manifest and resources, runs the main looper until the app's
 * own work in flight is done, follows the activities and runs the services the app starts, and
 * prints the foreground activity with the texts on screen (views and Compose nodes, then its dialogs
 * and popups, the latest toast, the posted notifications and the running services) and writes a PNG
 * of its windows.
 * <p>
 * Steps, separated by ';' (README has an example of each): {@code tap:}, {@code longtap:},
 * {@code type:<what>=<text>}, {@code back}, {@code rotate}, {@code uri:}, {@code wait:<ms>},
 * {@code scroll:<text>}, {@code swipe:next|prev}, {@code link:<url>}, {@code push:<key>=<value>,...},
 * {@code notification:open|dismiss}, {@code allow}, {@code deny}.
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

    /**
     * A web page asks for the height of its content, as on a device: here its text laid out at the
     * view's width (Robolectric's WebView measures as a plain view: all the room it is offered, or none).
     * Robolectric's WebView fetches nothing either; standing in for the page's renderer, an http(s)
     * page is fetched for its text (a redirect answer kept for the link step), data given is the page,
     * and each load ends in the clients' page started, progress and page finished callbacks, as on a phone.
     */
    @Implements(WebView.class)
    public static class PageHeight extends ShadowWebView {
        @RealObject private WebView page;
        private String url;
        private String html = "";
        private String redirect;

        @Implementation
        protected void loadUrl(String url, Map<String, String> headers) {
            // A script run in the page (javascript:) keeps the page and is no load; a load finishes.
            boolean script = url.startsWith("javascript:");
            if (script) performNoPageLoadClientCallbacks(); else performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url, headers);
            if (script) return;
            this.url = url;
            html = "";
            redirect = null;
            if (!url.startsWith("http")) return;
            try {
                java.net.HttpURLConnection answer = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                answer.setInstanceFollowRedirects(false);
                if (answer.getResponseCode() / 100 == 3) {
                    redirect = new java.net.URL(new java.net.URL(url), answer.getHeaderField("Location")).toString();
                } else {
                    html = new String(answer.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                }
                answer.disconnect();
            } catch (java.io.IOException e) {
                // A page that does not load shows nothing.
            }
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            url = baseUrl;
            html = data;
        }

        @Implementation
        protected void loadData(String data, String mimeType, String encoding) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadData(data, mimeType, encoding);
            url = "data:" + mimeType;
            html = data;
        }

        /** The page takes the frame it is laid out in, as the renderer's view does (Robolectric's renderer leaves it none). */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return Shadow.directlyOn(page, View.class, "setFrame", ReflectionHelpers.ClassParameter.from(int.class, left),
                    ReflectionHelpers.ClassParameter.from(int.class, top), ReflectionHelpers.ClassParameter.from(int.class, right),
                    ReflectionHelpers.ClassParameter.from(int.class, bottom));
        }

        /** The page's text as its renderer shows it: its HTML without its head, scripts, styles and tags. */
        private String text() {
            return html.replaceAll("(?s)<(head|script|style)\\b.*?</\\1>|<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        }

        @Implementation
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = View.MeasureSpec.getSize(widthSpec);
            int height = View.MeasureSpec.getSize(heightSpec);
            page.setWillNotDraw(false);
            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
                int content = text().isEmpty() ? 0 : layout(width).getHeight();
                height = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.AT_MOST ? Math.min(content, height) : content;
            }
            ReflectionHelpers.callInstanceMethod(View.class, page, "setMeasuredDimension",
                    ReflectionHelpers.ClassParameter.from(int.class, width), ReflectionHelpers.ClassParameter.from(int.class, height));
        }

        /** The renderer draws the page's text, as laid out for its height (a WebView is a ViewGroup, which draws nothing). */
        @Implementation
        protected void onDraw(Canvas canvas) {
            if (!text().isEmpty()) layout(page.getWidth()).draw(canvas);
        }

        private StaticLayout layout(int width) {
            String text = text();
            TextPaint paint = new TextPaint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(16 * page.getResources().getDisplayMetrics().density);
            return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(1, width)).build();
        }
    }

    /** The device has Google Play services, as a phone with Google's apps does (Robolectric's device has none). */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * Play services' instance-id service, which gives the app its FCM token for a sender (FirebaseInstanceId
     * and FirebaseMessaging ask it through Rpc): the host's token is made of the install's Firebase
     * installation id and the sender.
     */
    @Implements(Rpc.class)
    public static class TokenService {
        @Implementation
        protected Task<Bundle> send(Bundle request) {
            Bundle answer = new Bundle();
            answer.putString("registration_id", request.getString("appid") + ":host-" + request.getString("sender"));
            System.out.println("  (Play services: FCM token " + answer.getString("registration_id") + ")");
            return Tasks.forResult(answer);
        }
    }

    /**
     * Google Maps' view: on a device Play services' renderer draws the map. Here the map the app gets
     * prints what the app sets on it ("(map: setTrafficEnabled(true))"), camera updates as the factory
     * call that made them.
     */
    @Implements(MapView.class)
    public static class MapRenderer extends org.robolectric.shadows.ShadowViewGroup {
        @Implementation
        protected void onCreate(Bundle state) {
            // As Maps' initialization does on a device, camera updates come from the renderer.
            CameraUpdateFactory.zza(renderer(ICameraUpdateFactoryDelegate.class));
        }

        /** Nothing of the renderer to release (Maps' own onCreate, which onDestroy undoes, is not run). */
        @Implementation
        protected void onDestroy() {
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(new GoogleMap(renderer(IGoogleMapDelegate.class))));
        }

        /** The renderer's side of a map interface: a call is printed, and what it hands back is another such side. */
        private static <T> T renderer(Class<T> type) {
            return type.cast(java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
                }
                List<String> values = new ArrayList<>();
                for (Object arg : args == null ? new Object[0] : args) {
                    values.add(String.valueOf(arg instanceof IObjectWrapper ? ObjectWrapper.unwrap((IObjectWrapper) arg) : arg));
                }
                String call = method.getName() + "(" + String.join(", ", values) + ")";
                if (method.getReturnType() == IObjectWrapper.class) return ObjectWrapper.wrap(call);
                System.out.println("  (map: " + call + ")");
                if (method.getReturnType().isInterface()) return renderer(method.getReturnType());
                return nothing(method.getReturnType());
            }));
        }

        /** What a call that answers nothing returns: null, or a primitive's zero. */
        static Object nothing(Class<?> type) {
            return type.isPrimitive() && type != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;
        }
    }

    /**
     * Binding to a service of this app, as on a device: the binding waits for the service to run and
     * the host connects it then (Robolectric would record it as a start and connect it to no service).
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Bindings extends ShadowContextImpl {
        static final Map<ServiceConnection, Intent> bound = new LinkedHashMap<>();
        static final Set<ServiceConnection> autoCreate = new HashSet<>();

        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            String name = ownService(service);
            if (name == null) return super.bindService(service, connection, flags);
            bound.put(connection, new Intent(service).setClassName(RuntimeEnvironment.getApplication(), name));
            if ((flags & Context.BIND_AUTO_CREATE) != 0) autoCreate.add(connection);
            return true;
        }

        /** The class of this app's service that intent names; null for none (or another app's). */
        static String ownService(Intent intent) {
            Application app = RuntimeEnvironment.getApplication();
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            return info == null || !info.serviceInfo.packageName.equals(app.getPackageName()) ? null : info.serviceInfo.name;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            autoCreate.remove(connection);
            if (bound.remove(connection) == null) super.unbindService(connection);
        }
    }

    /**
     * The device's media session service: a session's record there hands what the session sets
     * ({@code setMetadata}, {@code setPlaybackState}, ...) to each controller of its token when it
     * asks ({@code getMetadata}) and to their callbacks ({@code onMetadataChanged}), and a controller's
     * command ({@code pause}) to the session's callback ({@code onPause}), as on a phone (Robolectric's
     * service records nothing).
     */
    @Implements(MediaSessionManager.class)
    public static class MediaSessions extends ShadowMediaSessionManager {
        @RealObject private MediaSessionManager manager;

        @Implementation
        protected void __constructor__(Context context) {
            super.__constructor__(context);
            ISessionManager robolectrics = ReflectionHelpers.getField(manager, "mService");
            ReflectionHelpers.setField(manager, "mService", java.lang.reflect.Proxy.newProxyInstance(ISessionManager.class.getClassLoader(),
                    new Class<?>[] {ISessionManager.class}, (proxy, method, args) -> method.getName().equals("createSession")
                            ? record((String) args[0], (ISessionCallback) args[1], (String) args[2]) : method.invoke(robolectrics, args)));
        }

        /** A session's record, the session's side ({@link ISession}) and its controllers' ({@link ISessionController}) in one. */
        private static Object record(String packageName, ISessionCallback session, String tag) {
            Map<String, Object> values = Collections.synchronizedMap(new HashMap<>(Map.of("PackageName", packageName, "Tag", tag)));
            List<ISessionControllerCallback> controllers = new CopyOnWriteArrayList<>();
            IBinder binder = new Binder();
            return java.lang.reflect.Proxy.newProxyInstance(ISession.class.getClassLoader(),
                    new Class<?>[] {ISession.class, ISessionController.class}, (proxy, method, args) -> {
                String name = method.getName();
                if (method.getDeclaringClass() == Object.class) {
                    return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? binder.hashCode() : "session " + tag;
                }
                if (name.equals("asBinder")) return binder;
                if (name.equals("getController")) return proxy;
                if (name.equals("registerCallback")) {
                    controllers.add((ISessionControllerCallback) args[1]);
                } else if (name.equals("unregisterCallback")) {
                    controllers.remove(args[0]);
                } else if (name.equals("destroySession")) {
                    for (ISessionControllerCallback controller : controllers) controller.onSessionDestroyed();
                } else if (method.getDeclaringClass() == ISession.class && name.startsWith("set")) {
                    values.put(name.substring(3), args[0]);
                    for (java.lang.reflect.Method changed : ISessionControllerCallback.class.getMethods()) {
                        if (!changed.getName().equals("on" + name.substring(3) + "Changed")) continue;
                        for (ISessionControllerCallback controller : controllers) changed.invoke(controller, args[0]);
                    }
                } else if (name.startsWith("get") && values.containsKey(name.substring(3))) {
                    Object value = values.get(name.substring(3));
                    return method.getReturnType() == long.class ? (Object) ((Number) value).longValue() : value;
                } else if (method.getDeclaringClass() == ISessionController.class && args != null) {
                    // A command goes to the session's callback with the caller's package, process and user.
                    String command = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    for (java.lang.reflect.Method callback : ISessionCallback.class.getMethods()) {
                        if (!callback.getName().equals(command) || callback.getParameterCount() != args.length + 2) continue;
                        Object[] call = new Object[args.length + 2];
                        call[0] = args[0];
                        call[1] = Process.myPid();
                        call[2] = Process.myUid();
                        System.arraycopy(args, 1, call, 3, args.length - 1);
                        callback.invoke(session, call);
                    }
                }
                return MapRenderer.nothing(method.getReturnType());
            });
        }
    }

    /** A media controller asks its session's record in the device's service (Robolectric's controller keeps what a test sets on it). */
    @Implements(MediaController.class)
    public static class SessionController {
    }

    @RunWith(RobolectricTestRunner.class)
    // A phone's screen (Robolectric's default is 320x470 dp, which cuts pages off above their buttons).
    @Config(sdk = 35, qualifiers = "w411dp-h891dp", shadows = {PageHeight.class, PlayServices.class, TokenService.class, MapRenderer.class, Bindings.class,
            MediaSessions.class, SessionController.class})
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
            // The device's GPS has a fix, in Ames, IA, in the stand-in's weather area.
            android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            fix.setLatitude(42.03);
            fix.setLongitude(-93.63);
            fix.setTime(System.currentTimeMillis());
            shadowOf(app.getSystemService(android.location.LocationManager.class))
                    .setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
            // A phone has a browser, an app that views http(s) links (Auth0's login hands over to it).
            ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
            android.content.IntentFilter links = new android.content.IntentFilter(Intent.ACTION_VIEW);
            links.addCategory(Intent.CATEGORY_DEFAULT);
            links.addCategory(Intent.CATEGORY_BROWSABLE);
            links.addDataScheme("http");
            links.addDataScheme("https");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
            // Its Settings app takes the settings actions (the app's notification settings).
            ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
            android.content.IntentFilter settingsActions = new android.content.IntentFilter();
            for (java.lang.reflect.Field field : Settings.class.getFields()) {
                if (field.getName().startsWith("ACTION_")) settingsActions.addAction((String) field.get(null));
            }
            settingsActions.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, settingsActions);
            // It has no Custom Tabs service: binding one fails, as on a device without it.
            shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
            // Every device has an Android id, 16 hex digits for each install (the About page shows it).
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                    String.format("%016x", new java.util.Random().nextLong()));
            System.out.println("> launch " + launcher.getComponent().getClassName());
            start(launcher);
            settle(0, 20_000);
            try {
                for (String step : System.getProperty("farm.steps", "").split(";")) {
                    step = step.trim();
                    if (step.isEmpty()) continue;
                    System.out.println("> " + step);
                    perform(step);
                    settle(0, 20_000);
                }
            } finally {
                // Also the screen a step failed on.
                report();
            }
        }

        private Activity top() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
        }

        @SuppressWarnings("unchecked")
        private void start(Intent intent) {
            Application app = RuntimeEnvironment.getApplication();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The system's permission dialog: the activity pauses under it until allow or deny.
                System.out.println("  (the system asks for " + String.join(", ",
                        intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ": allow or deny)");
                permissionRequest = intent;
                permissionDialog = stack.get(stack.size() - 1).pause();
                return;
            }
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                // The system's share sheet: it offers the target intent to the apps that take it.
                Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                List<String> offered = new ArrayList<>();
                String[][] extras = {{Intent.EXTRA_EMAIL, "e-mail"}, {Intent.EXTRA_SUBJECT, "subject"}, {Intent.EXTRA_TEXT, "text"}, {Intent.EXTRA_STREAM, "stream"}};
                for (String[] extra : extras) {
                    Object value = target.getExtras() == null ? null : target.getExtras().get(extra[0]);
                    if (value == null) continue;
                    String text = value instanceof String[] ? String.join(", ", (String[]) value) : value.toString();
                    offered.add(extra[1] + " " + text.replaceAll("\\s+", " ").trim());
                }
                System.out.println("  (the share sheet offers " + target.getAction() + " " + target.getType() + ": " + String.join("; ", offered) + ")");
                return;
            }
            String name;
            if (intent.getComponent() != null) {
                name = intent.getComponent().getClassName();
            } else {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    System.out.println("  (no activity on the device handles " + intent + ": " + intent.getDataString() + ")");
                    return;
                }
                name = info.activityInfo.name;
                intent.setComponent(new ComponentName(info.activityInfo.packageName, name));
            }
            if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
                // Another app (the browser, the Settings app) takes it; it stays out of the run.
                String forApp = intent.getStringExtra(Settings.EXTRA_APP_PACKAGE);
                System.out.println("  (" + intent.getComponent().getPackageName() + " opens "
                        + (intent.getData() != null ? intent.getDataString() : intent.getAction()) + (forApp == null ? "" : " for " + forApp) + ")");
                return;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                if (!stack.isEmpty()) finishTop();
                while (!stack.isEmpty()) stack.remove(stack.size() - 1).destroy();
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
            // As on a device, one that finishes in onCreate (the launcher's stale-state guard) goes
            // straight to onDestroy, never started or resumed, and the one under it resumes.
            if (controller.create().get().isFinishing()) {
                stack.remove(stack.size() - 1).destroy();
                if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
                return;
            }
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            if (stack.size() > 1 && stack.get(stack.size() - 1) == controller) {
                stack.get(stack.size() - 2).stop();
            }
        }

        private void finishTop() {
            ActivityController<? extends Activity> controller = stack.remove(stack.size() - 1);
            controller.pause().stop().destroy();
        }

        private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
        private final Set<String> startedServices = new HashSet<>();
        private final Map<ServiceConnection, String> connected = new HashMap<>();
        private final Map<String, IBinder> binders = new HashMap<>();
        private int startIds;

        /**
         * Runs the app's services as a device does: one is created when first started (or bound with
         * BIND_AUTO_CREATE), each start goes to its onStartCommand, its bindings are connected while it
         * runs, and it is destroyed once stopped (stopService or stopSelf) with no BIND_AUTO_CREATE
         * binding holding it. Whether anything happened.
         */
        private boolean runServices() {
            Application app = RuntimeEnvironment.getApplication();
            boolean busy = false;
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; busy = true) {
                ServiceController<? extends Service> service = service(next, true);
                if (service == null) continue; // another app's, not on this device
                startedServices.add(next.getComponent().getClassName());
                service.withIntent(next).startCommand(0, ++startIds);
            }
            for (Intent next; (next = shadowOf(app).getNextStoppedService()) != null; busy = true) {
                if (service(next, false) != null) startedServices.remove(next.getComponent().getClassName());
            }
            for (Map.Entry<ServiceConnection, Intent> binding : new LinkedHashMap<>(Bindings.bound).entrySet()) {
                ServiceController<? extends Service> service = service(binding.getValue(), Bindings.autoCreate.contains(binding.getKey()));
                if (service == null || connected.containsKey(binding.getKey())) continue;
                String name = binding.getValue().getComponent().getClassName();
                if (!binders.containsKey(name)) binders.put(name, service.get().onBind(binding.getValue()));
                connected.put(binding.getKey(), name);
                binding.getKey().onServiceConnected(binding.getValue().getComponent(), binders.get(name));
                busy = true;
            }
            // The last binding gone, the service is told (onUnbind).
            for (Map.Entry<ServiceConnection, String> connection : new ArrayList<>(connected.entrySet())) {
                if (Bindings.bound.containsKey(connection.getKey())) continue;
                connected.remove(connection.getKey());
                if (!connected.containsValue(connection.getValue()) && binders.remove(connection.getValue()) != null) {
                    services.get(connection.getValue()).get().onUnbind(new Intent().setClassName(app, connection.getValue()));
                }
                busy = true;
            }
            for (Map.Entry<String, ServiceController<? extends Service>> service : new ArrayList<>(services.entrySet())) {
                String name = service.getKey();
                if (shadowOf(service.getValue().get()).isStoppedBySelf()) startedServices.remove(name);
                boolean held = false;
                for (ServiceConnection connection : Bindings.autoCreate) {
                    held |= Bindings.bound.get(connection).getComponent().getClassName().equals(name);
                }
                if (startedServices.contains(name) || held) continue;
                // Its bindings lose it, and connect again should it run again.
                for (Map.Entry<ServiceConnection, String> connection : new ArrayList<>(connected.entrySet())) {
                    if (!connection.getValue().equals(name)) continue;
                    connected.remove(connection.getKey());
                    connection.getKey().onServiceDisconnected(new ComponentName(app, name));
                }
                binders.remove(name);
                services.remove(name).destroy();
                busy = true;
            }
            return busy;
        }

        /** The running service of this app that intent names, created first if create; null for none (or another app's). */
        private ServiceController<? extends Service> service(Intent intent, boolean create) {
            String name = Bindings.ownService(intent);
            if (name == null) return null;
            intent.setClassName(RuntimeEnvironment.getApplication(), name);
            if (create && !services.containsKey(name)) {
                Class<? extends Service> type;
                try {
                    type = Class.forName(name).asSubclass(Service.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Service class " + name + " is not in the build", e);
                }
                services.put(name, Robolectric.buildService(type, intent).create());
            }
            return services.get(name);
        }

        /**
         * Runs the main looper until the app's own work in flight is done: nothing due on the main
         * looper, no activity starting or finishing, and no thread the app started (network calls,
         * Rx and coroutine schedulers, image loaders) doing anything but waiting for work; and at
         * least {@code minMillis} have passed.
         */
        private void settle(long minMillis, long maxMillis) throws InterruptedException {
            Application app = RuntimeEnvironment.getApplication();
            long earliest = System.currentTimeMillis() + minMillis;
            long deadline = System.currentTimeMillis() + maxMillis;
            int quiet = 0;
            while (System.currentTimeMillis() < deadline) {
                boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
                keepFrames();
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
                busy |= !shadowOf(Looper.getMainLooper()).isIdle();
                // Robolectric hands back the newest first; they start in the order the app gave them.
                List<Intent> started = new ArrayList<>();
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
                for (Intent next : started) start(next);
                busy |= !started.isEmpty();
                busy |= runServices();
                // Finished activities leave the stack, those under the top too (the stale start and the
                // loading screen under the home screen); the one under a finished top comes back.
                for (int i = stack.size() - 2; i >= 0; i--) {
                    if (stack.get(i).get().isFinishing()) {
                        stack.remove(i).destroy();
                        busy = true;
                    }
                }
                Activity top = top();
                if (top != null && top.isFinishing()) {
                    finishTop();
                    if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                    busy = true;
                }
                // A device draws each frame; drawing is what moves scrolls that run in computeScroll() (a ViewPager's page turn).
                if (top() != null) {
                    for (View window : windows()) {
                        if (window.getWidth() > 0) window.draw(new android.graphics.Picture().beginRecording(window.getWidth(), window.getHeight()));
                    }
                }
                // Quiet looks for 400 ms in a row: work handed from one thread to another, or to a
                // background looper's short delay (Picasso batches its results for 200 ms), shows on neither for a moment.
                quiet = busy || working() != null ? 0 : quiet + 1;
                if (quiet >= 16 && System.currentTimeMillis() >= earliest) break;
                Thread.sleep(25);
            }
            // On a device the window's insets and frame come after the first layout and force a full
            // one; without it a size measured before a view was inflated stays cached. Also at the time
            // limit: a step whose screen keeps asking for frames never looks quiet.
            if (top() != null) for (View window : windows()) relayout(window);
            keepFrames();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            Thread worker = quiet >= 16 ? null : working();
            if (worker != null) System.out.println("  (still working after " + maxMillis + " ms: " + worker.getName() + ")");
        }

        /**
         * Robolectric's paused frames keep one next-frame time for the choreographers of all threads,
         * and the first to see the clock pass it takes the frame: ExoPlayer's frame-release thread,
         * which asks for every frame, then leaves none to the main thread, whose layouts and draws
         * wait for ever. The main thread gets a frame each step while it has asked for one, as a
         * display gives every thread its frames.
         */
        private static void keepFrames() {
            try {
                android.view.Choreographer choreographer = android.view.Choreographer.getInstance();
                java.lang.reflect.Field scheduled = android.view.Choreographer.class.getDeclaredField("mFrameScheduled");
                scheduled.setAccessible(true);
                if (!scheduled.getBoolean(choreographer)) return;
                java.lang.reflect.Field receiver = android.view.Choreographer.class.getDeclaredField("mDisplayEventReceiver");
                receiver.setAccessible(true);
                java.lang.reflect.Field pointer = android.view.DisplayEventReceiver.class.getDeclaredField("mReceiverPtr");
                pointer.setAccessible(true);
                java.lang.reflect.Field registry = org.robolectric.shadows.ShadowDisplayEventReceiver.class.getDeclaredField("nativeObjRegistry");
                registry.setAccessible(true);
                Object receiverNative = ((org.robolectric.res.android.NativeObjRegistry<?>) registry.get(null))
                    .getNativeObject(pointer.getLong(receiver.get(choreographer)));
                java.lang.reflect.Method vsync = receiverNative.getClass().getDeclaredMethod("doVsync");
                vsync.setAccessible(true);
                vsync.invoke(receiverNative);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static void relayout(View view) {
            // Each view is asked, not only forced: a ConstraintLayout solves afresh only on its own request.
            if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) relayout(((ViewGroup) view).getChildAt(i));
            view.requestLayout();
        }

        /**
         * A thread of the app's that is at work, not parked waiting for it (the app's threads share this
         * one's group). A looper between messages waits too: each tick of the clock wakes every
         * looper's queue for a moment to look for due messages (ExoPlayer's, SharedPreferences' queued work).
         */
        private static Thread working() {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
                Thread thread = entry.getKey();
                StackTraceElement[] stack = entry.getValue();
                if (thread == Thread.currentThread() || thread.getThreadGroup() != Thread.currentThread().getThreadGroup()
                        || stack.length == 0) continue;
                String frame = stack[0].getClassName() + "." + stack[0].getMethodName();
                boolean waiting = frame.equals("jdk.internal.misc.Unsafe.park") || frame.equals("java.lang.Object.wait")
                        || frame.equals("java.lang.Thread.sleep");
                for (StackTraceElement caller : stack) {
                    waiting |= caller.getClassName().equals("android.os.MessageQueue") && caller.getMethodName().endsWith("next");
                }
                if (!waiting) return thread;
            }
            return null;
        }

        private void perform(String step) throws Exception {
            int colon = step.indexOf(':');
            String verb = colon < 0 ? step : step.substring(0, colon);
            String arg = colon < 0 ? "" : step.substring(colon + 1);
            Activity top = top();
            switch (verb) {
                case "tap":
                    click(find(arg, SemanticsActions.INSTANCE.getOnClick()), false);
                    break;
                case "longtap":
                    click(find(arg, SemanticsActions.INSTANCE.getOnLongClick()), true);
                    break;
                case "type": {
                    int eq = arg.indexOf('=');
                    Object field = find(arg.substring(0, eq), SemanticsActions.INSTANCE.getSetText());
                    String text = arg.substring(eq + 1);
                    if (field instanceof SemanticsNode) {
                        Function1<AnnotatedString, Boolean> setText =
                                ((SemanticsNode) field).getConfig().get(SemanticsActions.INSTANCE.getSetText()).getAction();
                        setText.invoke(new AnnotatedString(text, Collections.emptyList(), Collections.emptyList()));
                    } else {
                        ((EditText) field).setText(text);
                    }
                    break;
                }
                case "done": {
                    // the keyboard's Done key on a field
                    ((TextView) find(arg, SemanticsActions.INSTANCE.getSetText())).onEditorAction(EditorInfo.IME_ACTION_DONE);
                    break;
                }
                case "back": {
                    // The key goes to the topmost window, so a dialog or popup over the activity closes first.
                    View window = windows().get(windows().size() - 1);
                    if (window == top.getWindow().getDecorView()) {
                        top.onBackPressed();
                    } else {
                        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    }
                    break;
                }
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
                    settle(Long.parseLong(arg), Long.parseLong(arg) + 20_000);
                    break;
                case "push":
                    push(arg);
                    break;
                case "notification":
                    notification(arg);
                    break;
                case "allow":
                case "deny":
                    answerPermissions(verb.equals("allow"));
                    break;
                case "scroll":
                    for (int i = 0; locate(arg, null) == null; i++) {
                        if (i == 30 || !drag(true, false)) {
                            throw new IllegalArgumentException("'" + arg + "' did not show by scrolling " + top().getClass().getName());
                        }
                        settle(0, 20_000);
                    }
                    break;
                case "swipe":
                    swipe(arg);
                    break;
                case "link":
                    link(arg);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step " + step);
            }
        }

        // --- the windows of the foreground activity, the views and Compose nodes in them ---

        /** The shown windows of the foreground activity (its own, dialogs, popups), the topmost last. */
        private List<View> windows() {
            List<View> windows = new ArrayList<>();
            Activity top = top();
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                // A dialog's window has the activity's token, a popup's the activity window's.
                Object token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
                if ((token == top.getWindow().getAttributes().token || token == top.getWindow().getDecorView().getWindowToken())
                        && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) {
                    windows.add(root);
                }
            }
            return windows;
        }

        /** What {@link #locate} finds, given as its nearest clickable view or, in Compose, as the node that has {@code action}. */
        private Object find(String what, SemanticsPropertyKey<?> action) {
            Object found = locate(what, action);
            if (found == null) {
                throw new IllegalArgumentException("No visible view '" + what + "' on " + top().getClass().getName());
            }
            if (found instanceof SemanticsNode) {
                if (!((SemanticsNode) found).getConfig().contains(action)) {
                    throw new IllegalArgumentException("'" + what + "' has no " + action.getName() + " action");
                }
                return found;
            }
            if (action == SemanticsActions.INSTANCE.getSetText()) return found;
            View clickable = (View) found;
            while (!clickable.isClickable() && !clickable.isLongClickable() && !(clickable.getParent() instanceof AdapterView)
                    && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.isClickable() || clickable.isLongClickable() || clickable.getParent() instanceof AdapterView ? clickable : found;
        }

        /**
         * The n-th ({@code what#n}, else the first) shown view or Compose node on screen, topmost
         * window first, that shows {@code what} as the run prints it (a text, or a content description
         * in brackets, which may be given bare) or has the id {@code @id/name}; an EditText also by its
         * hint; a Compose button that nothing labels as {@code []}. A Compose node is given as the
         * nearest one up that has {@code action}.
         */
        private Object locate(String what, SemanticsPropertyKey<?> action) {
            int nth = 1;
            Matcher numbered = Pattern.compile("(.*)#(\\d+)").matcher(what);
            if (numbered.matches()) {
                what = numbered.group(1);
                nth = Integer.parseInt(numbered.group(2));
            }
            int id = what.startsWith("@id/") ? top().getResources().getIdentifier(what.substring(4), "id", top().getPackageName()) : -1;
            List<Object> found = new ArrayList<>();
            List<View> windows = windows();
            for (int i = windows.size() - 1; i >= 0 && found.size() < nth; i--) locate(windows.get(i), what, id, action, found, nth);
            return found.size() == nth ? found.get(nth - 1) : null;
        }

        private static void locate(View view, String what, int id, SemanticsPropertyKey<?> action, List<Object> found, int nth) {
            if (view.getVisibility() != View.VISIBLE || found.size() == nth) return;
            List<String> texts = texts(view);
            if (view.getContentDescription() != null) texts.add("[" + view.getContentDescription() + "]");
            if (view instanceof EditText && ((EditText) view).getHint() != null) texts.add(((EditText) view).getHint().toString());
            if ((id >= 0 ? view.getId() == id : texts.contains(what) || texts.contains("[" + what + "]"))
                    && view.getGlobalVisibleRect(new Rect())) {
                found.add(view);
            }
            if (view instanceof ViewRootForTest && id < 0) {
                locate(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), what, action, found, nth);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) locate(group.getChildAt(i), what, id, action, found, nth);
            }
        }

        private static void locate(SemanticsNode node, String what, SemanticsPropertyKey<?> action, List<Object> found, int nth) {
            if (found.size() == nth) return;
            List<String> texts = texts(node);
            if (!node.getBoundsInWindow().isEmpty() && (texts.contains(what) || texts.contains("[" + what + "]"))) {
                SemanticsNode target = node;
                while (action != null && target.getParent() != null && !target.getConfig().contains(action)) target = target.getParent();
                found.add(action == null || target.getConfig().contains(action) ? target : node);
            }
            for (SemanticsNode child : node.getChildren()) locate(child, what, action, found, nth);
        }

        /**
         * What the run prints for a view: its text, an empty field's hint in parentheses, else its
         * content description in brackets; a web page's address and text; a control that nothing labels as {@code []}.
         */
        private static List<String> texts(View view) {
            List<String> texts = new ArrayList<>();
            if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().length() > 0) {
                // A password shows as dots.
                CharSequence text = ((TextView) view).getText();
                texts.add(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod
                        ? "•".repeat(text.length()) : text.toString());
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                texts.add("(" + ((EditText) view).getHint() + ")");
            } else if (view.getContentDescription() != null) {
                texts.add("[" + view.getContentDescription() + "]");
            } else if (view instanceof WebView) {
                PageHeight page = Shadow.extract(view);
                if (page.url != null) texts.add("page " + page.url + ": " + page.text());
            } else if (view.isClickable() && !labelled(view)) {
                texts.add("[]");
            }
            return texts;
        }

        private static boolean labelled(View view) {
            if (!(view instanceof ViewGroup)) return false;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!texts(((ViewGroup) view).getChildAt(i)).isEmpty() || labelled(((ViewGroup) view).getChildAt(i))) return true;
            }
            return false;
        }

        /** What the run prints for a Compose node: its text, field value and content description in brackets. */
        private static List<String> texts(SemanticsNode node) {
            SemanticsConfiguration config = node.getConfig();
            List<String> texts = new ArrayList<>();
            List<AnnotatedString> text = config.getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
            if (text != null && !text.isEmpty()) {
                StringBuilder line = new StringBuilder();
                for (AnnotatedString part : text) line.append(line.length() > 0 ? " " : "").append(part.getText());
                texts.add(line.toString());
            }
            AnnotatedString field = config.getOrElseNullable(SemanticsProperties.INSTANCE.getEditableText(), () -> null);
            if (field != null && field.length() > 0) texts.add(field.getText());
            List<String> descriptions = config.getOrElseNullable(SemanticsProperties.INSTANCE.getContentDescription(), () -> null);
            if (descriptions != null) for (String description : descriptions) texts.add("[" + description + "]");
            // A button that nothing labels shows as an empty description.
            if (texts.isEmpty() && config.contains(SemanticsActions.INSTANCE.getOnClick()) && !labelled(node)) texts.add("[]");
            return texts;
        }

        private static boolean labelled(SemanticsNode node) {
            for (SemanticsNode child : node.getChildren()) if (!texts(child).isEmpty() || labelled(child)) return true;
            return false;
        }

        /** A tap as a finger gives it: the view's click, or the Compose node's own click action. */
        private static void click(Object target, boolean longClick) {
            if (target instanceof View && ((View) target).getParent() instanceof AdapterView && !((View) target).isClickable()) {
                // An item of a list (a dialog's choices): the list takes the tap.
                AdapterView<?> list = (AdapterView<?>) ((View) target).getParent();
                int position = list.getPositionForView((View) target);
                if (longClick) ((View) target).performLongClick();
                else list.performItemClick((View) target, position, list.getItemIdAtPosition(position));
            } else if (target instanceof View) {
                if (longClick) ((View) target).performLongClick(); else ((View) target).performClick();
            } else {
                SemanticsConfiguration config = ((SemanticsNode) target).getConfig();
                config.get(longClick ? SemanticsActions.INSTANCE.getOnLongClick() : SemanticsActions.INSTANCE.getOnClick())
                        .getAction().invoke();
            }
        }

        // --- gestures: drags over lists and the article stream ---

        /**
         * A finger drag over the largest list on screen (views or Compose), towards what lies below
         * ({@code down}) or above: slow, with a hold before the finger lifts, or flung. Returns false
         * when nothing on screen scrolls that way.
         */
        private boolean drag(boolean down, boolean fling) {
            View window = windows().get(windows().size() - 1);
            Rect area = scrollable(window, down, new Rect());
            if (area.isEmpty()) return false;
            drag(window, area, down, fling);
            return true;
        }

        private static void drag(View window, Rect area, boolean down, boolean fling) {
            float x = area.exactCenterX();
            float from = area.top + area.height() * (down ? 0.8f : 0.2f);
            float to = area.top + area.height() * (down ? 0.2f : 0.8f);
            long downTime = SystemClock.uptimeMillis();
            int steps = fling ? 6 : 20;
            touch(window, downTime, MotionEvent.ACTION_DOWN, x, from);
            for (int i = 1; i <= steps; i++) touch(window, downTime, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / steps);
            if (!fling) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
                touch(window, downTime, MotionEvent.ACTION_MOVE, x, to);
            }
            touch(window, downTime, MotionEvent.ACTION_UP, x, to);
        }

        private static void touch(View window, long downTime, int action, float x, float y) {
            MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            window.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }

        /** The area in its window of the largest shown view or Compose node under view that scrolls vertically that way. */
        private static Rect scrollable(View view, boolean down, Rect best) {
            if (view.getVisibility() != View.VISIBLE) return best;
            Rect area = new Rect();
            boolean scrolls = view.canScrollVertically(down ? 1 : -1) || view instanceof RecyclerView
                    && ((RecyclerView) view).getLayoutManager() != null && ((RecyclerView) view).getLayoutManager().canScrollVertically();
            if (scrolls && view.getGlobalVisibleRect(area) && area.height() * area.width() > best.height() * best.width()) best.set(area);
            if (view instanceof ViewRootForTest) scrollable(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(), down, best);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) scrollable(group.getChildAt(i), down, best);
            }
            return best;
        }

        private static void scrollable(SemanticsNode node, boolean down, Rect best) {
            ScrollAxisRange range = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getVerticalScrollAxisRange(), () -> null);
            androidx.compose.ui.geometry.Rect bounds = node.getBoundsInWindow();
            if (range != null && (down ? range.getValue().invoke() < range.getMaxValue().invoke() : range.getValue().invoke() > 0)
                    && bounds.getWidth() * bounds.getHeight() > best.height() * best.width()) {
                best.set((int) bounds.getLeft(), (int) bounds.getTop(), (int) bounds.getRight(), (int) bounds.getBottom());
            }
            for (SemanticsNode child : node.getChildren()) scrollable(child, down, best);
        }

        /** Flings the largest list on screen (the article stream) until another page sits at its top. */
        private void swipe(String way) throws InterruptedException {
            if (!way.equals("next") && !way.equals("prev")) throw new IllegalArgumentException("swipe:next or swipe:prev");
            View window = windows().get(windows().size() - 1);
            RecyclerView list = largest(window, RecyclerView.class, null);
            if (list == null) throw new IllegalArgumentException("No list on " + top().getClass().getName());
            int page = topPage(list);
            for (int i = 0; i < 30 && topPage(list) == page; i++) {
                Rect area = new Rect();
                list.getGlobalVisibleRect(area);
                drag(window, area, way.equals("next"), true);
                settle(0, 20_000);
            }
            if (topPage(list) == page) throw new IllegalArgumentException("The list stayed on page " + page);
        }

        private static int topPage(RecyclerView list) {
            View child = list.findChildViewUnder(list.getWidth() / 2f, 1);
            return child == null ? RecyclerView.NO_POSITION : list.getChildAdapterPosition(child);
        }

        /**
         * The shown view of that type under view with the largest area on screen; one with no size
         * (a web page that has not told its height) counts if it sits on the screen.
         */
        private static <T extends View> T largest(View view, Class<T> type, T best) {
            if (view.getVisibility() != View.VISIBLE) return best;
            if (type.isInstance(view) && area(view) >= 0 && (best == null || area(view) > area(best))) best = type.cast(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) best = largest(group.getChildAt(i), type, best);
            }
            return best;
        }

        /** A view's area on screen: 0 for one with no size on the screen, -1 for one off it. */
        private static int area(View view) {
            Rect area = new Rect();
            if (view.getGlobalVisibleRect(area)) return area.width() * area.height();
            int[] at = new int[2];
            view.getLocationInWindow(at);
            View root = view.getRootView();
            return at[0] >= 0 && at[1] >= 0 && at[0] < root.getWidth() && at[1] < root.getHeight() ? 0 : -1;
        }

        // --- what the system does for the app: pushes, notifications, permission dialogs, links ---

        /**
         * Hands a data message (key=value pairs; a value may hold commas, as JSON does) to the app's
         * FirebaseMessagingService as FCM does: its message intent, on the service's own thread.
         */
        private void push(String pairs) throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .putExtra("google.message_id", "host-" + (++pushes)).putExtra("from", "host");
            for (String pair : pairs.split(",(?=[\\w.-]+=)")) {
                int eq = pair.indexOf('=');
                message.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                    new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
            if (services.isEmpty()) throw new IllegalStateException("The manifest names no FirebaseMessagingService");
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            int posted = notifications.getActiveNotifications().length;
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class)).create();
            Thread handler = new Thread(() -> ((FirebaseMessagingService) service.get()).handleIntent(message),
                    "Firebase-Messaging-Intent-Handle");
            handler.start();
            long deadline = System.currentTimeMillis() + 20_000;
            while (handler.isAlive() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
                handler.join(25);
            }
            service.destroy();
            if (notifications.getActiveNotifications().length == posted) System.out.println("  (the app posted no notification)");
        }

        private int pushes;

        /** Opens (its content intent) or dismisses (its delete intent) the newest posted notification, a group's summary last. */
        private void notification(String action) throws Exception {
            NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
            StatusBarNotification newest = null;
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                boolean summary = (posted.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0;
                boolean newestSummary = newest != null && (newest.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0;
                if (newest == null || newestSummary && !summary || summary == newestSummary && posted.getPostTime() >= newest.getPostTime()) {
                    newest = posted;
                }
            }
            if (newest == null) throw new IllegalStateException("No notification is posted");
            Notification notification = newest.getNotification();
            System.out.println("  (" + describe(notification) + ")");
            switch (action) {
                case "open":
                    if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(newest.getTag(), newest.getId());
                    notification.contentIntent.send();
                    break;
                case "dismiss":
                    manager.cancel(newest.getTag(), newest.getId());
                    if (notification.deleteIntent != null) notification.deleteIntent.send();
                    break;
                default:
                    throw new IllegalArgumentException("notification:open or notification:dismiss");
            }
        }

        private static String describe(Notification notification) {
            List<String> texts = new ArrayList<>();
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) texts.add("group summary");
            for (String key : new String[] {Notification.EXTRA_TITLE, Notification.EXTRA_TEXT}) {
                if (notification.extras.getCharSequence(key) != null) texts.add(notification.extras.getCharSequence(key).toString());
            }
            return String.join(": ", texts);
        }

        private Intent permissionRequest;
        private ActivityController<? extends Activity> permissionDialog;

        /**
         * Answers the foreground activity's pending runtime-permission request as the system dialog
         * does: the permissions are granted or denied (a denied one then wants a rationale), and the
         * request's result comes before the activity, paused under the dialog, resumes.
         */
        private void answerPermissions(boolean allow) {
            Application app = RuntimeEnvironment.getApplication();
            if (permissionRequest == null) throw new IllegalStateException("No permission request is pending on " + top().getClass().getName());
            String[] permissions = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[permissions.length];
            for (int i = 0; i < results.length; i++) {
                System.out.println("  (" + (allow ? "allowed " : "denied ") + permissions[i] + ")");
                if (allow) {
                    shadowOf(app).grantPermissions(permissions[i]);
                } else {
                    shadowOf(app).denyPermissions(permissions[i]);
                    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], true);
                }
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            }
            shadowOf(permissionDialog.get()).receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            permissionDialog.resume();
            permissionRequest = null;
            permissionDialog = null;
        }

        /** The largest WebView on screen follows url as a tap on a link in its page: its WebViewClient decides, else it loads the url. */
        private void link(String url) throws java.io.IOException {
            WebView web = largest(windows().get(windows().size() - 1), WebView.class, null);
            if (web == null) throw new IllegalArgumentException("No web page on " + top().getClass().getName());
            follow(web, url, false);
        }

        private void follow(WebView web, String url, boolean redirect) throws java.io.IOException {
            WebResourceRequest request = new WebResourceRequest() {
                @Override public Uri getUrl() { return Uri.parse(url); }
                @Override public boolean isForMainFrame() { return true; }
                @Override public boolean isRedirect() { return redirect; }
                @Override public boolean hasGesture() { return true; }
                @Override public String getMethod() { return "GET"; }
                @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
            };
            WebViewClient client = web.getWebViewClient();
            if (client == null || !client.shouldOverrideUrlLoading(web, request)) {
                System.out.println("  (the page loads " + url + ")");
                web.loadUrl(url);
                // A page answered with a redirect goes, as on a device, to the client again as a redirect request.
                String location = ((PageHeight) Shadow.extract(web)).redirect;
                if (location != null) follow(web, location, true);
            }
        }

        // --- the report ---

        private void report() throws Exception {
            Activity top = top();
            if (top == null) {
                System.out.println("== no activity in the foreground (the app finished)");
                return;
            }
            System.out.println("== foreground: " + top.getClass().getName());
            View root = top.getWindow().getDecorView();
            for (View window : windows()) {
                if (window != root) System.out.println("-- " + (window.getClass().getName().contains("Popup") ? "popup" : "dialog") + ":");
                printTexts(window);
            }
            CharSequence toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) System.out.println("  toast: " + toast);
            for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
                System.out.println("  notification: " + describe(posted.getNotification()));
            }
            for (Map.Entry<String, ServiceController<? extends Service>> service : services.entrySet()) {
                org.robolectric.shadows.ShadowService shadow = shadowOf(service.getValue().get());
                Notification foreground = shadow.isForegroundStopped() ? null : shadow.getLastForegroundNotification();
                System.out.println("  service: " + service.getKey() + (foreground == null ? "" : ": " + describe(foreground)));
            }
            String screen = System.getProperty("farm.screen");
            if (screen != null && root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                for (View window : windows()) {
                    // Placed by its gravity and kept on the screen, as the window manager does (a dialog in the middle).
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                    Rect frame = new Rect();
                    Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
                            new Rect(0, 0, root.getWidth(), root.getHeight()), params.x, params.y, frame);
                    frame.offsetTo(Math.max(0, Math.min(frame.left, root.getWidth() - frame.width())),
                            Math.max(0, Math.min(frame.top, root.getHeight() - frame.height())));
                    if (window != root && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(0x99000000);
                    canvas.save();
                    canvas.translate(frame.left, frame.top);
                    window.draw(canvas);
                    canvas.restore();
                }
                try (OutputStream out = new FileOutputStream(screen)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("== window: " + screen);
            }
        }

        /** The texts of the views and Compose nodes on screen under view. */
        private static void printTexts(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view.getGlobalVisibleRect(new Rect())) for (String text : texts(view)) System.out.println("  " + text);
            if (view instanceof ViewRootForTest) printTexts(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode());
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }

        private static void printTexts(SemanticsNode node) {
            if (!node.getBoundsInWindow().isEmpty()) for (String text : texts(node)) System.out.println("  " + text);
            for (SemanticsNode child : node.getChildren()) printTexts(child);
        }
    }
}

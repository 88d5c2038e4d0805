/*
 * Builds a styled diagnostic text block about the app, device, session, location, push and weather
 * channels. getDebugTextBlob first refreshes the cached heap summary through init, then setText
 * appends the sections in a fixed order, each opened by a bold heading from appendHeader. The
 * static heapDebugInfo is the only state kept here: init writes it, and appendAppInformation and
 * getHeapDebugInfo read it. All other values come from app-wide holders (AppStateManager.INSTANCE,
 * ModuleManager's push and weather modules, MLNSession.getExistingInstance), which must already be
 * set up before a blob is requested.
 */
package com.obdaro.android.ui.test.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.di.PushModule;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.newssynergy.farm.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.format.DateTimeFormatter;

import timber.log.Timber;

public class DebugUtils {

    /**
     * The pattern prints the date, then the time down to milliseconds, then a numeric zone offset
     * such as +0000.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS Z");
    /**
     * Null until init runs; appendAppInformation leaves out the Heap line while it is null or
     * empty.
     */
    private static String heapDebugInfo = null;

    public static void init(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Runtime rt = Runtime.getRuntime();
        // Integer division truncates to whole megabytes: a maxMemory of 268435456 bytes gives 256.
        int mb = (int) (rt.maxMemory() / 1024 / 1024);
        // Locale.US keeps the digits ASCII; memory classes 192 and 512 with 256 MB give "class
        // 192/512, max 256".
        heapDebugInfo = String.format(Locale.US, "class %d/%d, max %d",
                am.getMemoryClass(),
                am.getLargeMemoryClass(),
                mb);
    }

    public static Spannable getDebugTextBlob(Context context) {
        // Re-running init on every call means the Heap line is always present and reflects current
        // values.
        DebugUtils.init(context);
        SpannableStringBuilder text = new SpannableStringBuilder();
        DebugUtils.setText(context, text);
        return text;
    }

    public static String getHeapDebugInfo() {
        // Returns null if init has never been called.
        return heapDebugInfo;
    }

    /**
     * The call order sets the section order; appendDebugState adds no heading, so its line ends up
     * under Phone Information, after the layout stats.
     */
    private static void setText(Context context, SpannableStringBuilder text) {
        appendAppIdInformation(context, text);
        appendAppInformation(context, text);
        appendDebugState(context, text);
        appendSessionInformation(context, text);
        appendLocationInformation(context, text);
        appendPushInformation(context, text);
        appendWeatherInformation(context, text);
    }

    private static void appendAppInformation(Context context, SpannableStringBuilder text) {
        // Removes every non-word character and falls back when MODEL is null, so "Pixel 7 Pro"
        // becomes "Pixel7Pro".
        String deviceModel = MoreObjects.firstNonNull(Build.MODEL, "UnknownModel").replaceAll("\\W", "");
        if (deviceModel.length() > 30) {
            deviceModel = deviceModel.substring(0, 30);
        }

        try {
            // If encoding fails, the stripped model is kept and the failure is only logged.
            deviceModel = URLEncoder.encode(deviceModel, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d("Unable to encode device description: %s - %s", deviceModel, e.getMessage());
        }

        String deviceVersion = MoreObjects.firstNonNull(Build.VERSION.RELEASE, "UnknownVersion");

        appendHeader(context, text, "Phone Information");
        text.append("Model: ").append(deviceModel).append('\n');
        text.append("Phone: ").append(Build.DISPLAY).append("\n");
        text.append("Android: ").append(deviceVersion).append('\n');
        if (!Strings.isNullOrEmpty(heapDebugInfo)) {
            text.append("Heap: ").append(heapDebugInfo).append('\n');
        }

        // Layout lines go into the Phone Information section and get no heading of their own.
        appendLayoutStats(context, text);
    }

    private static void appendAppIdInformation(Context context, SpannableStringBuilder text) {
        appendHeader(context, text, "App Information");
        // No newline is added here, so the test suffix stays on the App Id line until the newline
        // below.
        text.append("App Id: " + AppStateManager.INSTANCE.getAppId());
        if (BuildConfig.TEST_MODE) {
            text.append(" (TEST APP)");
        }
        String targetSdk = String.valueOf(context.getApplicationInfo().targetSdkVersion);
        text.append('\n');
        text.append("App Name: Harvest News").append('\n');
        text.append("App Version: v5.12.19").append('\n');
        text.append("App Version Code: 1054").append('\n');
        text.append("Target SDK Version: " + targetSdk).append('\n');
    }

    private static void appendDebugState(Context context, SpannableStringBuilder text) {
        // Has no heading and formats the flag with %b, giving a line such as "Debug:<tab>true".
        text.append(String.format("Debug:\t%b", MLNSession.getExistingInstance(context).inDebugMode())).append('\n');
    }

    private static void appendPushInformation(Context context, SpannableStringBuilder text) {
        PushModule push = ModuleManager.pushModule;
        appendHeader(context, text, "Push Information");
        text.append("App Supports Push: " + push.doesAppSupportPush()).append('\n');
        text.append("Device Supports Push: " + push.doesDeviceSupportPush()).append('\n');
        text.append("Push UUID: ").append(AppStateManager.INSTANCE.getUUID(context)).append('\n');
        // The Optional token falls back to a placeholder when absent; the cast selects the
        // CharSequence overload of append.
        text.append("Push Token:").append('\n').append((CharSequence) push.getFcmPushToken().or("No Token Available")).append('\n');
        // The subscribed string resource receives the push manager's enabled flag as its format
        // argument.
        text.append("Breaking News Push:").append('\n').append("\t\t").append(context.getString(R.string.debug_user_subscribed, ModuleManager.pushModule.getPushManager().isPushEnabled())).append('\n');
    }

    private static void appendSessionInformation(Context context, SpannableStringBuilder text) {
        MLNSession session = MLNSession.getExistingInstance(context);
        appendHeader(context, text, "Session Information");
        text.append("Run Id:").append('\n').append(session.getSessionId()).append('\n');
        // Because the pattern contains Z, the start and end values must carry a zone offset, or
        // format throws.
        text.append("Session start:").append('\n').append(FORMATTER.format(session.getStartDate())).append('\n');
        text.append("Session end:").append('\n').append(FORMATTER.format(session.getEndDate())).append('\n');
    }

    private static void appendLayoutStats(Context context, SpannableStringBuilder text) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;

        String r = "unknown";
        // Float densities are compared to exact bucket values; 0.75 and 1.5 are exact in binary,
        // but a density such as 2.625 matches no bucket and stays "unknown".
        if (density == 0.75)
            r = "ldpi";
        else if (density == 1.0)
            r = "mdpi";
        else if (density == 1.5)
            r = "hdpi";
        else if (density == 2.0)
            r = "xhdpi";
        else if (density == 3.0)
            r = "xxhdpi";
        else if (density == 4.0)
            r = "xxxhdpi";

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        // The viewport size comes from the default display, separately from the DisplayMetrics
        // used for width and density.
        display.getSize(size);

        // Width in dp is pixels divided by density, truncated: 1080 / 2.625 = 411.43, shown as
        // 411.
        text.append(context.getString(R.string.debug_layout_screen_width, (int) (metrics.widthPixels / metrics.density)))
                .append('\n');

        text.append(context.getString(R.string.debug_layout_denisty, density, r))
                .append('\n');

        text.append(context.getString(R.string.debug_layout_viewport_size, size.x, size.y))
                .append('\n');
    }

    private static void appendLocationInformation(Context context, SpannableStringBuilder text) {
        Location location = AppStateManager.INSTANCE.getDetectedLocation();

        double latitude;
        double longitude;
        String locationProvider;

        // Without a detected location, the build's default coordinates are shown, labelled
        // "default location" as the provider.
        if (location == null) {
            latitude = BuildConfig.DEFAULT_LATITUDE;
            longitude = BuildConfig.DEFAULT_LONGITUDE;
            locationProvider = "default location";
        } else {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            locationProvider = location.getProvider();
        }
        appendHeader(context, text, "Location Information");
        text.append(context.getString(R.string.debug_location_provider, locationProvider)).append('\n');
        text.append(context.getString(R.string.debug_lat, Double.toString(latitude))).append('\n');
        text.append(context.getString(R.string.debug_lng, Double.toString(longitude))).append('\n');
    }

    private static void appendHeader(Context ctx, SpannableStringBuilder text, String header) {
        // The start offset is taken before the leading newline, so the bold span covers the blank
        // line, the heading and its trailing newline.
        int startingPoint = text.length();

        text.append('\n').append(header).append('\n');
        int endPoint = text.length();

        // With text length 40 and "Push Information" (16 chars), the span is 40 to 58; exclusive
        // ends keep later appended text from turning bold.
        text.setSpan(new StyleSpan(Typeface.BOLD), startingPoint, endPoint, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private static void appendWeatherInformation(Context context, SpannableStringBuilder text) {
        appendHeader(context, text, "Weather Channels");
        final WeatherModule weatherModule = ModuleManager.weatherModule;
        final ChannelManager channelManager = ModuleManager.pushModule.getPushManager().weatherManager;
        final CurrentWeatherState state = weatherModule.getState();

        // Create some final variables describing the current channel we're using
        final Optional<String> userActivatedChannel = state.getUserActivatedChannelId();
        final Optional<WeatherContentChannel> resolvedChannel = state.getResolvedLocationChannel();
        final WeatherContentChannel defaultChannel = state.getDefaultChannel();
        final String currentChannelId;
        final String currentLoadTrigger;
        // The current channel is chosen by precedence: the user-activated id first, then the
        // location-resolved channel, then the default channel, each labelled with its trigger.
        if (userActivatedChannel.isPresent()) {
            currentChannelId = userActivatedChannel.get();
            currentLoadTrigger = "user";
        } else if (resolvedChannel.isPresent()) {
            currentChannelId = resolvedChannel.get().getId();
            currentLoadTrigger = "resolved";
        } else {
            // Reached only when both Optionals are absent, and defaultChannel must then be
            // non-null for getId.
            currentChannelId = defaultChannel.getId();
            currentLoadTrigger = "default";
        }
        text.append(context.getString(R.string.debug_current_channel, currentChannelId, currentLoadTrigger)).append("\n");
        text.append("\n");

        final String defaultChannelId;
        final String defaultLoadReason;
        // The default line ignores any user choice: the resolved channel wins over the settings
        // default.
        if (resolvedChannel.isPresent()) {
            defaultChannelId = resolvedChannel.get().getId(); // Default Channel is resolved
            defaultLoadReason = "from location";
        } else {
            defaultChannelId = defaultChannel.getId();  // Load default channel
            defaultLoadReason = "from settings";
        }
        text.append(context.getString(R.string.debug_default_channel, defaultChannelId, defaultLoadReason)).append("\n");

        appendHeader(context, text, "User Weather Channels");
        // Counts entries from 1 and is passed to the string resource as the entry number.
        int name = 1;
        // The unchecked cast trusts getAllSubscriptions to return UserSubscription items, and each
        // channel must be a WeatherContentChannel or the cast below throws.
        for (ChannelManager.UserSubscription userSubscription : (List<ChannelManager.UserSubscription>) channelManager.getAllSubscriptions()) {
            WeatherContentChannel channel = (WeatherContentChannel) userSubscription.channel;
            // c-yes/c-no reports the channel's own push flag, while u-yes/u-no and
            // Enabled/Disabled both come from the same isSubscribed result, so they always agree.
            String cIsPush = channel.isPushEnabled() ? "c-yes" : "c-no";
            boolean subscribed = channelManager.isSubscribed(channel.getId());
            String userIsPush = subscribed ? "u-yes" : "u-no";
            String enabled = subscribed ? "Enabled" : "Disabled";
            text.append(context.getString(R.string.debug_user_channel, name, channel.getId(), cIsPush, userIsPush, channel.getName(), enabled));
            // The double newline leaves a blank line between channel entries.
            text.append("\n\n");
            name += 1;
        }
    }
}

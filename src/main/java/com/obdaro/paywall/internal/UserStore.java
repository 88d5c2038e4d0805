package com.obdaro.paywall.internal;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.PaywallUser;
import com.google.common.base.Optional;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Clock;

import timber.log.Timber;

/**
 * Keeps the signed-in user as JSON in a file of the given directory. Subclasses say how their
 * user type is written and read.
 */
public abstract class UserStore {
    private static final String USER_FILE = "paywall_user.json";

    private final File userFile;

    public UserStore(File storage) {
        this.userFile = new File(storage, USER_FILE);
    }

    public abstract String converUserToJson(PaywallUser user);

    public abstract PaywallUser converUserFromJson(String jsonStr);

    /**
     * The stored user, if it was authorized less than loginValidDurationDays days ago by the
     * clock. An expired login is removed.
     */
    public synchronized Optional<PaywallUser> getActiveUser(Clock clock, int loginValidDurationDays) {
        if (!userFile.exists()) {
            return Optional.absent();
        }
        PaywallUser user;
        try {
            user = converUserFromJson(Files.asCharSource(userFile, StandardCharsets.UTF_8).read());
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Unable to read stored paywall user");
            removeUser();
            return Optional.absent();
        }
        AuthData authData = user == null ? null : user.getAuthData();
        long validUntil = authData == null ? 0 : authData.getAuthorizedAt() + TimeUnit.DAYS.toMillis(loginValidDurationDays);
        if (authData == null || !authData.isAuthorized() || clock.millis() >= validUntil) {
            removeUser();
            return Optional.absent();
        }
        return Optional.of(user);
    }

    public synchronized void setActiveUser(PaywallUser user) {
        try {
            userFile.getParentFile().mkdirs();
            Files.asCharSink(userFile, StandardCharsets.UTF_8).write(converUserToJson(user));
        } catch (IOException e) {
            Timber.e(e, "Unable to store paywall user");
        }
    }

    public synchronized void removeUser() {
        userFile.delete();
    }
}

/*
 * Signs readers in against MG2 HTTP endpoints and keeps the signed-in user in a file-backed store.
 * A password login first posts the credentials to the authenticate URL to get a User, then posts
 * that user's customer registration id to the authorize URL. Only when that second call reports
 * the user as authorized is the user stamped with the current time and saved as active. The Auth0
 * path skips the first call and builds the User from the subject. On construction a stored user is
 * checked again and removed if the server says they are unauthorized, unless the check request
 * could not be sent; getUserAuthorization sets the shared bypassLogout flag that the constructor
 * reads.
 */
package com.obdaro.paywall.support.mg2;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.Auth0AuthenticationService;
import com.obdaro.paywall.auth.BasicAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.internal.Utils;
import com.obdaro.paywall.readerapp.ReaderAppPaywall;
import com.google.common.base.Optional;
import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.threeten.bp.Clock;

public class Mg2Service extends ReaderAppPaywall
        implements BasicAuthenticationService, Auth0AuthenticationService {

    /**
     * Gson fills these from the response's "Code" and "Message" keys.
     */
    public class AuthError {
        @SerializedName("Code")
        private String code;
        @SerializedName("Message")
        private String message;

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Shape of the authorize endpoint's reply; only Result.IsAuthorized is read in this class.
     */
    public class AuthResponse {

        @SerializedName("Errors")
        private List<AuthError> errors;
        @SerializedName("Result")
        private AuthResult result;

        public List<AuthError> getErrors() {
            return errors;
        }

        public AuthResult getResult() {
            return result;
        }
    }

    public class AuthResult {
        @SerializedName("IsAuthorized")
        private boolean authorized;

        public boolean getAuthorized() {
            return authorized;
        }
    }

    /**
     * Reads and writes stored users as the concrete User type, which gives Gson a class it can
     * build, since PaywallUser is an interface.
     */
    private static class Mg2UserStore extends UserStore {
        public Mg2UserStore(File fl) {
            super(fl);
        }

        @Override
        public String converUserToJson(PaywallUser user) {
            return Utils.gson().toJson(user, User.class);
        }

        @Override
        public PaywallUser converUserFromJson(String jsonStr) {
            return Utils.gson().fromJson(jsonStr, User.class);
        }
    }

    private final ConfigData configData;
    private final UserStore userStore;
    private final OkHttpClient network;
    private final Clock clock;
    private final boolean useAuth0;
    // Cleared when the authorization request cannot be sent, so a stored user is not logged out offline
    private boolean bypassLogout = true;

    /**
     * Media type for both request bodies built in this class.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public Mg2Service(ConfigData data, File userDir, Clock clock, OkHttpClient client, final boolean useAuth0, final ReaderAppConfig readerApp) {
        super(readerApp);
        configData = data;
        userStore = new Mg2UserStore(userDir);
        this.clock = clock;
        network = client;
        this.useAuth0 = useAuth0;
        // The store is given the clock and the configured validity days, so the same window
        // applies here and in getAuthorizedUser.
        Optional<PaywallUser> oUser = userStore.getActiveUser(clock, data.getLoginValidDurationDays());
        // The order matters: getUserAuthorization must run before bypassLogout is read, because it
        // sets the flag. With no stored user, short-circuiting skips the network call entirely.
        if (oUser.isPresent() && !getUserAuthorization(oUser.get().getId()) && bypassLogout) {
            logout();

        }
    }

    @Override
    public AuthenticationService.ProcessType getType() {
        return (useAuth0) ? AuthenticationService.ProcessType.AUTH0 : AuthenticationService.ProcessType.BASIC;
    }

    @Override
    public PaywallAuthorization authorizeSubject(String subject) {
        // The Auth0 path checks no password; the subject becomes both the id and part of the
        // token, e.g. subject "abc" gives token "AUTH0_TOKEN_abc" and id "abc". Authorization is
        // still decided by the authorize endpoint.
        User recs = User.newBuilder()
                .authToken("AUTH0_TOKEN_" + subject)
                .result(true, subject)
                .build();
        return authorize(recs);
    }

    @Override
    public PaywallAuthorization authorize(String userName, String password) {

        try {
            // The token is base64 of "name:password" and is attached only if authentication
            // succeeds.
            String authToken = generateAuthToken(userName, password);
            Optional<User> user = authenticateUser(userName, password);


            // The Optional is absent when the response is not 200 or has no Result object.
            if (user.isPresent()) {
                user.get().setAuthToken(authToken);
                return authorize(user.get());
            }
            return PaywallAuthData.newBuilder()
                    .message("AUTHENTICATION FAILED")
                    .userOptional(Optional.<PaywallUser>absent())
                    .status(PaywallAuthorization.Status.UNAUTHORIZED)
                    .build();
        } catch (Exception e) {
            // Any exception, including IO failures from the call, ends as UNAUTHORIZED with the
            // error text, so this method never throws.
            e.printStackTrace();
            return PaywallAuthData.newBuilder()
                    .message("Error: " + e.getMessage())
                    .userOptional(Optional.<PaywallUser>absent())
                    .status(PaywallAuthorization.Status.UNAUTHORIZED)
                    .build();
        }
    }

    private PaywallAuthorization authorize(User user) {
        PaywallAuthData authData;

        // A separate authorize request decides this; on success the user gets the current clock
        // time as its auth time before being saved as the active user.
        if (getUserAuthorization(user.getId())) {
            user.authData = AuthData.createAuthAt(clock.millis());
            userStore.setActiveUser(user);
            authData = PaywallAuthData.newBuilder()
                    .message("OK")
                    .userOptional(Optional.of((PaywallUser) user))
                    .status(PaywallAuthorization.Status.AUTHORIZED)
                    .build();
        } else {
            authData = PaywallAuthData.newBuilder()
                    .message("USER UNAUTHORIZED")
                    .status(PaywallAuthorization.Status.UNAUTHORIZED)
                    .userOptional(Optional.<PaywallUser>absent())
                    .build();
        }

        return authData;
    }

    private String generateAuthToken(String userName, String password) {
        // getBytes uses the platform default charset, so non-ASCII credentials encode according to
        // the device setting.
        String token = BaseEncoding.base64().encode((userName + ":" + password).getBytes());
        return token;
    }


    private Optional<User> authenticateUser(String userName, String password)
            throws IOException {
        // Credentials go in a JSON body; the headers below carry client identifiers taken from the
        // config data.
        JsonObject propertyObject = new JsonObject();
        propertyObject.addProperty("LoginName", userName);
        propertyObject.addProperty("Password", password);

        RequestBody body = RequestBody.create(JSON, propertyObject.toString());
        Request request = new Request.Builder()
                .url(configData.getAuthenticateUrl())
                .header("Authorization", configData.getAuthToken())
                .header("X-SourceSystem", configData.getSourceSystem())
                .header("X-MediaGroupCode", configData.getMediaGroup())
                .header("X-ClientCode", configData.getClientCode())
                .header("X-PaperCode", configData.getPaperCode())
                .post(body)
                .build();

        // A synchronous call that blocks the calling thread; an IOException passes up to
        // authorize(String, String), which catches it.
        Response callResponse = network.newCall(request).execute();
        int counter = callResponse.code();
        Gson gson = Utils.gson();
        Optional<User> user = Optional.absent();
        // Only status 200 is parsed; any other status leaves the result absent.
        if (counter == 200) {
            User u = gson.fromJson(callResponse.body().charStream(), User.class);
            if (u.getResult() == null) {
                user = Optional.absent();
            } else {
                user = Optional.of(u);
                System.out.println("optional");
            }
        }
        return user;
    }

    /**
     * Returns true only for a 200 reply whose Result says authorized; every other outcome,
     * including thrown errors, gives false.
     */
    private boolean getUserAuthorization(String custRegId) {
        boolean isAuth = false;
        try {
            JsonObject propertyObject = new JsonObject();
            propertyObject.addProperty("CustomerRegistrationId", custRegId);
            propertyObject.addProperty("EntitlementCode", configData.getEntitlementCode());
            propertyObject.addProperty("Device", "Android-User-Agent");


            RequestBody body = RequestBody.create(JSON, propertyObject.toString());
            Request request = new Request.Builder()
                    .url(configData.getAuthorizeUrl())
                    .header("Authorization", configData.getAuthToken())
                    .header("X-SourceSystem", configData.getSourceSystem())
                    .header("X-MediaGroupCode", configData.getMediaGroup())
                    .header("X-ClientCode", configData.getClientCode())
                    .header("X-PaperCode", configData.getPaperCode())
                    .post(body)
                    .build();

            Response callResponse = null;
            try {
                // Reset before each send so a failure from an earlier call does not carry over to
                // this one.
                bypassLogout = true;
                callResponse = network.newCall(request).execute();
            } catch (Exception e) {
                // callResponse stays null here, so reading its code below throws; the outer catch
                // then returns false with bypassLogout false.
                bypassLogout = false;
            }
            int counter = callResponse.code();
            Gson gson = Utils.gson();
            if (counter == 200) {
                final AuthResponse authResponse = gson.fromJson(callResponse.body().charStream(), AuthResponse.class);
                // A reply without a Result throws at this line and ends as false through the outer
                // catch.
                isAuth = authResponse.getResult().getAuthorized();
            } else {
                System.out.println("User not authorized. code: " + (counter + " : " + callResponse.body()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAuth;
    }


    @Override
    public Optional<PaywallUser> getAuthorizedUser() {
        // The same store and validity window used at construction; no network call is made.
        return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    }

    @Override
    public void logout() {
        // Clears only the local store; the server is not contacted.
        userStore.removeUser();
    }

}

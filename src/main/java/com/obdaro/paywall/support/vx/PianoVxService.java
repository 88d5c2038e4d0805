/*
 * Runs a sign-in flow in which a user signs in on a web page, is redirected back with a one-time
 * code, and that code is exchanged for an access token at the configured host. The token is then
 * used to ask a fixed API host whether the user may access the configured resource. A granted
 * result becomes a User that is kept as the active user in a store under the storage directory,
 * and getAuthorizedUser later reads it back using the clock and a validity period in days.
 * processResponseForAuthorization needs the redirect URL reached after the page from
 * getAuthenticateUrl, because that is where the code comes from.
 */
package com.obdaro.paywall.support.vx;

import com.obdaro.paywall.AuthData;
import com.obdaro.paywall.AuthenticationService;
import com.obdaro.paywall.PaywallAuthorization;
import com.obdaro.paywall.PaywallUser;
import com.obdaro.paywall.auth.TokenAuthenticationService;
import com.obdaro.paywall.internal.PaywallAuthData;
import com.obdaro.paywall.internal.UserStore;
import com.obdaro.paywall.readerapp.ReaderAppPaywall;
import com.obdaro.paywall.support.mg2.ReaderAppConfig;
import com.google.common.base.Optional;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.threeten.bp.Clock;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;

public class PianoVxService extends ReaderAppPaywall implements TokenAuthenticationService {

  /**
   * Name of the query parameter that carries the one-time code in the redirect URL;
   * authenticateWithUrl reads it.
   */
  private static final String REDIRECT_PARAMETER_TOKEN_KEY = "code";
  private static final String REDIRECT_HOST_STRING = "www.redirect-host.example";
  /**
   * Sent both in the sign-in URL and in the token-exchange form, and the two redirect_uri values
   * must match, so both use this one constant.
   */
  private static final String REDIRECT_URI_STRING = "https://" + REDIRECT_HOST_STRING;
  private static final String API_HOST = "api.piano.io";

  private final Gson gson = new Gson();
  private final ConfigData configData;
  private final UserStore userStore;
  private final Clock clock;
  private final OkHttpClient network;
  /**
   * Root of the configured host, used only for the token exchange; the access check uses
   * getDefaultUrl instead.
   */
  private final HttpUrl baseUrl;

  public PianoVxService(ConfigData configData,
                        File storageDirectory,
                        Clock clock,
                        OkHttpClient network,
                        ReaderAppConfig appConfig) {
    super(appConfig);
    this.configData = configData;
    this.userStore = new PianoVxUserStore(storageDirectory);
    this.clock = clock;
    this.network = network;
    baseUrl = new HttpUrl.Builder()
        .scheme("https")
        .host(configData.getHost())
        .build();
    // Runs during construction, so a stored user without a token is removed before any caller can
    // see it through getAuthorizedUser.
    Optional<PaywallUser> authorizedUser = userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
    if (authorizedUser.isPresent() &&
        (((User) authorizedUser.get()).getAuthToken() == null
            || "".equals(((User) authorizedUser.get()).getAuthToken()))) {
      // Stored user has no token; log out so they can log in again
      logout();
    }
  }

  private static HttpUrl getDefaultUrl() {
    return new HttpUrl.Builder()
        .scheme("https")
        .host(API_HOST)
        .build();
  }

  @Override
  public String getAuthenticateUrl() {
    // The sign-in page host is fixed in code, unlike baseUrl, which comes from config.
    final HttpUrl authenticateBaseUrl = new HttpUrl.Builder()
        .scheme("https")
        .host("id.piano.io")
        .build();
    final HttpUrl.Builder authenticateUrlBuilder = authenticateBaseUrl.newBuilder()
        .addPathSegment("id")
        .addQueryParameter("response_type", "code")
        .addQueryParameter("disable_sign_up", "true")
        .addQueryParameter("client_id", configData.getClientId())
        .addQueryParameter("redirect_uri", REDIRECT_URI_STRING);
    return authenticateUrlBuilder.build().toString();
  }

  @Override
  public PaywallAuthorization processResponseForAuthorization(String tokenUrl) {
    // Stays null when no token is obtained or access is not granted; the check after the try turns
    // that case into a plain UNAUTHORIZED "FAILURE" result with no user.
    PaywallAuthorization authorizedUserData = null;
    try {
      final Optional<TokenData> tokenDataOptional = authenticateWithUrl(tokenUrl);
      if (tokenDataOptional.isPresent()) {
        final TokenData tokenData = tokenDataOptional.get();
        final Optional<User> userOptional = requestUserWithToken(tokenData);
        if (userOptional.isPresent()) {
          User user = userOptional.get();
          if (user.getAuthData() != null && user.getAuthData().isAuthorized()) {
            // The auth time is reset to now just before storing, so the stored timestamp marks
            // when login finished; in the else branch the user is returned but never stored.
            user.setAuthData(AuthData.createAuthAt(clock.millis()));
            userStore.setActiveUser(user);
            authorizedUserData = PaywallAuthData.newBuilder()
                .message("OK")
                .userOptional(Optional.<PaywallUser>of(user))
                .status(PaywallAuthorization.Status.AUTHORIZED)
                .build();
          } else {
            authorizedUserData = PaywallAuthData.newBuilder()
                .message("FAILURE: NO SUBSCRIPTION")
                .userOptional(Optional.<PaywallUser>of(user))
                .status(PaywallAuthorization.Status.UNAUTHORIZED)
                .build();
          }
        }
      }
    } catch (Exception e) {
      // Any exception thrown during the exchange or the access check becomes an ERROR result with
      // no user, and nothing is stored.
      e.printStackTrace();
      return PaywallAuthData.newBuilder()
          .message("ERROR: " + e.getMessage())
          .userOptional(Optional.<PaywallUser>absent())
          .status(PaywallAuthorization.Status.ERROR)
          .build();
    }
    if (authorizedUserData == null) {
      authorizedUserData = PaywallAuthData.newBuilder()
          .message("FAILURE")
          .userOptional(Optional.<PaywallUser>absent())
          .status(PaywallAuthorization.Status.UNAUTHORIZED)
          .build();
    }
    return authorizedUserData;
  }

  private Optional<TokenData> authenticateWithUrl(String tokenUrl) throws IOException {
    HttpUrl callbackUrl = HttpUrl.parse(tokenUrl);
    // Takes the value of the code parameter; for example, a redirect ending in ?code=abc gives
    // abc.
    String tokenValue = callbackUrl.queryParameter(REDIRECT_PARAMETER_TOKEN_KEY);
    return authenticateWithCode(tokenValue);
  }

  private Optional<TokenData> authenticateWithCode(String tokenValue) throws IOException {
    RequestBody authenticateBody = getBodyForAuthenticatePost(configData, tokenValue);
    HttpUrl postUrl = getHttpUrlForAuthenticate(baseUrl);
    final Request authenticateRequest =
        new Request.Builder().addHeader("Content-Type", "application/x-www-form-urlencoded")
            .url(postUrl)
            .post(authenticateBody)
            .build();
    final Response response = network.newCall(authenticateRequest).execute();
    Optional<TokenData> tokenDataOptional = absent();
    // Any status below 400 is parsed as JSON, but a nonzero code field in the body still gives
    // absent.
    if (response.code() < 400) {
      final TokenData tokenData = gson.fromJson(response.body().charStream(), TokenData.class);
      if (tokenData.code == 0) {
        tokenDataOptional = of(tokenData);
      }
    }
    return tokenDataOptional;
  }

  /**
   * Builds the path /id/api/v1/identity/vxauth/token on the configured host.
   */
  private static HttpUrl getHttpUrlForAuthenticate(HttpUrl base) {
    return base.newBuilder()
        .addPathSegment("id")
        .addPathSegment("api")
        .addPathSegment("v1")
        .addPathSegment("identity")
        .addPathSegment("vxauth")
        .addPathSegment("token")
        .build();
  }

  /**
   * Form body for an OAuth authorization-code grant; the redirect_uri must equal the one used in
   * getAuthenticateUrl.
   */
  private static RequestBody getBodyForAuthenticatePost(ConfigData configData, String tokenVal) {
    return new FormBody.Builder()
        .add("client_id", configData.getClientId())
        .add("client_secret", configData.getClientSecret())
        .add("code", tokenVal)
        .add("grant_type", "authorization_code")
        .add("redirect_uri", REDIRECT_URI_STRING)
        .build();
  }

  /**
   * Access-check URL on the fixed API host; rid carries the resource id and aid carries the client
   * id from config.
   */
  private static HttpUrl getHttpUrlForTokenAuthorization(String resourceId, String clientId) {
    return getDefaultUrl().newBuilder()
        .addPathSegment("api")
        .addPathSegment("v3")
        .addPathSegment("access")
        .addPathSegment("check")
        .addQueryParameter("rid", resourceId)
        .addQueryParameter("aid", clientId)
        .build();
  }

  /**
   * Sends the access token as a Bearer header. A user is built only when the status is below 400
   * and access is granted, and it keeps the token so the constructor's empty-token check passes
   * later.
   */
  private Optional<User> requestUserWithToken(TokenData tokenData) throws IOException {
    HttpUrl getUserUrl = getHttpUrlForTokenAuthorization(configData.getResourceId(), configData.getClientId());
    Request getUserRequest =
        new Request.Builder()
            .url(getUserUrl)
            .addHeader("Content-Type", "application/x-www-form-urlencoded")
            .addHeader("Authorization", "Bearer " + tokenData.accessToken)
            .get()
            .build();
    final Response response = network.newCall(getUserRequest).execute();
    Optional<User> userOptional = absent();
    if (response.code() < 400) {
      AccessValidationData data =
          gson.fromJson(response.body().charStream(), AccessValidationData.class);
      if (data.accessData.granted) {
        User user = User.newBuilder()
            .user(data.accessData.userData)
            .authToken(tokenData.accessToken)
            .build();
        user.setAuthData(AuthData.createAuthAt(clock.millis()));
        userOptional = of(user);
      }
    }
    return userOptional;
  }

  @Override
  public Optional<PaywallUser> getAuthorizedUser() {
    // Delegates to the store with the clock and the configured day count, the same call the
    // constructor makes.
    return userStore.getActiveUser(clock, configData.getLoginValidDurationDays());
  }

  @Override
  public void logout() {
    // Also called by the constructor to drop a stored user whose token is null or empty.
    userStore.removeUser();
  }

  @Override
  public String getRedirectHost() {
    // Host part of the redirect URI, so a caller can recognize the redirect that carries the code.
    return REDIRECT_HOST_STRING;
  }

  @Override
  public AuthenticationService.ProcessType getType() {
    // TOKEN marks this service as using the redirect-and-code flow implemented above.
    return AuthenticationService.ProcessType.TOKEN;
  }
}

package com.obdaro.mlndata.applist;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.mlndata.applist.data.AppDescription;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.network.util.OkUtil;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.util.List;

import okhttp3.HttpUrl;
import rx.Observable;

/**
 * The apps a tester account may open, from the content server at BuildConfig.CONTENT_HOST:
 * {@code POST https://{host}/content/v1/applist} with {@code {"username", "password"}} gives
 * {@code {"apps": [{"id", "name", "icon_url"}]}}. Unknown credentials are refused (an error).
 */
public final class AppList {

    private AppList() {
    }

    public static Observable<AppDescription> getApps(OkNetwork network, String username, String password) {
        final String url = new HttpUrl.Builder()
                .scheme("https")
                .host(BuildConfig.CONTENT_HOST)
                .addPathSegments("content/v1/applist")
                .build()
                .toString();
        final JsonObject login = new JsonObject();
        login.addProperty("username", username);
        login.addProperty("password", password);
        return network.postJson(url, login.toString())
                .compose(OkUtil.responseAsType(AppListResponse.class))
                .concatMapIterable(list -> list.apps == null ? ImmutableList.<AppDescription>of() : list.apps);
    }

    static final class AppListResponse {
        @Expose List<AppDescription> apps;
    }
}

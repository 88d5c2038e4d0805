/*
 * Holds a live tile as Gson fills it from the JSON response, with the snake_case keys mapped
 * through SerializedName. Its getters wrap the optional fields in Optional and parse the start and
 * end times through ContentAlert.parseTime. An unreadable time therefore reads as absent, which
 * AppAlerts treats as no bound.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Optional;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.threeten.bp.ZonedDateTime;

/**
 * A timed tile at the top of the home screen, e.g. a live broadcast; its times are ISO zoned
 * date-times.
 */
public class LiveTileAlert {
    @Expose private String title;
    @Expose @SerializedName("icon_uri") private String iconUri;
    @Expose @SerializedName("target_uri") private String targetUri;
    @Expose @SerializedName("background_image_uri") private String backgroundImageUri;
    @Expose @SerializedName("start_display") private String startDisplay;
    @Expose @SerializedName("end_display") private String endDisplay;

    public String getTitle() {
        return title;
    }

    public Optional<String> getIconUri() {
        return Optional.fromNullable(iconUri);
    }

    /**
     * What a tap opens, or null.
     */
    public MlnUri getTargetUri() {
        // Unlike the other getters, a target_uri that MlnUris cannot parse gives null rather than
        // an absent Optional.
        return MlnUris.tryParseUri(targetUri).orNull();
    }

    public Optional<String> getBackgroundImageUri() {
        return Optional.fromNullable(backgroundImageUri);
    }

    public Optional<ZonedDateTime> getStartDisplay() {
        return ContentAlert.parseTime(startDisplay);
    }

    public Optional<ZonedDateTime> getEndDisplay() {
        return ContentAlert.parseTime(endDisplay);
    }
}

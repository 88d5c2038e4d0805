/*
 * Wraps an alert article, reading its title, type, style, click action, end of display and
 * thumbnail straight through to it. parseTime turns the ISO zoned date-time strings of both
 * content alerts and live tiles into optional times, so a missing or unreadable time reads as
 * absent rather than failing.
 */
package com.obdaro.mlndata.alerts;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.google.common.base.Optional;

import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeParseException;

/**
 * An alert article of the app's content: breaking news or a weather alert.
 */
public class ContentAlert {

    private final Article article;

    /**
     * Package-private, so instances come from code in this package, such as ContentAlertService
     * wrapping each fetched article.
     */
    ContentAlert(Article article) {
        this.article = article;
    }

    public String getTitle() {
        return article.getTitle();
    }

    public Article.Type getType() {
        return article.getType();
    }

    public Article.Style getStyle() {
        return article.getStyle();
    }

    public ClickAction getClickAction() {
        return article.getClickAction();
    }

    /**
     * Absent when the article gives no end, or one that cannot be read.
     */
    public Optional<ZonedDateTime> getEndAlertDisplay() {
        return parseTime(article.getEndDisplay());
    }

    public Optional<String> getBackgroundImageUri() {
        return Optional.fromNullable(article.getThumbnailImage());
    }

    static Optional<ZonedDateTime> parseTime(String isoTime) {
        if (isoTime == null) {
            return Optional.absent();
        }
        try {
            return Optional.of(ZonedDateTime.parse(isoTime));
        } catch (DateTimeParseException e) {
            return Optional.absent();
        }
    }
}

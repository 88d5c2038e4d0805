package com.obdaro.mlndata.content.util;

import com.obdaro.mlndata.content.Article;
import com.obdaro.mlndata.content.impl.Shareable;
import com.google.common.base.Strings;

import org.threeten.bp.ZonedDateTime;

import rx.functions.Func1;

/**
 * Rules on articles shared by the screens.
 */
public final class Articles {

    private Articles() {
    }

    /**
     * Only an article with a link can be shared.
     */
    public static boolean hasShareData(Article article) {
        return !Strings.isNullOrEmpty(article.getLink());
    }

    /**
     * The article's title and link, or null when it has no link.
     */
    public static Shareable.Share getShareData(Article article) {
        return hasShareData(article) ? new Shareable.Share(article.getTitle(), article.getLink()) : null;
    }

    /**
     * Newest first: the later pubEpoch sorts earlier, a missing pubEpoch counts as 0, and equal
     * times fall back to the guid so the order is stable.
     */
    public static int compare(Article first, Article second) {
        final int byTime = Long.compare(epoch(second), epoch(first));
        return byTime != 0 ? byTime : Strings.nullToEmpty(first.getGuid()).compareTo(Strings.nullToEmpty(second.getGuid()));
    }

    /**
     * Keeps the articles still on display at now: no endDisplay, or one not before now.
     */
    public static Func1<Article, Boolean> filterDisplayEndingBefore(final ZonedDateTime now) {
        return article -> article.getEndDisplay() == null
                || !ZonedDateTime.parse(article.getEndDisplay()).isBefore(now);
    }

    private static long epoch(Article article) {
        return article.getPubEpoch() == null ? 0L : article.getPubEpoch();
    }
}

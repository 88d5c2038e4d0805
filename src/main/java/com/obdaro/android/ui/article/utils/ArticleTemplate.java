/*
 * Downloads the HTML templates used to render articles and keeps each one with the base URL it was
 * fetched from. createInstance always fetches the standard template. It also fetches the stream
 * template when some category has an ARTICLE_STREAM subcategory, and combines the two downloads
 * into one instance. The getters then choose the standard or stream pair by subcategory type, and
 * the stream pair must have been downloaded before a stream subcategory asks for it.
 */
package com.obdaro.android.ui.article.utils;

import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.util.Categories;
import com.obdaro.mlndata.content.util.RxDataUtils;
import com.obdaro.mlndata.content.util.Subcategories;
import com.obdaro.mlndata.network.OkNetwork;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;

import java.net.MalformedURLException;
import java.net.URL;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import timber.log.Timber;

public class ArticleTemplate {

    /**
     * Both stream fields stay null when createInstance found no ARTICLE_STREAM subcategory.
     */
    private final String articleStreamTemplateContent;
    private final String articleStreamTemplateBaseUrl;

    private final String articleTemplateContent;
    private final String articleTemplateBaseUrl;

    /**
     * The setting ARTICLE_HYBRID_TEMPLATE_URL must be present, because Optional.get throws
     * IllegalStateException when it is absent. The returned Observable yields an ArticleTemplate
     * once the needed downloads have produced their strings.
     */
    public static Observable<ArticleTemplate> createInstance(final OkNetwork okNetwork,
                                                             final SettingRetriever settingRetriever,
                                                             final ContentRetriever syncFacade) throws MalformedURLException {
        final String templatePath = settingRetriever.getSettingForKey("ARTICLE_HYBRID_TEMPLATE_URL").get();

        final String htmlTemplateBaseUrl = findBaseUrlForTemplate(templatePath);

        final Observable<String> standardArticleTemplate
                = okNetwork.getUrl(templatePath).compose(OkNetwork.AS_STRING);

        final Iterable<Category> categories = syncFacade.getCategories();

        // Flattens every category's subcategories and keeps only the first one of type
        // ARTICLE_STREAM, so one match is enough to turn on the stream download.
        final Optional<Subcategory> maybeStream = FluentIterable.from(categories)
                .transformAndConcat(Categories.TO_SUBCATS)
                .firstMatch(RxDataUtils.filterAsPredicate(Subcategories.getTypeFilter(SubcategoryType.ARTICLE_STREAM)));

        Observable<ArticleTemplate> templateObservable;
        if (!maybeStream.isPresent()) {
            Timber.d("Skipping download of Stream Article Template because no subcategory of type %s was found", SubcategoryType.ARTICLE_STREAM);
            templateObservable = standardArticleTemplate.map(new Func1<String, ArticleTemplate>() {
                @Override
                public ArticleTemplate call(String s) {
                    return new ArticleTemplate(htmlTemplateBaseUrl, s, null, null);
                }
            });
        } else {
            final Subcategory subcategory = maybeStream.get();
            final Category parent = subcategory.getParent();
            Timber.d("Downloading stream template because (%s) %s/(%s) %s is of type %s",
                    parent.getId(),
                    parent.getName(),
                    subcategory.getId(),
                    subcategory.getName(),
                    SubcategoryType.ARTICLE_STREAM);

            final Optional<String> maybeStreamTemplateUrl = settingRetriever.getSettingForKey("ARTICLE_STREAM_HTML_TEMPLATE_URL");

            // The stream template URL is taken from ARTICLE_STREAM_HTML_TEMPLATE_URL, and its base
            // URL is derived the same way as the standard one.
            final String streamPath = maybeStreamTemplateUrl.orNull();
            final String streamTemplateBaseUrl = findBaseUrlForTemplate(streamPath);
            final Observable<String> streamArticleTemplate
                    = okNetwork.getUrl(streamPath).compose(OkNetwork.AS_STRING);

            // zip waits until both downloads have emitted, pairs the standard and stream strings,
            // and fails if either download fails.
            templateObservable = Observable.zip(standardArticleTemplate,
                    streamArticleTemplate, new Func2<String, String, ArticleTemplate>() {
                        @Override
                        public ArticleTemplate call(String standardArticle,
                                                    String streamArticle) {
                            return new ArticleTemplate(htmlTemplateBaseUrl, standardArticle, streamTemplateBaseUrl, streamArticle);
                        }
                    });
        }
        return templateObservable;
    }

    /**
     * Parameters come in pairs, base URL before content: first the standard template, then the
     * stream template.
     */
    private ArticleTemplate(String articleTemplateBaseUrl,
                            String templateContent,
                            String articleStreamTemplateBaseUrl,
                            String articleStreamTemplateContent) {
        // When the Html_Style setting is present, every literal "<head>" in the standard template
        // is replaced by its value, so the tag stays only if that value contains it. The stream
        // template is never styled.
        final Optional<String> optionalStyle = AppStateManager.INSTANCE.getAppData().component1().getSettingForKey("Html_Style");
        if (optionalStyle != null && optionalStyle.isPresent()) {
            templateContent = templateContent.replace("<head>", optionalStyle.get());
        }
        this.articleStreamTemplateContent = articleStreamTemplateContent;
        this.articleStreamTemplateBaseUrl = articleStreamTemplateBaseUrl;
        this.articleTemplateContent = templateContent;
        this.articleTemplateBaseUrl = articleTemplateBaseUrl;
    }

    /**
     * Non-stream subcategories get the standard base URL. A stream subcategory on an instance
     * built without the stream template makes checkNotNull throw NullPointerException.
     */
    public String getTemplateBaseUrlForSubcategory(Subcategory subcategory) {
        String base = articleTemplateBaseUrl;
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            base = Preconditions.checkNotNull(articleStreamTemplateBaseUrl,
                    "Skipped stream template download but was asked for a stream template base url");
        }
        return base;
    }

    /**
     * Follows the same choice and the same failure rule as getTemplateBaseUrlForSubcategory, but
     * returns template content.
     */
    public String getTemplateForSubcategory(Subcategory subcategory) {
        String template = articleTemplateContent;
        if (subcategory.getSubcategoryType().equals(SubcategoryType.ARTICLE_STREAM)) {
            template = Preconditions.checkNotNull(articleStreamTemplateContent,
                    "Skipped stream template download but was asked for a stream template");
        }
        return template;
    }

    private static String findBaseUrlForTemplate(String path) throws MalformedURLException {
        final URL url = new URL(path);
        // getPort returns -1 when the URL names no port, and then no ":port" part is added.
        final String base = url.getFile().substring(0, url.getFile().lastIndexOf('/'));
        return url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "") + base + "/";
    }
}

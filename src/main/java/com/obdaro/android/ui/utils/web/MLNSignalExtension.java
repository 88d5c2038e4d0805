package com.obdaro.android.ui.utils.web;

import android.net.Uri;
import android.webkit.WebView;

import com.obdaro.android.mln.web.signals.AppEventSignal;
import com.obdaro.android.mln.web.signals.NavigationSignal;
import com.obdaro.android.mln.web.signals.OpenAudio;
import com.obdaro.android.mln.web.signals.OpenSignal;
import com.obdaro.android.mln.web.signals.SignalReceiver;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.content.uri.MlnUris;
import com.google.common.base.Optional;

import timber.log.Timber;

/**
 * Turns the signal URLs a page loads into calls on its SignalReceiver. A page signals by loading
 * {@code mlnsignal://<name>[?<parameters>]}:
 * <ul>
 * <li>{@code ready}: the page is set up;</li>
 * <li>{@code height?value=<css px>}: the content height changed;</li>
 * <li>{@code navigate?uri=<mln uri>}: show app content, e.g. {@code nav://news/top/top-1101};</li>
 * <li>{@code open?url=<web address>} or {@code open?audio=<index>}: open a web address, or play
 * the shown article's audio item at index;</li>
 * <li>{@code event?category=&action=&label=}: record an analytics event.</li>
 * </ul>
 * Signal URLs are never loaded; a signal that cannot be read is dropped.
 */
public class MLNSignalExtension implements WebViewExtension {
    public static final String SCHEME = "mlnsignal";

    private final SignalReceiver receiver;

    public MLNSignalExtension(SignalReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public ProcessingStatus processUrlLoad(WebView view, String urlString) {
        final Uri url = Uri.parse(urlString);
        if (!SCHEME.equalsIgnoreCase(url.getScheme())) {
            return ProcessingStatus.CONTINUE;
        }
        final String name = url.getHost() == null ? "" : url.getHost();
        try {
            switch (name) {
                case "ready":
                    receiver.onReadySignal();
                    break;
                case "height":
                    receiver.onHeightChangeSignal(Float.parseFloat(String.valueOf(url.getQueryParameter("value"))));
                    break;
                case "navigate": {
                    final Optional<MlnUri> target = MlnUris.tryParseUri(url.getQueryParameter("uri"));
                    if (target.isPresent()) {
                        receiver.onNavigationSignal(new NavigationSignal(target.get()));
                    } else {
                        Timber.w("Dropping navigation signal without a readable uri: %s", urlString);
                    }
                    break;
                }
                case "open": {
                    final String audio = url.getQueryParameter("audio");
                    receiver.onOpenSignal(audio != null
                            ? new OpenAudio(Integer.parseInt(audio))
                            : new OpenSignal(url.getQueryParameter("url")));
                    break;
                }
                case "event":
                    receiver.onAppEventSignal(new AppEventSignal(
                            url.getQueryParameter("category"),
                            url.getQueryParameter("action"),
                            url.getQueryParameter("label")));
                    break;
                default:
                    Timber.w("Dropping unknown signal %s", urlString);
            }
        } catch (NumberFormatException e) {
            Timber.w(e, "Dropping malformed signal %s", urlString);
        }
        return ProcessingStatus.HANDLED;
    }
}

/*
 * Holds the outcome of one loading step: a name, a start time on the ElapsedTime clock, and an
 * optional action to run on AppLoadingActivity. applyResult runs that action if one is present,
 * and getCompletionMessage reports the time the step took.
 */
package com.obdaro.android.domain.loading;

import com.obdaro.android.ui.splash.view.AppLoadingActivity;
import com.google.common.base.Optional;

import java.util.Locale;

public class LoadingResult {
    public interface Applier {
        void applyLoadingResult(AppLoadingActivity activity);
    }

    protected final Optional<Applier> oApplier;
    protected final String name;
    protected final long startMS;

    public LoadingResult(String name, long startMS) {
        this(name, startMS, null);
    }

    public LoadingResult(String name, long startMS, Applier applier) {
        this.name = name;
        this.startMS = startMS;
        this.oApplier = Optional.fromNullable(applier);
    }

    public void applyResult(AppLoadingActivity activity) {
        if (oApplier.isPresent()) {
            oApplier.get().applyLoadingResult(activity);
        }
    }


    public String getCompletionMessage(long endMS) {
        // For example, startMS 1200 and endMS 3450 give 2.250. Locale.US keeps the decimal
        // separator a dot.
        float seconds = (endMS - startMS) / 1000.0f;
        return String.format(Locale.US, "%s took %.3f seconds", name, seconds);
    }
}

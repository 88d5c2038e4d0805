/*
 * Builds the clickable support text for the paywall login screen: a blurb, a tap-to prompt and one
 * or two highlighted links, chosen by the assist mode in LoginResources. Each link carries an
 * Action0. On tap, that action builds an email or dial Intent from the PaywallResources contact
 * fields and hands it to the PaywallAssistListener, which decides how to start it. The contact
 * fields are checked only at tap time, not while the text is built.
 */
package com.obdaro.android.ui.paywall.view.utils;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.obdaro.android.data.paywall.model.LoginResources;
import com.obdaro.android.data.paywall.model.PaywallResources;
import com.obdaro.android.ui.application.AppStateManager;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.newssynergy.farm.R;

import rx.functions.Action0;

public class AssistTextUtil {

    /**
     * Returns absent for mode 0. For modes 1, 2 and 3 it returns the blurb, a newline, the prompt
     * and the links. Any other mode returns the prompt with no link.
     */
    public static Optional<Spannable> getAssistTextSpan(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {

        final LoginResources loginResources = paywallResources.getLoginResources();

        final String assistBlurb = loginResources.getAssist();
        // assist mode: 0 = none, 1 = email, 2 = phone, 3 = email and phone
        final int supportMode = loginResources.getAssistMode();

        if (supportMode == 0) {
            return Optional.absent();
        }

        final SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(assistBlurb)
                .append('\n')
                .append(resources.getString(R.string.paywall_support_tap_to))
                .append(' ');

        final String contactViaEmail = resources.getString(R.string.paywall_support_email_link);
        // Both actions are built whatever the mode, but only those whose links are appended can
        // ever run.
        final Action0 sendAction = getSendSupportEmailAction(resources, paywallResources, listener);

        final String contactViaPhone = resources.getString(R.string.paywall_support_call_link);
        final Action0 callAction = getDialSupportAction(paywallResources, listener);

        // Mode 3 gives the email label, " or ", then the phone label; mode 2 gives only the phone
        // link, and mode 1 only the email link.
        if (supportMode == 3) {
            spanBuilder.append(buildHighlightActionSpan(contactViaEmail, resources, sendAction))
                    .append(" or ")
                    .append(buildHighlightActionSpan(contactViaPhone, resources, callAction));
        } else if (supportMode == 2) {
            spanBuilder.append(buildHighlightActionSpan(contactViaPhone, resources, callAction));
        } else if (supportMode == 1) {

            spanBuilder.append(buildHighlightActionSpan(contactViaEmail, resources, sendAction));
        }

        return Optional.of((Spannable) spanBuilder);
    }

    private static SpannableString buildHighlightActionSpan(final String label, final Resources resources, final Action0 action) {

        final SpannableString span = new SpannableString(label);

        // The underline, color and click spans all cover the whole label and are exclusive at both
        // ends, so text appended next to the label takes on none of them.
        span.setSpan(new UnderlineSpan(), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The color is read once, when the span is built, so a later theme change does not recolor
        // existing text.
        int linkColor = AppStateManager.appThemeTinter.getColor();
        span.setSpan(new ForegroundColorSpan(linkColor), 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A ClickableSpan reacts to taps only when the TextView showing it has a link movement
        // method set.
        span.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                action.call();
            }
        }, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return span;
    }

    private static Action0 getSendSupportEmailAction(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {
        return new Action0() {
            @Override
            public void call() {
                sendSupportEmail(resources, paywallResources, listener);
            }
        };
    }

    private static void sendSupportEmail(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {
        // A missing support email throws NullPointerException at tap time.
        final String supportEmail = Preconditions
                .checkNotNull(paywallResources.getSupportEmail(), "Unable to send support email without a specific address");
        final String strippedAppLabel = "AgWeb";
        // A configured subject takes precedence; otherwise the subject resource is formatted with
        // "AgWeb".
        final String subject = MoreObjects
                .firstNonNull(paywallResources.getEmailSubject(), resources.getString(R.string.paywall_support_subject, strippedAppLabel));

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the handling apps to those that accept email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The listener receives the address and subject along with the ready intent, and is
        // responsible for launching it.
        listener.sendEmail(supportEmail, subject, emailIntent);
    }

    private static Action0 getDialSupportAction(final PaywallResources paywallResources, final PaywallAssistListener listener) {

        return new Action0() {
            @Override
            public void call() {
                callSupport(paywallResources, listener);
            }
        };
    }

    private static void callSupport(final PaywallResources paywallResources, final PaywallAssistListener listener) {

        // A missing support phone throws NullPointerException at tap time.
        final String supportPhone = Preconditions
                .checkNotNull(paywallResources.getSupportPhone(), "Unable to send support email without a specific address");

        // For example, a supportPhone of 555-0100 gives tel:555-0100; ACTION_DIAL opens the dialer
        // with that number filled in, without placing the call.
        final String phoneUri = "tel:" + supportPhone;

        final Intent dailWizIntent = new Intent(Intent.ACTION_DIAL);
        dailWizIntent.setData(Uri.parse(phoneUri));

        listener.callPhoneNumber(supportPhone, dailWizIntent);
    }

    /**
     * Implemented by the screen that shows the text; it receives ready intents and decides how to
     * start them.
     */
    public interface PaywallAssistListener {
        void sendEmail(String supportEmail, String subject, Intent emailIntent);

        void callPhoneNumber(String supportPhone, Intent dialWizIntent);
    }
}

/*
 * Binds the presenter's View contract to a NativeAdView inside an inflated list item. The two
 * factories inflate different layouts but look up the same ids, so the constructor works for
 * either. It finds the media, call-to-action, headline and body views and registers each one with
 * the NativeAdView. Text setters hide a view when its text is null or empty, and the media ratio
 * goes to an AspectFrameLayout.
 */
package com.obdaro.android.ui.ads.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.ui.ads.viewmodel.GamBoxAdPresenter;
import com.obdaro.android.ui.components.AspectFrameLayout;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.newssynergy.farm.R;

public class GamBoxAdViewHolder extends PresentableViewHolder<GamBoxAdPresenter.View, GamBoxAdPresenter> implements GamBoxAdPresenter.View {

    public static final ViewHolderFactory<GamBoxAdViewHolder> TILE_FACTORY = new ViewHolderFactory<GamBoxAdViewHolder>() {
        @Override
        public GamBoxAdViewHolder createViewHolder(ViewGroup parent) {
            // Inflated with attachToRoot false, so the parent's layout parameters apply but
            // attaching the view is left to the caller.
            final ViewGroup adLayout = (ViewGroup) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.frontpage_box_ad_dfp_tile_layout, parent, false);
            final NativeAdView nativeAdView = adLayout.findViewById(R.id.unifiedNativeAdView);
            return new GamBoxAdViewHolder(adLayout, nativeAdView);
        }

        @Override
        public Class<GamBoxAdViewHolder> getViewHolderType() {
            return GamBoxAdViewHolder.class;
        }
    };

    public static final ViewHolderFactory<GamBoxAdViewHolder> FULL_SPAN_FACTORY = new ViewHolderFactory<GamBoxAdViewHolder>() {
        @Override
        public GamBoxAdViewHolder createViewHolder(ViewGroup parent) {
            ViewGroup adLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.frontpage_box_ad_dfp_span_layout, parent, false);
            final NativeAdView nativeAdView = adLayout.findViewById(R.id.unifiedNativeAdView);
            return new GamBoxAdViewHolder(adLayout, nativeAdView);
        }

        @Override
        public Class<GamBoxAdViewHolder> getViewHolderType() {
            return GamBoxAdViewHolder.class;
        }
    };

   /**
    * Holds the NativeAdView found inside the layout, not the root passed to super; every child
    * lookup below goes through it, so these ids must sit under unifiedNativeAdView.
    */
   private final NativeAdView itemView;
    private final AspectFrameLayout aspectFrameLayout;
    private final Button ctaButtonView;
    private final TextView headlineView;
    private final TextView bodyView;

    public GamBoxAdViewHolder(View view, NativeAdView nativeAdView) {
        super(view);
        this.itemView = nativeAdView;
        this.aspectFrameLayout = itemView.findViewById(R.id.aspect_frame);
        // Registering each asset view lets the NativeAdView tie it to the ad once setNativeAd is
        // called.
        itemView.setMediaView((MediaView) itemView.findViewById(R.id.ad_media_view));
        ctaButtonView = itemView.findViewById(R.id.ctaButton);
        itemView.setCallToActionView(ctaButtonView);
        headlineView = itemView.findViewById(R.id.headline);
        itemView.setHeadlineView(headlineView);
        bodyView = itemView.findViewById(R.id.body);
        itemView.setBodyView(bodyView);
    }

    @Override
    public void setCallToAction(CharSequence callToAction) {
        // Uses GONE rather than INVISIBLE, so a missing call to action takes no space in the
        // layout.
        if (callToAction == null || callToAction.length() == 0) {
            ctaButtonView.setVisibility(View.GONE);
        } else {
            ctaButtonView.setVisibility(View.VISIBLE);
            ctaButtonView.setText(callToAction);
        }
    }

    @Override
    public void setHeadline(CharSequence headline) {
        if (headline == null || headline.length() == 0) {
            headlineView.setVisibility(View.GONE);
        } else {
            headlineView.setVisibility(View.VISIBLE);
            headlineView.setText(headline);
        }
    }

    @Override
    public void setBody(CharSequence body) {
        if (body == null || body.length() == 0) {
            bodyView.setVisibility(View.GONE);
        } else {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(body);
        }
    }

    @Override
    public void setAdvertiser(CharSequence advertiser) {
        // NOOP
    }

    @Override
    public void setMediaAspectRatio(float aspectWOverH) {
        // Inverts width over height into height over width: a ratio of 1.2 becomes about 0.833,
        // and the presenter's 0.75 floor caps this value at about 1.333.
        aspectFrameLayout.setRatio(1.0f / aspectWOverH);
    }

    @Override
    public void setNativeAd(NativeAd nativeAd) {
        // Passes the ad to the NativeAdView set up in the constructor; the presenter calls this
        // last, after all text and the ratio are set.
        itemView.setNativeAd(nativeAd);
    }
}

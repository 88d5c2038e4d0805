/*
 * Adapts a native ad from a stream item to a passive view. attachView reads the NativeAd held by
 * the GamAdStreamData and pushes its headline, body, call to action and advertiser text to the
 * view. It then works out a media width-over-height ratio and hands over the ad itself. The
 * Factory matches the item's wide flag against its own mode to decide whether it builds presenters
 * for that item.
 */
package com.obdaro.android.ui.ads.viewmodel;

import android.graphics.drawable.Drawable;

import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamData;
import com.google.android.gms.ads.nativead.NativeAd;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;

public class GamBoxAdPresenter implements ListPresenter<GamBoxAdPresenter.View> {


    private final GamAdStreamData adStreamData;
    /**
     * Starts as an empty weak reference, so calling detach before attach does no harm, and the
     * weak reference does not keep a recycled view alive.
     */
    private WeakReference<View> viewRef = new WeakReference<>(null);


    public static GamBoxAdPresenter fromData(GamAdStreamData gamBoxAdData) {
        return new GamBoxAdPresenter(gamBoxAdData);
    }

    public GamBoxAdPresenter(GamAdStreamData dmBoxAdData) {
        this.adStreamData = dmBoxAdData;
    }

    @Override
    public void attachView(View view) {
        final NativeAd nativeAd = adStreamData.getNativeAd();
        view.setHeadline(nativeAd.getHeadline());
        view.setBody(nativeAd.getBody());
        view.setCallToAction(nativeAd.getCallToAction());
        view.setAdvertiser(nativeAd.getAdvertiser());

        // Stays at zero when there is neither video content nor an image, so the clamp below turns
        // it into the 3:4 floor.
        float aspectInWidthOverHeight = 0.0f;
        if (nativeAd.getMediaContent() != null && nativeAd.getMediaContent().hasVideoContent()) {
            aspectInWidthOverHeight = nativeAd.getMediaContent().getAspectRatio();
        } else if (!nativeAd.getImages().isEmpty()){
            final Drawable adDrawable = nativeAd.getImages().get(0).getDrawable();
            // The first image alone sets the ratio, from the drawable's intrinsic size, with the
            // width cast to float so the division is not done in integers.
            aspectInWidthOverHeight = (float) adDrawable.getIntrinsicWidth() / adDrawable.getIntrinsicHeight();
        }

        // Clamps the ratio at 0.75 so tall media cannot stretch the cell; a 300x250 image gives
        // 1.2 and passes, while a 300x600 image gives 0.5 and becomes 0.75.
        view.setMediaAspectRatio(Math.max(aspectInWidthOverHeight, 3.0f / 4.0f));
        view.setNativeAd(nativeAd);
        viewRef = new WeakReference<>(view);
    }

    @Override
    public void detach() {
        viewRef = new WeakReference<>(null);
    }

    @Override
    public Class<View> getViewType() {
        return View.class;
    }

    public interface View {
        void setHeadline(CharSequence headline);

        void setBody(CharSequence body);

        void setCallToAction(CharSequence cta);

        void setAdvertiser(CharSequence advertiser);

        void setMediaAspectRatio(float aspectWOverH);

        void setNativeAd(NativeAd nativeAd);
    }

    public static class Factory implements StreamAdapter.PresenterFactory<GamAdStreamData, View, GamBoxAdPresenter> {
        private final boolean wideMode;

        public Factory(boolean wideMode) {
            this.wideMode = wideMode;
        }

        @Override
        public boolean canCreate(GamAdStreamData gamAdStreamData) {
            // True only when the item's wide flag equals this factory's mode, so a factory built
            // with false takes only items that are not wide.
            return gamAdStreamData.isWide() == wideMode;
        }

        @Override
        public GamBoxAdPresenter createPresenter(GamAdStreamData gamAdStreamData) {
            return GamBoxAdPresenter.fromData(gamAdStreamData);
        }
    }
}

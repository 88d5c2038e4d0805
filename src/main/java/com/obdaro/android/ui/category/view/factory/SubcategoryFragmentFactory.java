/*
 * Maps a subcategory's type to the fragment that displays it. Each fragment is built from a
 * navigation URI made of the parent category id and the subcategory id, plus type-specific extras
 * such as the first configured path, an audio entry or a settings value. Unhandled types, radar on
 * a device without Google Play Services, and any branch that yields null all end in
 * UnsupportFragment, a plain text view showing the subcategory id.
 */
package com.obdaro.android.ui.category.view.factory;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.audio.views.StreamingAudioFragment;
import com.obdaro.android.tools.data.PlayServicesUtils;
import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.android.ui.category.view.fragment.LiveVideoFragment;
import com.obdaro.android.ui.category.view.fragment.MixedStreamFragment;
import com.obdaro.android.ui.category.view.fragment.UGCFragment;
import com.obdaro.android.ui.category.view.fragment.WebViewFragment;
import com.obdaro.android.ui.gallery.views.GalleryStreamFragment;
import com.obdaro.android.ui.notifications.view.NotificationListFragment;
import com.obdaro.android.ui.traffic.view.TrafficFragment;
import com.obdaro.android.ui.video.fragment.VideoListFragment;
import com.obdaro.android.ui.weather.view.fragments.WeatherForecastFragment;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.uri.MlnNavUri;
import com.google.common.base.Optional;
import com.newssynergy.farm.R;

import java.util.Iterator;

public class SubcategoryFragmentFactory {
    /**
     * Argument key under which UnsupportFragment stores the id it displays.
     */
    private static final String INDEX_KEY = "index";

    /**
     * A null subcategory skips the switch and reaches the fallback, which is then given a null
     * id.
     */
    public static Fragment createSubcategoryView(final Context context, final String parentCategoryId, @Nullable final Subcategory subcategory) {
        // Stays null unless a branch below assigns it; the null check after the switch turns every
        // unassigned case into the fallback fragment.
        Fragment fragment = null;
        if (subcategory != null) {
            switch (subcategory.getSubcategoryType()) {
                case WEATHER:
                    fragment = WeatherForecastFragment.newInstance(Optional.absent());
                    break;
                case RADAR:
                    // Without Google Play Services no radar fragment is built, so this type ends
                    // up as UnsupportFragment; otherwise the radar provider is asked for a
                    // fragment with a null argument.
                    if (PlayServicesUtils.isGooglePlayServicesAvailable(context)) {
                        fragment = ModuleManager.weatherModule.getRadarProvider().newRadarFragment(null);
                    }
                    break;
                case PUSH:
                    fragment = NotificationListFragment.newInstance(
                        new MlnNavUri(parentCategoryId, subcategory.getId()));
                    break;
                case WEB_VIEW:
                    // The web view gets the subcategory's first path, or an empty string when it
                    // has none.
                    final String page = getPathForSubcategory(subcategory);
                    fragment = WebViewFragment.newInstance(
                            new MlnNavUri(parentCategoryId, subcategory.getId()), page);
                    break;
                case TRAFFIC:
                    fragment = TrafficFragment.newInstance(
                            new MlnNavUri(parentCategoryId, subcategory.getId()));
                    break;
                // These three types share MixedStreamFragment and differ only in the subcategory
                // id carried by the URI.
                case ARTICLE_STREAM:
                case ARTICLE:
                case MULTI_SLIDESHOW:
                    fragment = MixedStreamFragment.newInstance(
                            new MlnNavUri(parentCategoryId, subcategory.getId()));
                    break;
                // The gallery stream is created with its flag set to true, while the video list
                // below passes false for its own flag.
                case SLIDESHOW: {
                    fragment = GalleryStreamFragment.newInstance(
                        new MlnNavUri(parentCategoryId, subcategory.getId()), true);
                    break;
                }
                case VIDEO:
                    fragment = VideoListFragment.newInstance(
                        new MlnNavUri(parentCategoryId, subcategory.getId()), false);
                    break;
                case AUDIO_STREAM:
                    // The audio entry uses the first path as stream source and adds the
                    // subcategory image and name and the localized streaming label. Its navigation
                    // URI is built from the subcategory's own parent id rather than the
                    // parentCategoryId argument.
                    final String path = getPathForSubcategory(subcategory);
                    final PlayableAudioEntry e =
                        new PlayableAudioEntry(
                            path,
                            subcategory.getImageUrl(),
                            context.getString(R.string.streaming),
                            subcategory.getName(),
                            subcategory,
                            new MlnNavUri(subcategory.getParent().getId(), subcategory.getId()));
                    fragment = StreamingAudioFragment.newInstance(
                            e
                    );
                    break;
                case LIVE_VIDEO_STREAM: {
                    // The first path is the stream location; image, push info and name come
                    // straight from the subcategory.
                    final String streamPath = getPathForSubcategory(subcategory);
                    fragment = LiveVideoFragment.newInstance(
                        new MlnNavUri(parentCategoryId, subcategory.getId()),
                        streamPath,
                        subcategory.getDefaultImage(),
                        subcategory.getPushInfo(),
                        subcategory.getName()
                    );
                    break;
                }
                case UGC: {
                    // The email list is read from the UGC_EMAILS app setting; when that setting is
                    // absent the fragment receives an empty string.
                    final Optional<String> emails = AppStateManager.INSTANCE.getAppData().component1()
                        .getSettingForKey("UGC_EMAILS");
                    final String emailString = emails.isPresent()? emails.get() : "";
                    fragment = UGCFragment.newInstance(
                        new MlnNavUri(parentCategoryId, subcategory.getId()),
                        emailString);
                    break;
                }
                // Other types leave fragment null and fall through to the fallback below.
                default:
            }
        }
        if (fragment == null) {
            // For example, a subcategory of a type with no branch and id "42" yields a view
            // reading "Unsupported 42".
            fragment = UnsupportFragment.newInstance(subcategory != null ? subcategory.getId() : null);
        }
        return fragment;
    }

    /**
     * Returns only the first element of getPaths() and ignores later paths. An empty collection
     * gives an empty string rather than null, which is what the web view, audio and live video
     * branches pass on.
     */
    private static String getPathForSubcategory(final Subcategory subcategory) {
        final String page;
        final Iterator<String> pathItr = subcategory.getPaths().iterator();
        if (pathItr.hasNext())
            page = pathItr.next();
        else {
            page = "";
        }
        return page;
    }

    /**
     * Placeholder fragment that shows "Unsupported " followed by the id given to newInstance,
     * which may be null.
     */
    public static class UnsupportFragment extends Fragment {


        /**
         * Keeping the text in the arguments bundle rather than a field means it is restored with
         * the fragment's arguments when the framework recreates it.
         */
        public static UnsupportFragment newInstance(final String text) {
            UnsupportFragment fragment = new UnsupportFragment();
            Bundle args = new Bundle();
            args.putString(INDEX_KEY, text);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Reads the id back from the arguments set in newInstance; a null id reads back as null
         * and is shown as the text "null".
         */
        public String getShownIndex() {
            return getArguments().getString(INDEX_KEY);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
            // Without a parent container no view is created.
            if (container == null) return null;
            TextView textView = new TextView(getActivity());
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so this converts 4 dp to pixels and
            // truncates; at a display density of 2.0 the padding is 8 px on every side.
            int pad = (int) TypedValue.applyDimension(1, 4,
                getActivity().getResources().getDisplayMetrics());
            textView.setPadding(pad, pad, pad, pad);
            textView.setText("Unsupported " + getShownIndex());
            return textView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Adds a placeholder entry before the framework writes its own state.
            outState.putString("FAKE_KEY", "FAKE_VALUE");
            super.onSaveInstanceState(outState);
        }
    }
}

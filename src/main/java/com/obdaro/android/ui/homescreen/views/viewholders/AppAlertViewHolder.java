/*
 * Binds a home screen alert row. An AlertPresenter calls the AppAlertView setters for title, icon,
 * background image and severity, and on the presenter's request the holder launches screens or
 * URIs; clicks are forwarded to presenter.launchAlert. Color has two layers: baseTint is the theme
 * or stream color from setTint, and tintColor is the active color, either baseTint or a severity
 * color. With no background image the container is filled with tintColor. Once Picasso loads an
 * image, the callback wraps it in a darkening FilterDrawable and lays tintColor over it at partial
 * alpha.
 */
package com.obdaro.android.ui.homescreen.views.viewholders;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;

import com.obdaro.android.ui.application.AppStateManager;
import com.obdaro.android.ui.components.drawable.FilterDrawable;
import com.obdaro.android.ui.components.picasso.WeakCallback;
import com.obdaro.android.ui.components.utils.AppThemeTinter;
import com.obdaro.android.ui.homescreen.model.AppAlertView;
import com.obdaro.android.ui.homescreen.viewmodel.AlertPresenter;
import com.obdaro.android.ui.homescreen.viewmodel.ContentAlertPresenter;
import com.obdaro.android.ui.homescreen.viewmodel.LiveTilePresenter;
import com.obdaro.android.ui.navigation.MlnUriIntents;
import com.obdaro.mlndata.content.impl.ClickAction;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.newssynergy.farm.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * This ViewHolder handles the top of screen alert views on the HomeScreen
 */
public class AppAlertViewHolder extends PresentableViewHolder<AppAlertView, AlertPresenter> 
		implements AppAlertView, StreamTintHook.Tintable, View.OnClickListener {

	/**
	 * Inflates alert_layout without attaching it to the parent.
	 */
	public static final ViewHolderFactory<AppAlertViewHolder> FACTORY = new ViewHolderFactory<AppAlertViewHolder>() {
		@Override
		public AppAlertViewHolder createViewHolder(ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			final View itemView = inflater.inflate(R.layout.alert_layout, parent, false);
			return new AppAlertViewHolder(itemView);
		}

		@Override
		public Class<AppAlertViewHolder> getViewHolderType() {
			return AppAlertViewHolder.class;
		}
	};

	private final ConstraintLayout containerView;
	private final ImageView backgroundImage;
	private final ImageView iconView;
	private final TextView titleView;
	private final FilterDrawable darkenDrawable;
	/**
	 * Black at alpha 0x66 (102 of 255, about 40%), used with DARKEN mode to dim background images.
	 */
	private final int COLOR_BACKGROUND_DARKEN = ColorUtils.setAlphaComponent(Color.BLACK, 0x66);

	/**
	 * The app's theme color until setTint gives another.
	 */
	private int baseTint = AppStateManager.appThemeTinter.getColor();
	/**
	 * The color currently applied, either baseTint or a severity color; tintBackgroundImage reads
	 * it.
	 */
	private int tintColor;

	public AppAlertViewHolder(final View itemView) {
		super(itemView);
		containerView = (ConstraintLayout) itemView.findViewById(R.id.app_alert_container);
		backgroundImage = (ImageView) itemView.findViewById(R.id.alert_background);
		iconView = (ImageView) itemView.findViewById(R.id.alert_icon);
		titleView = (TextView) itemView.findViewById(R.id.alert_text);
		darkenDrawable = new FilterDrawable(new PorterDuffColorFilter(
				COLOR_BACKGROUND_DARKEN, PorterDuff.Mode.DARKEN));
		itemView.setOnClickListener(this);
	}

	/**
	 * A null severity returns to baseTint; LOW, MEDIUM and HIGH map to the green, yellow and red
	 * color resources.
	 */
	@Override
	public void setSeverity(@Nullable final Severity severity) {
		final int severityTint = severity == null ?
				baseTint : getTintForSeverity(severity);
		setActiveTint(severityTint);
	}

	@Override
	public void setIcon(@Nullable final String iconUrl) {
		if (iconUrl != null) {
			Picasso.get()
					.load(iconUrl)
					.resizeDimen(R.dimen.alert_icon_size, R.dimen.alert_icon_size)
					.centerInside()
					.into(iconView);
		} else {
			iconView.setImageDrawable(null);
		}
	}

	@Override
	public void setIcon(@Nullable final Icon icon) {
		if (icon != null) {
			iconView.setImageResource(getIconForType(icon));
		} else {
			iconView.setImageDrawable(null);
		}
	}

	@Override
	public void setBackground(@Nullable final String imageUrl) {
		// Cancelling first stops an earlier, slower load from replacing the new image or the
		// cleared state.
		Picasso.get().cancelRequest(backgroundImage);
		if (imageUrl == null) {
			backgroundImage.setVisibility(View.INVISIBLE);
			// Emptying the wrapper makes tintBackgroundImage see no image and fill the container
			// with tintColor instead.
			darkenDrawable.setSourceDrawable(null);
		} else {
			backgroundImage.setVisibility(View.VISIBLE);
			Picasso.get()
					.load(imageUrl)
					.fit()
					.centerCrop()
					.into(backgroundImage, new WeakCallback(backgroundCallback));
		}
		tintBackgroundImage();
	}

	@Override
	public void setAlertTitle(@Nullable final String alertTitle) {
		titleView.setText(alertTitle);

		final AlertPresenter presenter = getPresenter();
		final Context context = itemView.getContext();
		// Only non-empty titles under the two presenter types set a content description; in other
		// cases the existing one is left unchanged.
		if (alertTitle != null && !alertTitle.isEmpty()) {
			if (presenter instanceof ContentAlertPresenter) {
				titleView.setContentDescription(
						context.getString(R.string.cd_content_alert_with_title, alertTitle)
				);
			} else if (presenter instanceof LiveTilePresenter) {
				titleView.setContentDescription(
						context.getString(R.string.cd_live_tile_with_title, "Harvest Daily", alertTitle)
				);
			}
		}
	}

	@Override
	public void launchClickAction(@NonNull final ClickAction clickAction) {
		final Context context = itemView.getContext();
		context.startActivity(
				MlnUriIntents.forScreen(
						context,
						clickAction.getScreenType(),
						clickAction.getContentUri(),
						null,
						false
				)
		);
	}

	/**
	 * Builds one intent per URI. An empty array throws IllegalStateException, a single intent is
	 * started directly, and two or more are handed together to MlnUriIntents.launchIntents.
	 */
	@Override
	public void launchUri(@NonNull final MlnUri... uris) {
		final Context context = itemView.getContext();
		final ImmutableList.Builder<Intent> builder = ImmutableList.builder();
		for (final MlnUri uri : uris) {
			builder.add(MlnUriIntents.forUri(context, uri, false));
		}
		final ImmutableList<Intent> intents = builder.build();
		if (intents.isEmpty()) {
			throw new IllegalStateException("Can't launch an empty uri");
		}

		if (intents.size() == 1) {
			context.startActivity(intents.get(0));
		} else {
			MlnUriIntents.launchIntents(context, intents);
		}
	}

	@Override
	public void setTint(int tintColor) {
		this.baseTint = tintColor;
		containerView.setBackgroundColor(baseTint);
		setActiveTint(baseTint);
	}

	@Override
	public void onClick(final View v) {
		final AlertPresenter presenter = getPresenter();
		if (presenter != null) {
			presenter.launchAlert();
		}
	}

	/**
	 * Records the color, re-tints the background and the icon backdrop, and then applies
	 * AppThemeTinter with the same color to the row's foreground.
	 */
	private void setActiveTint(final int alertTint) {
		tintColor = alertTint;
		tintBackgroundImage();
		tintIconBackground();
		final AppThemeTinter appThemeTinter = new AppThemeTinter(alertTint, false);
		appThemeTinter.tintForeground(itemView);
	}

	private void tintIconBackground() {
		final Drawable background = iconView.getBackground();
		if (background != null) {
			// The icon backdrop becomes white at alpha 0x32 (50 of 255, about 20%) whatever the
			// tint.
			background.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			background.setAlpha(0x32);
		}
	}

	/**
	 * Looks through the darkening wrapper to the loaded image. With no image it fills the
	 * container with tintColor; otherwise it lays tintColor at alpha 0x99 (153 of 255, 60%) over
	 * the image with SRC_OVER.
	 */
	private void tintBackgroundImage() {
		Drawable drawable = backgroundImage.getDrawable();
		if (drawable != null && drawable instanceof FilterDrawable) {
			drawable = ((FilterDrawable) drawable).getSourceDrawable();
		}
		if (drawable == null) {
			containerView.setBackgroundColor(tintColor);
		} else {
			drawable.setColorFilter(ColorUtils.setAlphaComponent(tintColor, 0x99), PorterDuff.Mode.SRC_OVER);
			drawable.invalidateSelf();
		}
	}

	/**
	 * An Icon outside NEWS, WEATHER and DEFAULT throws IllegalArgumentException.
	 */
	private int getIconForType(final AppAlertView.Icon type) {
		switch (type) {
			case NEWS:
				return R.drawable.icon_alert_news;
			case WEATHER:
				return R.drawable.icon_alert_weather;
			case DEFAULT:
				return R.drawable.icon_alert_default;
			default:
				throw new IllegalArgumentException("Unknown icon type " + type);
		}
	}

	/**
	 * A severity outside LOW, MEDIUM and HIGH throws IllegalArgumentException.
	 */
	private int getTintForSeverity(final AppAlertView.Severity severity) {
		final int colorResId;
		switch (severity) {
			case LOW:
				colorResId = R.color.app_green;
				break;
			case MEDIUM:
				colorResId = R.color.app_yellow;
				break;
			case HIGH:
				colorResId = R.color.app_red;
				break;
			default:
				throw new IllegalArgumentException("Unknown severity " + severity);
		}
		return itemView.getResources().getColor(colorResId);
	}

	/**
	 * On success the loaded drawable is moved inside darkenDrawable so it is dimmed and then
	 * tinted. On error the tint is only re-applied to whatever the view holds.
	 */
	private final Callback backgroundCallback = new Callback() {
		@Override
		public void onSuccess() {
			Drawable drawable = backgroundImage.getDrawable();
			backgroundImage.setImageDrawable(darkenDrawable);
			darkenDrawable.setSourceDrawable(drawable);
			tintBackgroundImage();
		}

		@Override
		public void onError(final Exception e) {
			tintBackgroundImage();
		}
	};
}

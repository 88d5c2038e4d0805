/*
 * Binds the home-screen weather widget to a WeatherStreamPresenter. The presenter drives the
 * loading status, location name, and current conditions with forecasts through the WeatherView
 * methods, and the holder sends clicks, long clicks and visibility changes back to it. A wide-mode
 * boolean resource, read once in the constructor, chooses between two layouts. The compact layout
 * shows the "right now" block. The wide layout hides that block, re-anchors the forecasts and
 * styles the high and low temperatures inline. The nested SpinnerViewHolder keeps a small state
 * machine for the status icon and loads the animated spinner lazily after a delay.
 */
package com.obdaro.android.ui.homescreen.views.viewholders;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.obdaro.android.domain.analytics.CustomEventDataMapper;
import com.obdaro.android.domain.analytics.TrackEventUseCase;
import com.obdaro.android.mln.session.MLNSession;
import com.obdaro.android.ui.homescreen.model.WeatherWidgetData;
import com.obdaro.android.ui.homescreen.viewmodel.WeatherStreamPresenter;
import com.obdaro.android.ui.homescreen.views.utils.WeatherForecastView;
import com.obdaro.android.ui.navigation.MlnUriIntents;
import com.obdaro.android.ui.weather.view.activities.ChannelSelectionActivity;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder;
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory;
import com.ixrotor.android.mln.streams.adapter.hookable.StreamTintHook;
import com.newssynergy.farm.R;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class WeatherViewHolder extends PresentableViewHolder<WeatherStreamPresenter.WeatherView, WeatherStreamPresenter>
		implements WeatherStreamPresenter.WeatherView, StreamTintHook.Tintable, View.OnClickListener, View.OnLongClickListener {
	public static final ViewHolderFactory<WeatherViewHolder> FACTORY = new ViewHolderFactory<WeatherViewHolder>() {
		@Override
		public WeatherViewHolder createViewHolder(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.widget_home_screen_weather, parent, false);
			return new WeatherViewHolder(view);
		}

		@Override
		public Class<WeatherViewHolder> getViewHolderType() {
			return WeatherViewHolder.class;
		}
	};

	private final TextView locationNameView;
	private final ConstraintLayout changeLocationView;
	private final TextView changeLocationText;
	private final ImageView changeLocationImageView;
	private final View rightNowView;
	private final ImageView currentConditionIconView;
	private final TextView currentTempView;
	private final TextView currentConditionTextView;
	private final View currentConditionsDivider;
	private final WeatherForecastView forecastsView;

	/**
	 * Both styles are non-null only in wide mode, which is the only mode in which
	 * setWideConditions is called.
	 */
	private final CharacterStyle highTempStyle;
	private final CharacterStyle lowTempStyle;

	private final SpinnerViewHolder statusViewHolder;
	/**
	 * Fixed for the life of the holder, because it is read once from resources in the constructor.
	 */
	private final boolean wideMode;

	public WeatherViewHolder(View itemView) {
		super(itemView);
		locationNameView = itemView.findViewById(R.id.widget_home_screen_weather_location_name);
		changeLocationView = itemView.findViewById(R.id.widget_home_screen_weather_change_location);
		changeLocationText = itemView.findViewById(R.id.widget_home_screen_weather_change_location_text);
		changeLocationImageView = itemView.findViewById(R.id.widget_home_screen_weather_change_location_icon);
		currentConditionsDivider = itemView.findViewById(R.id.current_divider);
		rightNowView = itemView.findViewById(R.id.right_now);
		currentConditionIconView = itemView.findViewById(R.id.condition_icon);
		currentTempView = itemView.findViewById(R.id.current_temp);
		currentConditionTextView = itemView.findViewById(R.id.current_condition_text);
		forecastsView = itemView.findViewById(R.id.forecasts);
		// The status icon is driven only through this helper, by showLoading, hideLoading and
		// animateLoading.
		statusViewHolder = new SpinnerViewHolder(itemView.findViewById(R.id.spinner_image));
		wideMode = itemView.getResources().getBoolean(R.bool.layout_wide_mode);
		if(wideMode) {
			highTempStyle = new StyleSpan(Typeface.BOLD);
			lowTempStyle = new ForegroundColorSpan(
					ContextCompat.getColor(itemView.getContext(), R.color.light_blue)
			);
			rightNowView.setVisibility(View.GONE);
			ConstraintLayout weatherLayout = itemView.findViewById(R.id.weather_widget);
			ConstraintSet constraints = new ConstraintSet();
			constraints.clone(weatherLayout);
			// In wide mode the forecasts' top edge is constrained to the top of the condition
			// icon, replacing the anchor defined in the layout.
			constraints.connect(forecastsView.getId(), ConstraintSet.TOP, currentConditionIconView.getId(), ConstraintSet.TOP);
			constraints.applyTo(weatherLayout);
		} else {
			highTempStyle = lowTempStyle = null;
		}
		// Long press and the change-location view are wired up here. A plain tap on the card is
		// enabled later, by setHasCurrentWeather.
		itemView.setOnLongClickListener(this);
		changeLocationView.setOnClickListener(this);
	}

	@Override
	protected void onVisibilityChange(boolean visible) {
		super.onVisibilityChange(visible);
		WeatherStreamPresenter mPresenter = getPresenter();
		// The visibility is passed to the presenter when one is bound and dropped otherwise.
		if(mPresenter != null) mPresenter.setVisible(visible);
	}

	@Override
	public void showLoading(boolean loadWithError) {
		// With loadWithError true the error icon is shown instead of the spinner.
		statusViewHolder.setShowing(true, loadWithError);
	}

	@Override
	public void hideLoading() {
		statusViewHolder.setShowing(false, false);
	}

	@Override
	public void animateLoading(boolean animating) {
		statusViewHolder.setSpinning(animating);
	}

	@Override
	public void setWeatherLocation(String name) {
		locationNameView.setText(name);
		locationNameView.setContentDescription(itemView.getContext().getString(R.string.cd_weather_for_with_location, name));
	}

	@Override
	public void setWeatherData(WeatherWidgetData data) {
		if (data == null) {
			// With no data the weather views become INVISIBLE, which keeps their space in the
			// layout. In wide mode the right-now block stays GONE, as the constructor set it.
			rightNowView.setVisibility(wideMode ? View.GONE : View.INVISIBLE);
			currentConditionIconView.setVisibility(View.INVISIBLE);
			currentTempView.setVisibility(View.INVISIBLE);
			currentConditionTextView.setVisibility(View.INVISIBLE);
			currentConditionsDivider.setVisibility(View.INVISIBLE);
			forecastsView.setVisibility(View.INVISIBLE);
		} else {
			rightNowView.setVisibility(wideMode ? View.GONE : View.VISIBLE);
			currentConditionIconView.setVisibility(View.VISIBLE);
			currentTempView.setVisibility(View.VISIBLE);
			currentConditionTextView.setVisibility(View.VISIBLE);
			currentConditionsDivider.setVisibility(View.VISIBLE);
			forecastsView.setVisibility(View.VISIBLE);
			// Conditions and forecasts are only bound when data is present, so a null data object
			// never reaches setCondition.
			setCondition(data.getConditions());
			forecastsView.setForecastData(data.getForecasts());
		}
	}

	@Override
	public void setHasCurrentWeather(boolean hasData) {
		if(hasData) {
			// The card responds to taps only while current weather exists. Long press still asks
			// for a location change either way.
			itemView.setOnClickListener(this);
		} else {
			itemView.setOnClickListener(null);
		}
	}

	@Override
	public void launchWeatherChooser() {
		Context context = itemView.getContext();
		context.startActivity(ChannelSelectionActivity.newIntent(context));
	}

	@Override
	public void launchCurrentWeather(MlnUri weatherUri) {
		Context context = itemView.getContext();
		MLNSession mlnSession = MLNSession.getExistingInstance(context);
		mlnSession.recordEvent(mlnSession.getEventFactory().createWeatherWidgetClickedEvent());
		new TrackEventUseCase().invoke(CustomEventDataMapper.INSTANCE.mapWeatherWidgetClickedEvent());
		context.startActivity(MlnUriIntents.forUri(context, weatherUri, false));
	}

	@Override
	public void setTint(int tint) {
		// Only the location label and the change-location text and icon follow the tint. The
		// weather readings keep their own colors.
		locationNameView.setTextColor(tint);
		changeLocationText.setTextColor(tint);
		changeLocationImageView.setColorFilter(tint);
	}

	@Override
	public void onClick(View v) {
		WeatherStreamPresenter presenter = getPresenter();
		if(presenter != null) {
			// Both the card and the change-location view share this listener, so the clicked view
			// decides the action.
			if (changeLocationView.equals(v)) {
				presenter.changeLocation();
			} else {
				presenter.launchWeatherView();
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so no click is delivered after it.
		v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		WeatherStreamPresenter mPresenter = getPresenter();
		if(mPresenter != null) {
			mPresenter.changeLocation();
		}
		return true;
	}

	/**
	 * The condition and both temperatures are formatted into one string, and the two temperature
	 * substrings are then styled in place. Each substring is found by its first occurrence, so the
	 * full_conditions format must contain both verbatim. For example, in "Cloudy, 70 / 55" with
	 * high "70" and low "55", the high style covers indices 8 to 10 and the low style covers
	 * indices 13 to 15.
	 */
	private void setWideConditions(Resources res, String condition, int highTemp, int lowTemp) {
		String highTempString = res.getString(R.string.temperature_format_high, highTemp);
		String lowTempString = res.getString(R.string.temperature_format_low, lowTemp);

		String fullCondition = res.getString(R.string.full_conditions, condition, highTempString, lowTempString);
		int highTempIndex = fullCondition.indexOf(highTempString);
		int lowTempIndex = fullCondition.indexOf(lowTempString);
		Spannable spannable = new SpannableString(fullCondition);
		spannable.setSpan(highTempStyle, highTempIndex, highTempIndex + highTempString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(lowTempStyle, lowTempIndex, lowTempIndex + lowTempString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		currentConditionTextView.setText(spannable);
	}

	private void setCondition(WeatherWidgetData.Conditions conditions) {
		Resources res = itemView.getResources();
		// The inline high/low form is used only when both temperatures are present. Otherwise
		// plain condition text is shown, even in wide mode.
		if(wideMode && conditions.high.isPresent() && conditions.low.isPresent()) {
			setWideConditions(res, conditions.condition, conditions.high.get(), conditions.low.get());
		} else {
			currentConditionTextView.setText(conditions.condition);
		}
		Picasso.get().load(conditions.iconUrl).fit().centerInside().into(currentConditionIconView);
		currentTempView.setText(res.getString(R.string.temperature_format, conditions.temperature));
	}

	/**
	 * The image view is held weakly, so this helper does not keep the view alive. Once the view is
	 * gone, state changes are skipped.
	 */
	private static class SpinnerViewHolder {
		private enum State {
			IDLE, SHOWING, SPINNING, ERROR;
		}
		private final WeakReference<ImageView> statusViewRef;
		private final int errorDrawable;
		private AnimationDrawable spinnerDrawable;
		private Subscription downloadSubscription;

		private State state = State.IDLE;

		SpinnerViewHolder(ImageView imageView) {
			statusViewRef = new WeakReference<>(imageView);
			errorDrawable = R.drawable.widget_network_error_icn;
		}

		/**
		 * An error overrides everything else. A request to show while already spinning keeps
		 * spinning. The view is touched only when the target state differs from the current one.
		 */
		void setShowing(boolean showing, boolean error) {
			State goal;
			if(!showing) {
				goal = State.IDLE;
			} else if(error) {
				goal = State.ERROR;
			} else if(State.SPINNING.equals(state)) {
				goal = State.SPINNING;
			} else {
				goal = State.SHOWING;
			}
			if(!state.equals(goal)) {
				syncState(goal);
			}
		}

		/**
		 * Spinning only toggles between SHOWING and SPINNING. From IDLE or ERROR this does
		 * nothing, so animateLoading(true) before showLoading has no effect.
		 */
		void setSpinning(boolean shouldSpin) {
			State goal = null;
			if(State.SPINNING.equals(state) && !shouldSpin) {
				goal = State.SHOWING;
			} else if(State.SHOWING.equals(state) && shouldSpin) {
				goal = State.SPINNING;
			}
			if(goal != null && !state.equals(goal)) {
				syncState(goal);
			}
		}

		private void syncState(State goal) {
			ImageView statusView = statusViewRef.get();
			// If the view has been collected, the state is left unchanged as well as the view.
			if(statusView == null) return;
			state = goal;
			if(State.IDLE.equals(state)) {
				statusView.setVisibility(View.GONE);
				statusView.setImageDrawable(null);
				if(spinnerDrawable != null) spinnerDrawable.stop();
			} else if(State.ERROR.equals(state)) {
				statusView.setImageResource(errorDrawable);
				statusView.setVisibility(View.VISIBLE);
			} else {
				// The first SHOWING or SPINNING state displays nothing until the spinner has
				// loaded. Because state is already updated, the load callback applies whichever
				// state is current by then.
				if(spinnerDrawable == null) {
					loadSpinner(statusView.getContext());
				} else {
					statusView.setImageDrawable(spinnerDrawable);
					statusView.setVisibility(View.VISIBLE);
					if(State.SPINNING.equals(state)) {
						spinnerDrawable.start();
					} else {
						spinnerDrawable.stop();
					}
				}
			}
		}

		private void loadSpinner(final Context context) {
			// A new load starts only when none is held or the previous one is unsubscribed, so
			// repeated syncs during the delay do not start parallel loads.
			if(downloadSubscription == null || downloadSubscription.isUnsubscribed()) {
				// The load waits 500 ms, then decodes the drawable on the io scheduler and
				// delivers it on the main thread, where the views may be touched.
				downloadSubscription = Completable.timer(500, TimeUnit.MILLISECONDS).observeOn(Schedulers.io())
						.andThen(Single.defer(new Callable<Single<AnimationDrawable>>() {
							@Override
							public Single<AnimationDrawable> call() throws Exception {
								return Single.just((AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.animated_weather_spinner));
							}
						}))
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new SingleSubscriber<AnimationDrawable>() {
							@Override
							public void onSuccess(AnimationDrawable value) {
								spinnerDrawable = value;
								// The current state is re-applied rather than the state that
								// started the load. If the status went IDLE in the meantime, the
								// icon stays hidden. If it is SHOWING or SPINNING, the new
								// drawable is shown and started or stopped.
								syncState(state);
							}

							@Override
							public void onError(Throwable error) {
								// On failure spinnerDrawable stays null, so SHOWING and SPINNING
								// keep displaying nothing.
								Timber.w(error, "Failed to load spinner image");
							}
						});
			}
		}
	}
}

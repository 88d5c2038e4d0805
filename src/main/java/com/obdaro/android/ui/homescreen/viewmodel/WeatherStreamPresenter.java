/*
 * Drives a home screen weather tile: it picks a weather channel, fetches that channel's daily
 * forecast through DailyForecastInteractor, turns the result into WeatherWidgetData and pushes
 * loading, error or weather states to a weakly held WeatherView. WeatherStreamData is the shared
 * state. It carries the target channel and units and stores the last channel and forecast, so a
 * presenter built again from the same item can show saved data at once. The constructor either
 * reuses the saved forecast or starts a request. attachView then compares the saved channel and
 * units with the current targets and fetches again when they differ. onForecast and
 * onForecastError are the interactor's callbacks, and detach cancels the pending request.
 */
package com.obdaro.android.ui.homescreen.viewmodel;

import com.obdaro.android.data.weather.CurrentWeatherState;
import com.obdaro.android.data.weather.WeatherUtils;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.domain.DailyForecastInteractor;
import com.obdaro.android.ui.homescreen.model.WeatherStreamData;
import com.obdaro.android.ui.homescreen.model.WeatherWidgetData;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.uri.MlnUri;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.obdaro.mlndata.weather.service.data.v1.DailyForecastData;
import com.obdaro.mlndata.weather.service.data.v1.ForecastTimeSpan;
import com.obdaro.mlndata.weather.service.data.v1.Temperature;
import com.obdaro.mlndata.weather.service.data.v1.Timestamp;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.ixrotor.android.mln.streams.adapter.ListPresenter;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import timber.log.Timber;

public class WeatherStreamPresenter
	implements ListPresenter<WeatherStreamPresenter.WeatherView>,
               DailyForecastInteractor.Receiver {

    public interface WeatherView {
		void setWeatherData(WeatherWidgetData data);
		void showLoading(boolean permanent);
		void animateLoading(boolean show);
		void hideLoading();
		void launchWeatherChooser();
		void setWeatherLocation(String text);
		void launchCurrentWeather(MlnUri uri);
		void setHasCurrentWeather(boolean hasWeather);
    }

    /**
     * Builds one presenter per stream item, giving each a new DailyForecastInteractor.Impl over
     * the module's service; canCreate accepts every WeatherStreamData.
     */
    public static class Factory implements StreamAdapter.PresenterFactory<WeatherStreamData, WeatherView, WeatherStreamPresenter> {
        private final WeatherModule module;
        private final ChannelManager.Mutable<WeatherContentChannel> weatherManager;
        public Factory(final WeatherModule module,
                       final ChannelManager.Mutable<WeatherContentChannel> weatherManager) {
            this.module = module;
            this.weatherManager = weatherManager;
        }

        @Override
        public WeatherStreamPresenter createPresenter(WeatherStreamData item) {
            return new WeatherStreamPresenter(item,
                                              module.getState(),
                                              weatherManager,
                                              new DailyForecastInteractor.Impl(module.getService()));
        }

        @Override
        public boolean canCreate(WeatherStreamData data) {
            return true;
        }
    }

	private final WeatherStreamData weatherData;
	private final CurrentWeatherState weatherState;
	private final DailyForecastInteractor forecastInteractor;
	private final ChannelManager<WeatherContentChannel> weatherManager;
	/**
	 * Starts empty, so every view call made before attachView, including those from the
	 * constructor, is skipped and only updates viewState.
	 */
	private WeakReference<WeatherView> viewRef = new WeakReference<>(null);
	/**
	 * Last converted forecast. It is cleared whenever a new request starts, and attachView reuses
	 * it only when the channel and units still match.
	 */
	private WeatherWidgetData displayableWeather;
	/**
	 * The display state last entered; setVisible consults it so the loading animation is only
	 * toggled while LOADING.
	 */
	private State viewState;
	/**
	 * Passed to animateLoading when loading begins, so a tile marked not visible does not animate.
	 */
	private boolean isVisible;

	private WeatherStreamPresenter(final WeatherStreamData weatherData,
								   final CurrentWeatherState weatherState,
								   final ChannelManager<WeatherContentChannel> weatherManager,
								   final DailyForecastInteractor forecastInteractor) {
		this.weatherData = weatherData;
		this.weatherManager = weatherManager;
		this.weatherState = weatherState;
		this.forecastInteractor = forecastInteractor;

		// There are three starting cases: a saved forecast is shown directly, a target channel
		// known to the manager is fetched, and an unknown or absent channel shows loading until
		// attachView resolves one.
		final DailyForecastData existingForecast = weatherData.getSavedForecastData();
		if(null != existingForecast) {
			// setWeather requires the saved channel's id to match the forecast's location id, or
			// it throws IllegalStateException.
			setWeather(existingForecast);
		} else if (null != weatherData.targetChannelId) {
			final ChannelManager.UserSubscription<WeatherContentChannel> targetSubscription =
				weatherManager.getSubscription(weatherData.targetChannelId);
			if (null != targetSubscription) {
				requestWeather(targetSubscription.channel);
			} else {
				Timber.e("Creating WeatherStreamPresenter with " +
								 "channel:%s that is unknown by the manager",
						 weatherData.targetChannelId);
				showLoading();
			}
		} else {
			//channel isn't available yet
			showLoading();
		}
	}

	public void changeLocation() {
		final WeatherView view = viewRef.get();
		if (view != null) {
			view.launchWeatherChooser();
		}
	}

	public void launchWeatherView() {
		final WeatherView view = viewRef.get();
		if (null != weatherData.weatherUri && view != null) {
			view.launchCurrentWeather(weatherData.weatherUri);
		}
	}

	/**
	 * Cached widget data is reused only when it exists, the saved channel id equals the target
	 * channel's id, and the cached units equal the target units; if targetUnits changed since the
	 * data was built, a fresh request is made instead.
	 */
	@Override
	public void attachView(final WeatherView newView) {
		viewRef = new WeakReference<>(newView);
		final WeatherService.Units tUnits = getTargetUnits();
		final WeatherContentChannel tChannel = getTargetChannel();
		final WeatherContentChannel existingChannel = weatherData.getSavedChannel();

		if(null != displayableWeather &&
				null != existingChannel && existingChannel.getId().equals(tChannel.getId()) &&
				tUnits.equals(displayableWeather.getUnits())
				) {
			showWeather(displayableWeather);
		} else {
			requestWeather(tChannel);
		}
		// On the fetch path, requestWeather has already saved tChannel, so the label follows the
		// channel being fetched.
		showLocation(weatherData.getSavedChannel().getName());
		newView.setHasCurrentWeather(weatherData.weatherUri != null);
	}

	@Override
	public void detach() {
		// Clears the view first, so any show call after this is a no-op, then cancels the pending
		// forecast request; data saved in weatherData is kept for the next attach.
		viewRef = new WeakReference<>(null);
		forecastInteractor.cancel();
	}

	/**
	 * Only the loading animation reacts to visibility; the weather and error states ignore it.
	 */
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
		if (State.LOADING.equals(viewState)) {
			final WeatherView view = viewRef.get();
			if (view != null) {
				view.animateLoading(isVisible);
			}
		}
	}

	@Override
	public Class<WeatherView> getViewType() {
		return WeatherView.class;
	}

	/**
	 * A result is used only when it has a location with an id, and a null result, location or id
	 * goes to the error state. The id must equal the saved channel's id, which requestWeather
	 * stored before fetching; otherwise checkState throws IllegalStateException.
	 */
	@Override
	public void onForecast(final DailyForecastData result) {
		if (null != result &&
				null != result.getLocation() &&
				null != result.getLocation().getId()) {
			final String pId = result.getLocation().getId();
			final WeatherContentChannel existingChannel = weatherData.getSavedChannel();
			Preconditions.checkState(null != existingChannel &&
											 pId.equals(existingChannel.getId()),
									 "Forecast returned for something other than the current channel");
			setWeather(result);
		} else {
			Timber.w("Attempting to set weather tile after success, but data is janked");
			onForecastError(new IllegalStateException("DailyForecastData is janked"));
		}
	}

	@Override
	public void onForecastError(Throwable e) {
		showError();
	}

	/**
	 * Explicit units on the stream item win; otherwise the user's temperature unit from
	 * CurrentWeatherState is used.
	 */
	private WeatherService.Units getTargetUnits() {
		return null == weatherData.targetUnits ?
				weatherState.getTemperatureUnit() :
				weatherData.targetUnits;
	}

	/**
	 * Uses the subscribed channel only when both targetChannelId and its subscription exist;
	 * otherwise it falls back to WeatherUtils.resolveWeatherContentChannel.
	 */
	private WeatherContentChannel getTargetChannel() {
		final ChannelManager.UserSubscription<WeatherContentChannel> userTargetChannel =
				weatherManager.getSubscription(weatherData.targetChannelId);

		return null != weatherData.targetChannelId && null != userTargetChannel ?
				userTargetChannel.channel :
				WeatherUtils.resolveWeatherContentChannel(weatherState, weatherManager);
	}

	/**
	 * The order matters. The channel is saved before the fetch so onForecast can check the
	 * returned location against it, and the old forecast and widget data are cleared so attachView
	 * cannot reuse them for the new channel.
	 */
	private void requestWeather(final WeatherContentChannel targetChannel) {
		weatherData.saveChannel(targetChannel);
		weatherData.saveForecastData(null);
		displayableWeather = null;
		forecastInteractor.getForecast(targetChannel.getId(), WeatherStreamPresenter.this);
		showLoading();
	}

	/**
	 * Stores the raw forecast before converting it, so a presenter created later from the same
	 * item starts from it.
	 */
	private void setWeather(final DailyForecastData result) {
		final WeatherContentChannel existingChannel = weatherData.getSavedChannel();
		Preconditions.checkState(null != existingChannel
										 && existingChannel.getId().equals(result.getLocation().getId()));
		weatherData.saveForecastData(result);
		final WeatherService.Units targetUnits =
				null != weatherData.targetUnits ?
						weatherData.targetUnits :
						weatherState.getTemperatureUnit();
		displayableWeather =
				new WeatherWidgetData(result.getLocation().getName(),
												targetUnits,
												parseConditions(result, targetUnits),
												parseDailyForecasts(result, targetUnits));
		showWeather(displayableWeather);
	}

	/***
	 * Displays the location
	 *
	 * @param location the current location that the widget's weather reflects
	 */
	private void showLocation(final String location) {

		// For example, the 17-character "Springfield, Ohio" becomes "Springfield", the
		// 11-character "Rome, Italy" becomes "Rome", and the 9-character "Paris, FR" stays whole.
		final String weatherLocation;
		// Long names containing a comma are shortened to their first part
		if (10 >= location.length() || ! location.contains(",")) {
			weatherLocation = location;
		} else {

			// A name that begins with a comma yields an empty first part here.
			weatherLocation = location.split(",")[0];
		}
		final WeatherView view = viewRef.get();
		if (view != null) {
			view.setWeatherLocation(weatherLocation);
		}
	}

	/**
	 * Displays the "loading" state
	 */
	private void showLoading() {
		// Clears any shown data and shows a non-permanent loader.
		viewState = State.LOADING;
		final WeatherView view = viewRef.get();
		if (null != view) {
			view.setWeatherData(null);
			view.showLoading(false);
			view.animateLoading(isVisible);
		}
	}

	private void showWeather(final WeatherWidgetData weatherData) {
		// Stops the loader and its animation before handing over the data.
		viewState = State.SHOWING_WEATHER;
		final WeatherView view = viewRef.get();
		if (view != null) {
			view.hideLoading();
			view.animateLoading(false);
			view.setWeatherData(weatherData);
		}
	}

	private void showError() {
		// showLoading(true) marks the placeholder as permanent, which is how the view tells the
		// error state apart from LOADING.
		viewState = State.ERROR;
		final WeatherView view = viewRef.get();
		if (view != null) {
			view.animateLoading(false);
			view.setWeatherData(null);
			view.showLoading(true);
		}
	}


	/**
	 * The first daily forecast is taken as today, and high and low stay absent when there is no
	 * first entry or it lacks them. If tempForUnit yields a floating value, intValue truncates it,
	 * so 71.8 gives 71.
	 */
	private WeatherWidgetData.Conditions parseConditions(final DailyForecastData pResponse,
														 final WeatherService.Units pTemperatureUnits) {

		final Temperature currentTemp = pResponse.getTemperature();
		final String conditionsLabel = pResponse.getConditions().getLabel();
		Optional<Integer> todaysHigh = Optional.absent();
		Optional<Integer> todaysLow = Optional.absent();
		final ForecastTimeSpan todaysForecast = Iterables.getFirst(pResponse.getDailyForecasts(), null);
		if (todaysForecast != null) {
			if (todaysForecast.getHighTemperature() != null) {
				todaysHigh = Optional.of(todaysForecast.getHighTemperature().tempForUnit(pTemperatureUnits).intValue());
			}
			if (todaysForecast.getLowTemperature() != null) {
				todaysLow = Optional.of(todaysForecast.getLowTemperature().tempForUnit(pTemperatureUnits).intValue());
			}
		}

		return new WeatherWidgetData.Conditions(pResponse.getConditions().getIcon().getUrl(),
														 conditionsLabel,
														 currentTemp.tempForUnit(pTemperatureUnits).intValue(),
														 todaysHigh,
														 todaysLow);
	}

	/**
	 * Produces one entry per daily forecast, today included, in the order the response lists them.
	 */
	private List<WeatherWidgetData.Forecast> parseDailyForecasts(final DailyForecastData pResponse,
																 final WeatherService.Units pTemperatureUnits) {
		final ImmutableList.Builder<WeatherWidgetData.Forecast> allNextDays = ImmutableList.builder();
		for (final ForecastTimeSpan nextDay : pResponse.getDailyForecasts()) {
			final Timestamp timestamp = nextDay.getTimestamp();
			// The day is formatted in the forecast's own offset: midnight UTC with an offset of
			// -18000 seconds gives the previous day's name. The EEE pattern uses the default
			// locale before upper-casing, so "Mon" becomes "MON".
			final String dayLabel = ZonedDateTime
					.ofInstant(Instant.ofEpochMilli(timestamp.getEpoch()), ZoneOffset.ofTotalSeconds(timestamp.getTimezoneOffset()))
					.format(DateTimeFormatter.ofPattern("EEE"))
					.toUpperCase(Locale.US);
			final String iconUrl = nextDay.getConditions().getIcon().getUrl();
			// Falls back to the low; if both are missing the day is skipped.
			Temperature temp = nextDay.getHighTemperature();
			if (null == temp) {//some come through without a high
				temp =  nextDay.getLowTemperature();
			}
			if (null == temp) {
				continue;
			}
			allNextDays.add(new WeatherWidgetData.Forecast(
					dayLabel,
					temp.tempForUnit(pTemperatureUnits).intValue(),
					iconUrl));
		}
		return allNextDays.build();
	}

	/**
	 * setVisible uses these states to decide whether a loading animation belongs on screen.
	 */
	private enum State {
		LOADING,
		ERROR,
		SHOWING_WEATHER
	}
}

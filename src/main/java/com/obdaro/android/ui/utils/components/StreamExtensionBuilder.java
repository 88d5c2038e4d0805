/*
 * Collects stream adapter extensions through a fluent builder: each method appends one or more
 * Extension entries, each pairing a stream data class with a presenter factory and a view holder
 * factory, and returns this so calls chain. All methods write to one shared Guava list builder, so
 * the final list keeps call order and keeps duplicates. Several methods register the same data
 * class more than once with differently configured factories, and this class records them without
 * choosing among them. createExtensions is called last to get the list.
 */
package com.obdaro.android.ui.utils.components;

import android.content.SharedPreferences;

import com.obdaro.android.data.ads.networks.facebook.FacebookStreamAdPresenter;
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamAdViewHolder;
import com.obdaro.android.data.ads.networks.facebook.FacebookStreamData;
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamData;
import com.obdaro.android.data.ads.networks.gam.stream.GamAdStreamDisplayData;
import com.obdaro.android.data.ads.networks.mln.stream.MlnFeedAdPresenter;
import com.obdaro.android.data.ads.networks.mln.stream.MlnFeedAdViewHolder;
import com.obdaro.android.data.ads.networks.mln.stream.MlnStreamData;
import com.obdaro.android.data.ads.networks.nativo.NativoStreamData;
import com.obdaro.android.data.article.ArticleItemData;
import com.obdaro.android.data.weather.ObservableWeatherState;
import com.obdaro.android.di.WeatherModule;
import com.obdaro.android.ui.ads.viewmodel.GamBoxAdPresenter;
import com.obdaro.android.ui.ads.viewmodel.GamStreamDisplayAdPresenter;
import com.obdaro.android.ui.ads.viewmodel.MlnBoxAdPresenter;
import com.obdaro.android.ui.ads.viewmodel.NativoStreamAdPresenter;
import com.obdaro.android.ui.ads.views.GamBoxAdViewHolder;
import com.obdaro.android.ui.ads.views.GamStreamAdViewHolder;
import com.obdaro.android.ui.ads.views.GamStreamDisplayAdViewHolder;
import com.obdaro.android.ui.ads.views.MlnBoxAdViewHolder;
import com.obdaro.android.ui.ads.views.NativoStreamAdViewHolder;
import com.obdaro.android.ui.alertcustomization.data.ButtonData;
import com.obdaro.android.ui.alertcustomization.data.TextData;
import com.obdaro.android.ui.alertcustomization.view.ButtonViewHolder;
import com.obdaro.android.ui.alertcustomization.viewmodel.ButtonPresenter;
import com.obdaro.android.ui.article.viewmodel.ArticleItemPresenter;
import com.obdaro.android.ui.article.views.viewholders.ArticleItemViewHolder;
import com.obdaro.android.ui.gallery.data.GalleryHeaderCellData;
import com.obdaro.android.ui.gallery.data.GalleryImageData;
import com.obdaro.android.ui.gallery.data.GalleryTeaseStreamData;
import com.obdaro.android.ui.gallery.viewmodel.GalleryCellPresenter;
import com.obdaro.android.ui.gallery.viewmodel.GalleryHeaderCellPresenter;
import com.obdaro.android.ui.gallery.viewmodel.GalleryTeasePresenter;
import com.obdaro.android.ui.gallery.views.GalleryCellViewHolder;
import com.obdaro.android.ui.gallery.views.GalleryHeaderCellViewHolder;
import com.obdaro.android.ui.gallery.views.GalleryTeaseViewHolder;
import com.obdaro.android.ui.homescreen.model.CategoryTileData;
import com.obdaro.android.ui.homescreen.model.ContentAlertStreamData;
import com.obdaro.android.ui.homescreen.model.LiveTileStreamData;
import com.obdaro.android.ui.homescreen.model.NewsListData;
import com.obdaro.android.ui.homescreen.model.WeatherStreamData;
import com.obdaro.android.ui.homescreen.viewmodel.CategoryTilePresenter;
import com.obdaro.android.ui.homescreen.viewmodel.ContentAlertPresenter;
import com.obdaro.android.ui.homescreen.viewmodel.LiveTilePresenter;
import com.obdaro.android.ui.homescreen.viewmodel.NewsListPresenter;
import com.obdaro.android.ui.homescreen.viewmodel.WeatherStreamPresenter;
import com.obdaro.android.ui.homescreen.views.presenters.HomeScreenDividerData;
import com.obdaro.android.ui.homescreen.views.presenters.HomeScreenDividerPresenter;
import com.obdaro.android.ui.homescreen.views.viewholders.AppAlertViewHolder;
import com.obdaro.android.ui.homescreen.views.viewholders.CategoryViewHolder;
import com.obdaro.android.ui.homescreen.views.viewholders.HomeScreenDividerViewHolder;
import com.obdaro.android.ui.homescreen.views.viewholders.NewsListViewHolder;
import com.obdaro.android.ui.homescreen.views.viewholders.WeatherViewHolder;
import com.obdaro.android.ui.notifications.view.NotificationListHeaderViewHolder;
import com.obdaro.android.ui.notifications.view.NotificationListItemViewHolder;
import com.obdaro.android.ui.notifications.viewmodel.NotificationListHeaderPresenter;
import com.obdaro.android.ui.notifications.viewmodel.NotificationListPresenter;
import com.obdaro.android.ui.subscription.model.PushTopicData;
import com.obdaro.android.ui.subscription.model.ScrollableData;
import com.obdaro.android.ui.subscription.view.ArticleSubscriptionViewHolder;
import com.obdaro.android.ui.subscription.view.CardPushTopicViewHolder;
import com.obdaro.android.ui.subscription.view.PushTopicViewHolder;
import com.obdaro.android.ui.subscription.view.ScrollableViewHolder;
import com.obdaro.android.ui.subscription.viewmodel.PushTopicPresenter;
import com.obdaro.android.ui.subscription.viewmodel.ScrollablePresenter;
import com.obdaro.android.ui.subscription.viewmodel.SubscriptionPresenter;
import com.obdaro.android.ui.utils.components.datetopper.DateTopperData;
import com.obdaro.android.ui.utils.components.datetopper.DateTopperPresenter;
import com.obdaro.android.ui.utils.components.datetopper.DateTopperViewHolder;
import com.obdaro.android.ui.video.model.VideoData;
import com.obdaro.android.ui.video.view.VideoViewHolder;
import com.obdaro.android.ui.video.viewmodel.VideoPresenter;
import com.obdaro.android.ui.weather.model.TutorialStreamData;
import com.obdaro.android.ui.weather.model.WeatherLocationStreamData;
import com.obdaro.android.ui.weather.model.WeatherUnitStreamData;
import com.obdaro.android.ui.weather.view.viewholders.TutorialViewHolder;
import com.obdaro.android.ui.weather.view.viewholders.WeatherLocationViewHolder;
import com.obdaro.android.ui.weather.view.viewholders.WeatherUnitViewHolder;
import com.obdaro.android.ui.weather.viewmodel.TutorialPresenter;
import com.obdaro.android.ui.weather.viewmodel.WeatherLocationPresenter;
import com.obdaro.android.ui.weather.viewmodel.WeatherUnitPresenter;
import com.obdaro.mlndata.alerts.AppAlertService;
import com.obdaro.mlndata.alerts.ContentAlertService;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.impl.MediaItem;
import com.obdaro.mlndata.weather.service.WeatherService;
import com.google.common.collect.ImmutableList;
import com.ixrotor.android.mln.streams.adapter.StreamAdapter.Extension;
import com.ixrotor.android.mln.streams.adapter.StreamRouter;

import java.util.List;

import rx.Observable;

public class StreamExtensionBuilder
{
	/**
	 * Shared by every registration method; Guava keeps insertion order, and calling the same
	 * method twice adds the same kind of entries twice.
	 */
	private final ImmutableList.Builder<Extension> builder = new ImmutableList.Builder<>()	;

	/**
	 * Registers content alert items; the service, the stream of new alert strings and the alert
	 * settings are handed to the presenter factory, while the view holder factory is the shared
	 * app alert one also used by liveTileAlert.
	 */
	public StreamExtensionBuilder contentAlert(
		final ContentAlertService contentAlertService,
		final Observable<String> newAlerts,
		final SharedPreferences alertSettings
	)
	{
		builder.add(new Extension(
			ContentAlertStreamData.class,
			new ContentAlertPresenter.Factory(contentAlertService, newAlerts, alertSettings),
			AppAlertViewHolder.FACTORY
			))
		;
		return this	;
	}

	public StreamExtensionBuilder liveTileAlert(
		final AppAlertService alertService,
		final Observable<String> newAlerts
	)
	{
		builder.add(new Extension(
			LiveTileStreamData.class,
			new LiveTilePresenter.Factory(alertService, newAlerts),
			AppAlertViewHolder.FACTORY
		))	;
		return this;
	}

	/**
	 * Registers both variants of the category tile, feature first, so two CategoryTileData entries
	 * are added.
	 */
	public StreamExtensionBuilder categoryTile()
	{
		return categoryTile(true).categoryTile(false);
	}

	public StreamExtensionBuilder categoryTile(final boolean isFeature)
	{
		builder.add(new Extension(
			CategoryTileData.class,
			new CategoryTilePresenter.Factory(isFeature),
			CategoryViewHolder.FACTORY
		))	;
		return this;
	}

	/**
	 * The weather tile presenter factory receives the mutable channel manager, not the read-only
	 * one used by weatherLocationList.
	 */
	public StreamExtensionBuilder weatherTile(final WeatherModule weatherModule, final ChannelManager.Mutable<WeatherContentChannel> channelManager)
	{
		builder.add(new Extension(
				WeatherStreamData.class,
				new WeatherStreamPresenter.Factory(weatherModule, channelManager),
				WeatherViewHolder.FACTORY
		))	;
		return this;
	}

	public StreamExtensionBuilder homeScreenDivider()
	{
		builder.add(new Extension(
				HomeScreenDividerData.class,
				new HomeScreenDividerPresenter.Factory(),
				HomeScreenDividerViewHolder.FACTORY
		));
		return this;
	}

	/**
	 * Adds two NewsListData entries, one with true and one with false passed to both the presenter
	 * and view holder factories, so each presenter is paired with the view holder built from the
	 * same flag.
	 */
	public StreamExtensionBuilder newsList(final ContentRetriever contentRetriever)
	{
		builder.add(new Extension(
				NewsListData.class,
				new NewsListPresenter.Factory(contentRetriever, true),
				new NewsListViewHolder.Factory(true)
		));
		builder.add(new Extension(
				NewsListData.class,
				new NewsListPresenter.Factory(contentRetriever, false),
				new NewsListViewHolder.Factory(false)
		));
		return this;
	}

	/**
	 * Adds six entries for box ads on the home screen: two GAM box variants (tile and full span),
	 * the MLN box singletons, a GAM display variant, and two Facebook variants.
	 */
	public StreamExtensionBuilder homeScreenBoxAd()
	{
		builder.add(new Extension(
			GamAdStreamData.class,
			new GamBoxAdPresenter.Factory(false),
			GamBoxAdViewHolder.TILE_FACTORY
		))	;
		// Same data class as the entry above; only the presenter flag and the full-span view
		// holder factory differ.
		builder.add(new Extension(
				GamAdStreamData.class,
				new GamBoxAdPresenter.Factory(true),
				GamBoxAdViewHolder.FULL_SPAN_FACTORY
		))	;
		builder.add(new Extension(
			MlnStreamData.Box.class,
			MlnBoxAdPresenter.FACTORY.INSTANCE,
			MlnBoxAdViewHolder.FACTORY.INSTANCE
		))	;
		// The presenter gets true, and the view holder gets false for its first flag and true for
		// its second, which differs from the pairing used in streamAds.
		builder.add(new Extension(
				GamAdStreamDisplayData.class,
				new GamStreamDisplayAdPresenter.Factory(true),
				GamStreamDisplayAdViewHolder.factory(false, true)
		));
		builder.add(new Extension(
				FacebookStreamData.class,
				new FacebookStreamAdPresenter.Factory(false),
				FacebookStreamAdViewHolder.factory(false)
		));
		// Both Facebook entries use the view holder from factory(false) and differ only in the
		// presenter flag.
		builder.add(new Extension(
				FacebookStreamData.class,
				new FacebookStreamAdPresenter.Factory(true),
				FacebookStreamAdViewHolder.factory(false)
		));

		return this	;
	}

	/**
	 * Adds five ad entries for in-stream placement, one each for MLN feed, GAM, GAM display,
	 * Facebook and Nativo data; isBold reaches every view holder factory but no presenter factory.
	 */
	public StreamExtensionBuilder streamAds(final boolean isBold)
	{
		builder.add(new Extension(
			MlnStreamData.Feed.class,
			MlnFeedAdPresenter.FACTORY.INSTANCE,
			new MlnFeedAdViewHolder.Factory(isBold)
		))	;
		// GamAdStreamData is also registered by homeScreenBoxAd, here with the stream view holder
		// instead of the box ones, so calling both methods adds three GAM entries.
		builder.add(new Extension(
			GamAdStreamData.class,
			new GamBoxAdPresenter.Factory(true),
			GamStreamAdViewHolder.factory(isBold)
		))	;
		// Second flag is false here, against true in homeScreenBoxAd, so the two methods register
		// distinct display view holders.
		builder.add(new Extension(
			GamAdStreamDisplayData.class,
			new GamStreamDisplayAdPresenter.Factory(true),
			GamStreamDisplayAdViewHolder.factory(isBold, false)
		))	;
		builder.add(new Extension(
				FacebookStreamData.class,
				new FacebookStreamAdPresenter.Factory(true),
				FacebookStreamAdViewHolder.factory(isBold)
		))	;
		builder.add(new Extension(
			NativoStreamData.class,
			NativoStreamAdPresenter.FACTORY,
			NativoStreamAdViewHolder.factory(isBold)
		))	;
		return this	;
	}

	/**
	 * Adds one entry per DisplayFormat constant in declaration order, so adding a constant to that
	 * enum adds a registration here with no change to this method.
	 */
	public StreamExtensionBuilder imageTeaseCells()
	{
		for (GalleryTeaseStreamData.DisplayFormat format : GalleryTeaseStreamData.DisplayFormat.values())
		{
			imageTeaseCell(format)	;
		}
		return this	;
	}

	/**
	 * The same format goes to both the presenter and the view holder factory, keeping each pair
	 * consistent.
	 */
	public StreamExtensionBuilder imageTeaseCell(final GalleryTeaseStreamData.DisplayFormat displayFormat)
	{
		builder.add(new Extension(
			GalleryTeaseStreamData.class,
			new GalleryTeasePresenter.Factory(displayFormat),
			GalleryTeaseViewHolder.factory(displayFormat)
		))	;
		return this ;
	}

	/**
	 * Adds eight ArticleItemData entries: bold and non-bold, each with image, audio, video and
	 * null media type. The bold group lists audio before video and the non-bold group lists video
	 * before audio, and this order carries into the final list.
	 */
	public StreamExtensionBuilder articleCells()
	{
		return articleTease(true, MediaItem.MediaType.IMAGE)
			.articleTease(true, MediaItem.MediaType.AUDIO)
			.articleTease(true, MediaItem.MediaType.VIDEO)
			.articleTease(true, null)
			.articleTease(false, MediaItem.MediaType.IMAGE)
			.articleTease(false, MediaItem.MediaType.VIDEO)
			.articleTease(false, MediaItem.MediaType.AUDIO)
			.articleTease(false, null)
		;
	}

	/**
	 * mediaType is passed through unchanged, including null, to both factories.
	 */
	public StreamExtensionBuilder articleTease(final boolean isBold, final MediaItem.MediaType mediaType)
	{
		builder.add(new Extension(
			ArticleItemData.class,
			new ArticleItemPresenter.Factory(isBold, mediaType),
			new ArticleItemViewHolder.Factory(isBold, mediaType)
		))	;
		return this ;
	}

	/**
	 * DateTopperData is paired here with notification header factories.
	 */
	public StreamExtensionBuilder notificationsSectionHeader()
	{
		builder.add(new Extension(
			DateTopperData.class,
			new NotificationListHeaderPresenter.DateFactory(),
			new NotificationListHeaderViewHolder.Factory()
		));
		return this;
	}

	/**
	 * TextData is shown with the date topper presenter and view holder factories, so text cells
	 * reuse that view.
	 */
	public StreamExtensionBuilder textCell()
	{
		builder.add(new Extension(
			TextData.class,
			new DateTopperPresenter.TextFactory(),
			new DateTopperViewHolder.Factory()
		));
		return this;
	}

	public StreamExtensionBuilder buttonCell()
	{
		builder.add(new Extension(
			ButtonData.class,
			new ButtonPresenter.Factory(),
			new ButtonViewHolder.Factory()
		));
		return this;
	}

	/**
	 * The Boolean is passed to the view holder factory as is; PushTopicData is also registered by
	 * pushTopicCard with a different presenter.
	 */
	public StreamExtensionBuilder subscriptionCell(final Boolean showSecondaryText)
	{
		builder.add(new Extension(
			PushTopicData.class,
			new SubscriptionPresenter.Factory(),
			new ArticleSubscriptionViewHolder.Factory(showSecondaryText)
		))	;
		return this;
	}

	/**
	 * Adds another ArticleItemData entry beside those from articleTease; the header flag goes to
	 * the presenter factory and the received-time flag goes to the view holder factory.
	 */
	public StreamExtensionBuilder notificationTeaseCell(final Boolean onlyReceivedTime, final Boolean showReceivedTimesWithHeader)
	{
		builder.add(new Extension(
			ArticleItemData.class,
			new NotificationListPresenter.Factory(showReceivedTimesWithHeader),
			new NotificationListItemViewHolder.Factory(onlyReceivedTime)
		))	;
		return this;
	}

	public StreamExtensionBuilder scrollableCell()
	{
		builder.add(new Extension(
			ScrollableData.class,
			new ScrollablePresenter.Factory(),
			new ScrollableViewHolder.Factory()
		))	;
		return this;
	}

	/**
	 * addPadding must be non-null: the if unboxes it, so null throws NullPointerException. True
	 * picks the card view holder and false the plain one, both with the same presenter factory.
	 */
	public StreamExtensionBuilder pushTopicCard(final Boolean addPadding)
	{
		if(addPadding)
		{
			builder.add(new Extension(
					PushTopicData.class,
					new PushTopicPresenter.Factory(),
					new CardPushTopicViewHolder.Factory()
			));
		}
		else
		{
			builder.add(new Extension(
					PushTopicData.class,
					new PushTopicPresenter.Factory(),
					new PushTopicViewHolder.Factory()
			));
		}
		return this;
	}

	public StreamExtensionBuilder imageCell()
	{
		builder.add(new Extension(
			GalleryImageData.class,
			new GalleryCellPresenter.Factory(),
			GalleryCellViewHolder.FACTORY
		));
		return this;
	}

	public StreamExtensionBuilder headerCell()
	{
		builder.add(new Extension(
			GalleryHeaderCellData.class,
			new GalleryHeaderCellPresenter.Factory(),
			GalleryHeaderCellViewHolder.FACTORY
		));
		return this;
	}

	/**
	 * The video view holder factory is read through a getter, unlike the FACTORY fields used by
	 * the gallery cells.
	 */
	public StreamExtensionBuilder videoCell()
	{
		builder.add(new Extension(
			VideoData.class,
			new VideoPresenter.Factory(),
			VideoViewHolder.getFACTORY()
		));
		return this;
	}

	/**
	 * Adds two entries that share observableWeatherState: one for the location list, also given
	 * the channel manager and weather service, and one for the unit setting. The selection
	 * listener goes only to the location view holder.
	 */
	public StreamExtensionBuilder weatherLocationList(
		final WeatherLocationViewHolder.OnSelectedListener onSelectedListener,
		final ObservableWeatherState observableWeatherState,
		final ChannelManager<WeatherContentChannel> weatherChannelManager,
		final WeatherService weatherService
	)
	{
		builder.add(new Extension(
			WeatherLocationStreamData.class,
			new WeatherLocationPresenter.Factory(observableWeatherState, weatherChannelManager, weatherService),
			new WeatherLocationViewHolder.Factory(onSelectedListener)
		));
		builder.add(new Extension(
			WeatherUnitStreamData.class,
			new WeatherUnitPresenter.Factory(observableWeatherState),
			new WeatherUnitViewHolder.Factory()
		));
		return this;
	}

	/**
	 * Adds two TutorialStreamData entries that differ only in the tutorial constant given to the
	 * presenter factory; both view holders get the same acceptor.
	 */
	public StreamExtensionBuilder tutorials(final StreamRouter.Acceptor acceptor)
	{
		builder.add(new Extension(
				TutorialStreamData.class,
				new TutorialPresenter.Factory(TutorialStreamData.INFORM_ALERTS),
				new TutorialViewHolder.Factory(acceptor)
		));
		builder.add(new Extension(
				TutorialStreamData.class,
				new TutorialPresenter.Factory(TutorialStreamData.REQUEST_LOCATION),
				new TutorialViewHolder.Factory(acceptor)
		));
		return this;
	}

	/**
	 * Builds an immutable list of every entry added so far, in call order. Guava's builder stays
	 * usable after build, so later registrations show up only in a list built by a later call.
	 */
	public List<Extension> createExtensions()
	{
		return builder.build();
	}
}

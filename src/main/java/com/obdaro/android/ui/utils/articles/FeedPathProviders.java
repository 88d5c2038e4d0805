/*
 * Builds the feed path provider for a subcategory: push subcategories get their own paths plus the
 * feed of each push-enabled weather subscription, and any other subcategory is returned unchanged.
 */
package com.obdaro.android.ui.utils.articles;

import com.obdaro.android.ui.application.ModuleManager;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.FeedPathProvider;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.content.impl.FeedPathContainer;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class FeedPathProviders
{
	public static FeedPathProvider augment(Subcategory subcategory)
	{
		// Only PUSH subcategories are rebuilt; the result keeps the subcategory's push info and an
		// immutable list of paths, e.g. 2 own paths and 3 subscriptions with one push-disabled
		// gives 4 paths.
		if (subcategory.getSubcategoryType().equals(SubcategoryType.PUSH))
		{
			final List<ChannelManager.UserSubscription<WeatherContentChannel>> allSubscriptions = ModuleManager.pushModule.getPushManager().weatherManager.getAllSubscriptions();
			final ImmutableList.Builder builder  = ImmutableList.builder();
			builder.addAll(subcategory.getPaths())	;
			for (final ChannelManager.UserSubscription<WeatherContentChannel> subscription : allSubscriptions)
			{
				// Null feeds are skipped because Guava's immutable builders reject null elements.
				if (subscription.channel.isPushEnabled() && subscription.channel.getChannelFeed() != null)
				{
					builder.add(subscription.channel.getChannelFeed())	;
				}
			}
			return new FeedPathContainer(subcategory.getPushInfo(), builder.build())	;
		}
		else
		{
			return subcategory;
		}
	}
}

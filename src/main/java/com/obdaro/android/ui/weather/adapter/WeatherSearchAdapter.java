/*
 * Backs an auto-complete dropdown of weather channels whose Filter looks channels up by name off
 * the UI thread and publishes the matches into the list the adapter serves. setDefaultChannels
 * seeds both the shown list and the fallback used for short queries, so until a filter runs the
 * dropdown shows the defaults. performFiltering blocks on the lookup's observable and turns lookup
 * errors into an empty result. publishResults then swaps in an immutable copy and notifies
 * observers. Rows show the channel name, plus a location icon only for the user-location channel.
 */
package com.obdaro.android.ui.weather.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obdaro.android.ui.weather.view.fragments.WeatherSearchFragment;
import com.obdaro.mlndata.channels.lookups.ChannelNameLookup;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.google.common.collect.ImmutableList;
import com.newssynergy.farm.R;

import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class WeatherSearchAdapter extends BaseAdapter implements Filterable {

    private final Filter channelLookupFilter;
    private List<WeatherContentChannel> channels;
    /**
     * Starts empty, so a short query before setDefaultChannels is called yields no rows.
     */
    private List<WeatherContentChannel> defaultChannels = Collections.emptyList();

    {
        channels = Collections.emptyList();
    }

    public WeatherSearchAdapter(ChannelNameLookup<WeatherContentChannel> channelNameLookup) {
        channelLookupFilter = new ChannelLookupFilter(channelNameLookup);
    }

    public void setDefaultChannels(List<WeatherContentChannel> defaultChannels) {
        // One copy is shared by both fields, so later changes to the caller's list do not reach
        // the adapter.
        this.defaultChannels = channels = ImmutableList.copyOf(defaultChannels);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the channel id's hashCode, so the same channel keeps its id across
        // different filter results.
        return channels.get(position).getId().hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dropdown_item_1line_end_image, parent, false);
        }

        WeatherContentChannel channel = channels.get(position);

        TextView channelName = convertView.findViewById(R.id.item_name);
        channelName.setText(channel.getName());

        // Resource 0 clears the image, so a recycled row that showed the location icon loses it
        // for ordinary channels.
        int localIconOrDefault = channel instanceof WeatherSearchFragment.UserLocationChannel ? R.drawable.ic_location_24dp : 0;
        ImageView locationIcon = convertView.findViewById(R.id.item_icon);
        locationIcon.setImageResource(localIconOrDefault);
        locationIcon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(parent.getContext(), R.color.colorPrimary)));

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return channelLookupFilter;
    }

    private class ChannelLookupFilter extends Filter {
        private final ChannelNameLookup<WeatherContentChannel> lookup;

        public ChannelLookupFilter(ChannelNameLookup<WeatherContentChannel> channelNameLookup) {
            this.lookup = channelNameLookup;
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            List<WeatherContentChannel> matchedChannels;

            // The text field filters on any length, so an empty query reaches here and falls back
            // to the defaults.
            String query = constraint.toString();
            // queries shorter than 3 characters fall back to the default channels
            if (query.length() < 3) {
                // For example, "Lo" (2 characters) shows the defaults, while "Lon" triggers a
                // lookup.
                matchedChannels = defaultChannels;
            } else {
                // toList gathers every emitted channel, and blocking on single() is acceptable
                // because filtering runs on a worker thread. onErrorReturn makes a failed lookup
                // show an empty list instead of throwing.
                matchedChannels = lookup.lookupChannelByName(query)
                        .toList()
                        .onErrorReturn(new Func1<Throwable, List<WeatherContentChannel>>() {
                            @Override
                            public List<WeatherContentChannel> call(Throwable throwable) {
                                return Collections.emptyList();
                            }
                        }).toBlocking().single();
            }

            Filter.FilterResults result = new Filter.FilterResults();
            result.values = matchedChannels;
            result.count = matchedChannels.size();
            return result;
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // The selected channel's name is the text placed into the search field.
            if (resultValue instanceof WeatherContentChannel)
                return ((WeatherContentChannel) resultValue).getName();
            else
                return super.convertResultToString(resultValue);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Null values clear the dropdown rather than keeping the old rows.
            if (results.values != null) {
                channels = ImmutableList.copyOf((List<WeatherContentChannel>) results.values);
            } else {
                channels = ImmutableList.of();
            }

            notifyDataSetChanged();
        }
    }
}

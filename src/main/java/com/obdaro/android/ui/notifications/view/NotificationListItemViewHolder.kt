/*
 * Renders one notification row with its title, image, audience label, publication time and a bell
 * for following the row's push channel. setData fills the views from ArticleItemData, decides
 * whether the bell is shown, and then listens to the push stream so the bell keeps matching the
 * stored subscription state. Bell taps go through setFollowing, which subscribes or unsubscribes
 * and then re-reads the real state before redrawing. Row taps call presenter.navigate(), and the
 * overridden navigate starts the target screen. detach ends the push-stream listener.
 */
package com.obdaro.android.ui.notifications.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.newssynergy.farm.R

import com.obdaro.android.data.article.ArticleItemData
import com.obdaro.android.data.extensions.getSetting
import com.obdaro.android.data.push.Subscribable
import com.obdaro.android.ui.application.AppStateManager
import com.obdaro.android.ui.application.ModuleManager
import com.obdaro.android.ui.navigation.MlnUriIntents
import com.obdaro.android.ui.notifications.viewmodel.NotificationListPresenter
import com.obdaro.android.ui.utils.DividerDecoration
import com.obdaro.android.ui.utils.formatters.DateFormatter
import com.obdaro.mlndata.channels.PushManager
import com.obdaro.mlndata.content.ChannelType
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.ixrotor.android.mln.kotlin.extensions.bindView
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.squareup.picasso.Picasso

import java.util.Locale

import org.threeten.bp.Instant
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.ChronoUnit

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * hasChannels decides whether a non-weather row may show its audience label; weather rows can show
 * it either way.
 */
class NotificationListItemViewHolder(
        itemView: View,
        private val hasChannels: Boolean
) : PresentableViewHolder<NotificationListPresenter.View, NotificationListPresenter>(itemView),
        NotificationListPresenter.View,
        DividerDecoration.Dividable,
        Subscribable {
    /**
     * Creates the holders for an adapter, passing the same hasChannels flag to each one. The
     * layout is inflated with attachToRoot set to false, so the parent is used only for layout
     * params.
     */
    class Factory(
            private val hasChannels: Boolean
    ) : ViewHolderFactory<NotificationListItemViewHolder> {
        override fun getViewHolderType() = NotificationListItemViewHolder::class.java

        override fun createViewHolder(parent: ViewGroup): NotificationListItemViewHolder =
                NotificationListItemViewHolder(
                        LayoutInflater.from(parent.context).inflate(R.layout.view_notification_tease,
                                parent,
                                false),
                        hasChannels
                )
    }

    /**
     * The id of the channel corresponding to the item
     * that this ViewHolder is presenting.
     */
    private var channelId: String? = null

    /**
     * The channel type for the channel corresponding to the item
     * that this ViewHolder is presenting.
     */
    private var channelType: ChannelType? = null

    /**
     * Push-stream listener for the current binding: replaced on each setData and cleared by
     * detach.
     */
    private var subscription: Subscription? = null

    val tabColor: Int? = null

    private val titleView: TextView = itemView.bindView(coil.base.R.id.title)
    private val imageView: ImageView = itemView.bindView(com.wsi.mapsdk.R.id.image)
    private val topicNameView: TextView = itemView.bindView(R.id.push_audience_name)
    private val timeView: TextView = itemView.bindView(R.id.pub_time)
    private val bellView: ImageView = itemView.bindView(R.id.bell)
    private val textSeparatorView: View = itemView.bindView(R.id.view_notification_tease_text_dot_separator)

    /**
     * Last subscription state read for channelId; configureBell draws the bell from this flag.
     */
    private var isFollowing: Boolean = false

    /**
     * Both bell drawables are loaded once per holder and reused on every redraw.
     */
    private val onBell = ContextCompat.getDrawable(context, R.drawable.ic_notification_on)
    private val offBell = ContextCompat.getDrawable(context, R.drawable.notification_bell_off)

    init {
        itemView.setOnClickListener { presenter?.navigate() }
        bellView.setOnClickListener { toggleFollowing() }
    }

    private fun toggleFollowing() {
        setFollowing(!isFollowing)
    }

    /**
     * Acts only when the requested state differs from isFollowing. After the subscribe or
     * unsubscribe call, isFollowing is re-read from the helpers rather than copied from
     * shouldFollow, so the bell shows what was actually stored. Example: isFollowing is false and
     * the user taps, so subscribeToTopic runs; if isSubscribedToTopic then returns true, the "on"
     * bell and its description are set. With a null channelId or channelType, the state stays as
     * it was.
     */
    private fun setFollowing(shouldFollow: Boolean) {
        if (shouldFollow != isFollowing) {
            if (channelId != null) {
                when (channelType) {
                    null -> Unit
                    ChannelType.WEATHER -> {
                        if (shouldFollow) subscribeToWeatherChannel(context, channelId!!) else unsubscribeFromWeatherChannel(context, channelId!!)
                        isFollowing = isSubscribedToWeatherChannel(context, channelId!!)
                    }
                    else -> {
                        if (shouldFollow) subscribeToTopic(context, channelId!!) else unsubscribeFromTopic(context, channelId!!)
                        isFollowing = isSubscribedToTopic(context, channelId!!)
                    }
                }
            }
        }
        // Runs even when nothing changed, so calling with the current state just redraws the bell.
        configureBell()
    }

    private fun hideBell() {
        bellView.visibility = View.GONE
    }

    private fun showBell() {
        bellView.visibility = View.VISIBLE
    }

    private fun configureBell() {
        if (isFollowing) {
            bellView.setImageDrawable(onBell)
            bellView.contentDescription = bellView.context.getString(R.string.cd_push_alerts_enabled)
        } else {
            bellView.setImageDrawable(offBell)
            bellView.contentDescription = bellView.context.getString(R.string.cd_push_alerts_disabled)
        }
    }

    override fun setData(data: ArticleItemData, isWeatherEnabled: Boolean) {
        // Stops the previous binding's listener so a recycled holder does not refresh the bell
        // from an older channel.
        subscription?.unsubscribe()

        channelId = data.contentData.pushInfo?.channelId

        channelType = data.contentData.pushInfo?.channelType

        // Label precedence: "main-topic" uses the item's audienceName, then the
        // MAIN_TOPIC_AUDIENCE_NAME setting, then the "name" setting. Weather and topic channels
        // use the looked-up channel name. Any null result falls through to pushInfo.sourceName and
        // then to audienceName. Example: a TOPIC row whose channel lookup returns null shows
        // sourceName.
        val audienceName: String? = when {
            channelId == "main-topic" -> AppStateManager.appData.settings.let { settings ->
                data.contentData.audienceName ?: settings.getSetting("MAIN_TOPIC_AUDIENCE_NAME") ?: settings.getSetting(
                        "name")
            }
            channelType == ChannelType.WEATHER -> channelId?.let { getWeatherChannel(it) }?.channel?.name
            channelType == ChannelType.TOPIC -> channelId?.let { getTopicChannel(it) }?.channel?.name
            else -> null
        }
                ?: data.contentData.pushInfo?.sourceName
                ?: data.contentData.audienceName

        titleView.bindOrHide(data.contentData.title) { text = it }

        Picasso.get().load(data.image?.url)
                .fit()
                .centerCrop()
                .placeholder(ContextCompat.getDrawable(context, R.drawable.image_placeholder)!!)
                .into(imageView)

        topicNameView.let { tv ->
            tv.visibility = if ((hasChannels || channelType == ChannelType.WEATHER) && !audienceName.isNullOrEmpty()) {
                tv.text = audienceName.uppercase(Locale.getDefault())
                View.VISIBLE
            } else {
                tv.text = ""
                View.GONE
            }
            textSeparatorView.visibility = tv.visibility
        }

        // Both times are truncated to the day in the system zone. Example: an item published
        // earlier today gets elapsed time, while one from 23:00 yesterday gets the time of day.
        timeView.bindOrHide(data.contentData.pubEpoch) {
            text = if (ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS) ==
                    ZonedDateTime.ofInstant(Instant.ofEpochMilli(it), ZoneOffset.systemDefault()).truncatedTo(ChronoUnit.DAYS)) {
                DateFormatter.formatElapsedTime(resources, it)
            } else {
                DateFormatter.getTimeOfDay(it)
            }
        }

        val pushModule = ModuleManager.pushModule
        // The bell is shown only when app and device both support push and channelId and
        // channelType are both set. The channel must also be tracked, and weather rows
        // additionally need isWeatherEnabled. setFollowing gets the stored state; if isFollowing
        // from an earlier binding differs, the matching subscribe or unsubscribe call runs before
        // the state is re-read.
        if (pushModule.doesAppSupportPush() &&
                pushModule.doesDeviceSupportPush()) {
            if (channelId != null && channelType != null) {
                when (channelType) {
                    ChannelType.WEATHER -> {
                        if (isWeatherEnabled) {
                            if (isTrackingWeatherChannel(channelId!!)) {
                                showBell()
                                setFollowing(isSubscribedToWeatherChannel(context, channelId!!))
                            } else {
                                hideBell()
                            }
                        } else {
                            hideBell()
                        }
                    }
                    ChannelType.TOPIC -> {
                        if (isTrackingTopic(channelId!!)) {
                            showBell()
                            setFollowing(isSubscribedToTopic(context, channelId!!))
                        } else {
                            hideBell()
                        }
                    }
                    else -> hideBell()
                }
            } else {
                hideBell()
            }
        } else {
            hideBell()
        }

        // re-read the subscription state and refresh the bell while push updates are requested
        if (bellView.visibility == View.VISIBLE) {
            // Results are observed on the main thread because the handler changes views. Only
            // REQUESTING updates are handled. isFollowing is set before setFollowing, so
            // setFollowing sees no difference and only redraws the bell. Channel types other than
            // WEATHER and TOPIC read as not following.
            subscription = pushStreamObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (it.state == PushManager.UpdateResult.State.REQUESTING) {
                            if (channelType != null && channelId != null) {
                                isFollowing = when (channelType) {
                                    ChannelType.WEATHER -> isSubscribedToWeatherChannel(context, channelId!!)
                                    ChannelType.TOPIC -> isSubscribedToTopic(context, channelId!!)
                                    else -> false
                                }
                                setFollowing(isFollowing)
                            }
                        }
                    }
        }
    }

    /**
     * Builds the intent from the click action's screen type and content URI plus the fallback URL,
     * and starts it from the row's context.
     */
    override fun navigate(clickAction: ClickAction, fallbackUrl: String?) {
        context.startActivity(MlnUriIntents.forScreen(
                context,
                clickAction.screenType,
                clickAction.contentUri,
                fallbackUrl))
    }

    /**
     * Setting the field to null makes the next setData's unsubscribe call a no-op.
     */
    override fun detach() {
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * Each row is dividable and gets its divider below it, with zero offset.
     */
    override val direction: DividerDecoration.Dividable.Direction get() = DividerDecoration.Dividable.Direction.BOTTOM

    override val offset: Int get() = 0

    override val isDividable: Boolean get() = true
}

/*
 * Binds one push-topic card: a channel name, a round channel image and a follow button whose look
 * follows the following state. setData stores the item and asks PushManager whether the channel is
 * a main topic, then configureView wires the button, starts the image load and draws the button. A
 * tap goes through toggleFollowing to the presenter's subscribe or unsubscribe. isFollowingChannel
 * and the button change only when the presenter calls setFollowing back. The Picasso callback
 * replaces the loaded bitmap with a rounded copy and hides the star placeholder.
 */
package com.obdaro.android.ui.subscription.view

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.subscription.viewmodel.PushTopicPresenter
import com.obdaro.android.ui.utils.CustomColorManager
import com.obdaro.mlndata.channels.PushManager
import com.ixrotor.android.mln.kotlin.extensions.getContext
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import timber.log.Timber
import kotlin.math.max

class CardPushTopicViewHolder(itemView: View) :
    PresentableViewHolder<PushTopicPresenter.View, PushTopicPresenter>(itemView),
    PushTopicPresenter.View {

    private var imageUrl: String? = null
    /**
     * Each lookup fails during construction with an IllegalStateException naming the resource
     * entry if the layout lacks the id or the view has another type.
     */
    private val imageView: ImageView = itemView.findViewById<View>(R.id.image_placeholder) as? ImageView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.image_placeholder)} and type ImageView")
    private val imageViewStar: ImageView = itemView.findViewById<View>(R.id.view_push_topic_bar_image_placeholder_star) as? ImageView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.view_push_topic_bar_image_placeholder_star)} and type ImageView")
    private val followButton: TextView = itemView.findViewById<View>(R.id.follow_button) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.follow_button)} and type TextView")
    private val channelNameView: TextView = itemView.findViewById<View>(R.id.channel_name) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.channel_name)} and type TextView")
    private var isFollowingChannel = false

    /**
     * Set on every setData from PushManager, so the isMainTopic argument of setData has no effect
     * in this holder.
     */
    var isMainTopic = false ; private set
    var isFirst = false ; private set

    /**
     * Bundled drawable shown instead of the remote image for main topics; null for every other
     * channel.
     */
    private var resId: Int? = null

    private val picassoCallBack = object: Callback {
        override fun onSuccess() {
            // Assumes Picasso left a BitmapDrawable in the view. The radius is half the longer
            // side, so a 120x120 bitmap gets radius 60 and shows as a full circle.
            val drawable = imageView.drawable as BitmapDrawable
            val bitmap = drawable.bitmap
            val roundedDrawable =
                    RoundedBitmapDrawableFactory.create(getContext().resources, bitmap)
            roundedDrawable.cornerRadius = max(bitmap.width, bitmap.height) / 2.0f
            imageView.setImageDrawable(roundedDrawable)
            // The star is hidden only once a real image arrives; on error it stays visible.
            imageViewStar.visibility = View.INVISIBLE
        }

        override fun onError(e: Exception?) {
            Timber.e("failed to put image into view")
        }

    }

    /**
     * Runs on each bind of a recycled holder, so every field it sets is overwritten per item;
     * shouldEnableView and isMainTopic are not read.
     */
    override fun setData(data: PushTopicData, shouldEnableView: Boolean, isMainTopic: Boolean?, isFirstInList: Boolean?) {
        imageUrl = data.imageUrl
        isFirst = isFirstInList ?: false

        // set name
        channelNameView.text = data.channelName ?: "Name Unavailable"

        // Set Main Topic
        if (PushManager.isMainTopic(data.channelId)) {
            this.isMainTopic = true
            resId = R.drawable.icon
        } else {
            this.isMainTopic = false
            resId = null
        }

        configureView()
    }

    private fun configureView() {
        // Replaces the listener from any earlier bind, so each button has exactly one handler.
        followButton.setOnClickListener {
            toggleFollowing()
        }
        configureImage()
        updateButtonState()
    }

    private fun configureImage() {
        imageViewStar.visibility = View.VISIBLE
        // A main topic's bundled icon is loaded only when the item also has an image URL. With no
        // URL, the pending Picasso request is cancelled so that a late result for a previous item
        // cannot overwrite the tinted circle.
        imageUrl?.let {
            loadImage(it, resId)
        } ?: run {
            Picasso.get().cancelRequest(imageView)
            val color = ContextCompat.getColor(getContext(), R.color.colorPrimary)
            val drawable = CustomColorManager.getDrawable(getContext(), R.drawable.circle_background, color)
            imageView.setImageDrawable(drawable)
        }
    }

    private fun loadImage(url: String?, resId: Int? = null) {
        this.resId = resId
        imageUrl = url

        val placeholderDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_topic_image)

        // resId takes priority over url, so a main topic shows the bundled icon even when a URL is
        // present.
        val creator = if (resId != null) {
            Picasso.get()
                    .load(resId)
        } else {
            Picasso.get()
                    .load(url)
        }

        creator.placeholder(placeholderDrawable!!)
                .fit()
                .centerCrop()
                .into(imageView, picassoCallBack)
    }

    private fun updateButtonState() {
        val buttonBackground: Drawable?
        val textColor: Int
        val textId: Int

        if (!isFollowingChannel) {
            buttonBackground = AppCompatResources.getDrawable(getContext(), R.drawable.button_rounded_background)
            (buttonBackground as GradientDrawable).setColor(
                    ContextCompat.getColor(getContext(), R.color.colorPrimary))
            textId = R.string.follow
            textColor = R.color.background
        } else {
            buttonBackground = AppCompatResources.getDrawable(getContext(), R.drawable.button_disabled_background)
            textId = R.string.unfollow
            textColor = R.color.colorPrimary
        }

        followButton.background = buttonBackground
        followButton.setText(textId)
        followButton.setTextColor(ContextCompat.getColor(getContext(), textColor))
    }

    private fun toggleFollowing() {
        // The inequality check in subscribe always passes here, since the target is the negation
        // of the current state. The button redraws only when setFollowing is later called.
        subscribe(!isFollowingChannel)
    }

    private fun subscribe(shouldFollow: Boolean) {
        if (shouldFollow != isFollowingChannel) {
            if (shouldFollow) {
                presenter?.subscribe(getContext())
            } else {
                presenter?.unsubscribe(getContext())
            }
        }
    }

    override fun detach() {}

    override fun setFollowing(shouldFollow: Boolean) {
        isFollowingChannel = shouldFollow
        updateButtonState()
    }

    override fun setIsFirst(isFirst: Boolean) {
        this.isFirst = isFirst
    }

    override fun setEnabled(shouldEnableView: Boolean) {

    }

    class Factory: ViewHolderFactory<CardPushTopicViewHolder> {
        /**
         * attachToRoot is false because the list attaches the item view itself, while parent still
         * supplies the context and layout params.
         */
        override fun createViewHolder(parent: ViewGroup): CardPushTopicViewHolder {
            return CardPushTopicViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.view_push_topic_card, parent, false))
        }

        override fun getViewHolderType(): Class<CardPushTopicViewHolder> {
            return CardPushTopicViewHolder::class.java
        }
    }
}

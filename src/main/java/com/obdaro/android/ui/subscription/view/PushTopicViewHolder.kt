/*
 * Binds one push-topic row whose follow control is a switch, or a text label when the topic cannot
 * be toggled. setData first undoes layout changes left by a previous bind and reads the following
 * state from the presenter. It then adjusts the row by topic type: weather rows hide the image and
 * move the name into its place, main news topics use a bundled icon, and other types are disabled.
 * configureView then loads or replaces the image, and configureSwitch picks the control's state.
 * setFollowing and setEnabled redraw only what depends on them.
 */
package com.obdaro.android.ui.subscription.view

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import com.obdaro.android.data.push.data.PushType
import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.subscription.model.PushTopicData
import com.obdaro.android.ui.subscription.viewmodel.PushTopicPresenter
import com.obdaro.mlndata.channels.PushManager
import com.google.android.material.materialswitch.MaterialSwitch
import com.ixrotor.android.mln.kotlin.extensions.getContext
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import rx.Subscription
import timber.log.Timber
import kotlin.math.max

class PushTopicViewHolder(itemView: View):
    PresentableViewHolder<PushTopicPresenter.View, PushTopicPresenter>(itemView),
        PushTopicPresenter.View{

    private var imageUrl: String? = null
    private val imageView: ImageView = itemView.findViewById<View>(R.id.image_placeholder) as? ImageView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.image_placeholder)} and type ImageView")
    private val imageViewStar: ImageView = itemView.findViewById<View>(R.id.view_push_topic_bar_image_placeholder_star) as? ImageView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.view_push_topic_bar_image_placeholder_star)} and type ImageView")
    private val channelNameView: TextView = itemView.findViewById<View>(R.id.channel_name) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.channel_name)} and type TextView")
    /**
     * Captured once at construction so that resetView can undo the re-anchoring that weather rows
     * apply to the name.
     */
    private val initialNameParams: ViewGroup.LayoutParams? = channelNameView.layoutParams
    /**
     * Null for non-weather rows, otherwise the weather flag from the data. The switch listener
     * lets null through like true, while the not-supported test in configureSwitch treats null
     * like false.
     */
    private var weatherEnabled: Boolean? = null
    private val followSwitch: MaterialSwitch = (itemView.findViewById<View>(R.id.follow_switch) as? MaterialSwitch
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.follow_switch)} and type MaterialSwitch")).apply {
        // user toggles only count while the row is enabled and weather alerts are not turned off
        setOnCheckedChangeListener { _, isChecked ->
            if (isViewEnabled) {
                // The listener also fires when configureSwitch sets isChecked. In enabled states
                // it sets the value to isFollowingChannel, so the check in subscribe makes the
                // call a no-op. In the disabled state isViewEnabled is false, so the change is
                // ignored.
                if (weatherEnabled != false) {
                    subscribe(isChecked)
                }
            }
        }
    }
    private val switchTextView: TextView = (itemView.findViewById<View>(R.id.switch_text) as? TextView
        ?: error("Unable to find view with id ${itemView.resources.getResourceEntryName(R.id.switch_text)} and type TextView")).apply {
        visibility = View.GONE
    }
    private var subscription: Subscription? = null
    private var isFollowingChannel = false

    var isMainTopic = false ; private set
    var isFirst = false ; private set

    private var resId: Int? = null

    /**
     * Set by setData and setEnabled, and forced to false for PushType.OTHER rows.
     */
    private var isViewEnabled = true

    private fun subscribe(shouldFollow: Boolean) {
        if (shouldFollow != isFollowingChannel){
            if(shouldFollow){
                presenter?.subscribe(getContext())
            }else{
                presenter?.unsubscribe(getContext())
            }
        }
    }

    /**
     * Holders are recycled, and a weather row leaves the image invisible and the name anchored to
     * the image's start. Without this reset, that layout would carry over to the next item.
     */
    private fun resetView() {
        imageView.visibility = View.VISIBLE
        channelNameView.layoutParams = initialNameParams
    }

    /**
     * setFollowing passes false, so a follow change redraws the switch without reloading the
     * image.
     */
    private fun configureView(withImage: Boolean) {
        if(withImage) {
            configureImage()
        }
        configureSwitch()
    }

    private fun configureImage() {
        imageViewStar.visibility = View.VISIBLE
        // Disabled rows cancel any pending load so that a late result cannot replace the tinted
        // circle.
        if (isViewEnabled) {
            loadImage(imageUrl, resId)
        } else {
            Picasso.get().cancelRequest(imageView)
            val color = ContextCompat.getColor(itemView.context, R.color.colorPrimary)
            val drawable = AppThemeTinter.getDrawable(getContext(), R.drawable.circle_background, color)
            imageView.setImageDrawable(drawable)
        }
    }

    private fun configureSwitch() {
        // Branches are checked in order: a main-topic icon always wins with a fixed label, then
        // the disabled state, then unsupported weather, then the following state. For example, a
        // weather row with weatherEnabled false shows the not_supported label whether or not it is
        // enabled, while with true it shows a switch.
        if (resId != null) {
            followSwitch.visibility = View.GONE
            switchTextView.visibility = View.VISIBLE
            switchTextView.setText(R.string.default_text)
            switchTextView.setTextColor(Color.parseColor("#ffC6C5C5"))
        } else if (!isViewEnabled) {
            // imageView is INVISIBLE only after the weather branch of setData, because resetView
            // makes it visible on every bind; this therefore tests for a weather row.
            if (imageView.visibility == View.INVISIBLE && weatherEnabled != true) {
                followSwitch.visibility = View.GONE
                switchTextView.visibility = View.VISIBLE
                switchTextView.setText(R.string.not_supported)
                switchTextView.setTextColor(Color.parseColor("#ff1b1b1b"))
            } else {
                followSwitch.visibility = View.VISIBLE
                followSwitch.isChecked = false
                followSwitch.isEnabled = false
                switchTextView.visibility = View.GONE
            }
        } else if (imageView.visibility == View.INVISIBLE && weatherEnabled != true) {
            followSwitch.visibility = View.GONE
            switchTextView.visibility = View.VISIBLE
            switchTextView.setText(R.string.not_supported)
            switchTextView.setTextColor(Color.parseColor("#ff1b1b1b"))
        } else if (isFollowingChannel) {
            followSwitch.visibility = View.VISIBLE
            followSwitch.isChecked = true
            followSwitch.isEnabled = true
            switchTextView.visibility = View.GONE
        } else {
            followSwitch.visibility = View.VISIBLE
            followSwitch.isChecked = false
            followSwitch.isEnabled = true
            switchTextView.visibility = View.GONE
        }
    }

    private fun loadImage(url: String?, resId: Int? = null) {
        this.resId = resId
        imageUrl = url

        val placeholderDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_topic_image)

        // A main news topic loads its bundled icon instead of the URL.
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

    override fun setIsFirst(isFirst: Boolean) {
        this.isFirst = isFirst
    }

    override fun setFollowing(shouldFollow: Boolean) {
        isFollowingChannel = shouldFollow
        configureView(false)
    }

    override fun setData(
        data: PushTopicData,
        shouldEnableView: Boolean,
        isMainTopic: Boolean?,
        isFirstInList: Boolean?
    ) {
        // Must run before the type branch below, which re-applies the layout change for weather
        // rows.
        resetView()

        isViewEnabled = shouldEnableView

        presenter?.let {
            isFollowingChannel = it.isFollowing(getContext())
        } ?: run {
            isFollowingChannel = false
        }

        this.isMainTopic = isMainTopic ?: false
        isFirst = isFirstInList ?: false
        // These resets clear state from the previous item, so a recycled holder does not keep
        // another topic's icon, weather flag or subscription.
        resId = null

        imageUrl = data.imageUrl
        weatherEnabled = null
        subscription?.unsubscribe()
        subscription = null

        // set name
        channelNameView.text = data.channelName ?: "Name Unavailable"

        // Set Up Weather Specific Setup
        when(data.type) {
            PushType.WEATHER -> {
                weatherEnabled = data.weatherEnabled
                imageView.visibility = View.INVISIBLE
                // Copies the current params so that only the start constraint changes. The name
                // then starts at the image's start edge, over the space the invisible image still
                // occupies.
                val lp = ConstraintLayout.LayoutParams(channelNameView.layoutParams as ConstraintLayout.LayoutParams)
                lp.startToStart = imageView.id
                channelNameView.layoutParams = lp
            }
            PushType.NEWS -> {
                // Set Main Topic
                if (PushManager.isMainTopic(data.channelId)) {
                    this.isMainTopic = true
                    resId = R.drawable.icon
                }
            }
            PushType.OTHER -> {
                // Overrides shouldEnableView, so these rows show the tinted circle and an
                // unchecked, disabled switch until setEnabled is called.
                isViewEnabled = false
            }
        }

        configureView(true)
    }

    override fun setEnabled(shouldEnableView: Boolean) {
        isViewEnabled = shouldEnableView
        // Reloads the image as well, because configureImage chooses between the remote image and
        // the tinted circle by the enabled state.
        configureView(true)
    }

    private val picassoCallBack = object: Callback {
        override fun onSuccess() {
            val drawable = imageView.drawable as BitmapDrawable
            val bitmap = drawable.bitmap
            val roundedDrawable =
                RoundedBitmapDrawableFactory.create(getContext().resources, bitmap)
            // The radius is half the longer side, so a 100x60 bitmap gets radius 50; the star
            // placeholder is hidden only on success.
            roundedDrawable.cornerRadius = max(bitmap.width, bitmap.height) / 2.0f
            imageView.setImageDrawable(roundedDrawable)
            imageViewStar.visibility = View.INVISIBLE
        }

        override fun onError(e: Exception?) {
            Timber.e("failed to put image into view")
        }

    }

    override fun detach() {}

    /**
     * Factory to construct the PushTopicViewHolder
     */
    class Factory : ViewHolderFactory<PushTopicViewHolder> {
        override fun getViewHolderType(): Class<PushTopicViewHolder> {
            return PushTopicViewHolder::class.java
        }

        override fun createViewHolder(parent: ViewGroup): PushTopicViewHolder {
            // attachToRoot is false so that the list attaches the row itself, while parent still
            // supplies the layout params.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_push_topic_bar, parent, false)

            return PushTopicViewHolder(view)
        }
    }
}

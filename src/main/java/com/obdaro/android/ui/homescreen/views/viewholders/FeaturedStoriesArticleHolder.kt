/*
 * Binds one story row inside a list card. setStory makes the row visible, fills the title and
 * body, and loads the story image with Picasso, while hide takes the row out of layout. The
 * media-type badge shows only for video stories. A video with no image URL falls back to a default
 * still from string resources, while other media types pass the URL to bindOrHide. The owning card
 * keeps one holder per inflated row and reuses it across stories, so each setStory call must reset
 * every view it touches.
 */
package com.obdaro.android.ui.homescreen.views.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obdaro.android.ui.homescreen.model.NewsListData
import com.obdaro.mlndata.content.impl.MediaItem
import com.google.android.material.imageview.ShapeableImageView
import com.ixrotor.android.mln.kotlin.extensions.bindOrHide
import com.newssynergy.farm.R
import com.squareup.picasso.Picasso

class FeaturedStoriesArticleHolder(
        val itemView: View
) {

    private val titleView = itemView.findViewNotNull<TextView>(R.id.article_title)
    private val bodyView = itemView.findViewNotNull<TextView>(R.id.article_body)
    private val imageView = itemView.findViewNotNull<ShapeableImageView>(R.id.article_image)
    private val mediaTypeImageView = itemView.findViewNotNull<ImageView>(R.id.article_media_type)

    fun setStory(story: NewsListData.Story) {
        // This undoes an earlier hide(), because the same holder can be given a new story after
        // being hidden.
        itemView.visibility = View.VISIBLE
        titleView.text = story.title
        bodyView.bindOrHide(story.body) { text = it }
        when (story.mediaType) {
            MediaItem.MediaType.VIDEO -> {
                val targetCreator = Picasso.get()
                        .load(story.imageUrl
                                ?: itemView.context.resources.getString(R.string.default_video_still))
                        .centerCrop()
                        .fit()
                targetCreator.placeholder(ContextCompat.getDrawable(itemView.context,
                        R.drawable.image_placeholder)!!)
                        .into(imageView)
                mediaTypeImageView.visibility = View.VISIBLE
            }
            else -> {
                imageView.bindOrHide(story.imageUrl) { inspector, s ->
                    val targetCreator = Picasso.get()
                            .load(s)
                            .centerCrop()
                            .fit()
                    targetCreator.placeholder(ContextCompat.getDrawable(itemView.context,
                            R.drawable.image_placeholder)!!)
                            .into(inspector)
                }
                // The badge is cleared here because a reused row may have shown a video story
                // before.
                mediaTypeImageView.visibility = View.GONE
            }
        }
    }

    fun hide() {
        itemView.visibility = View.GONE
    }
}

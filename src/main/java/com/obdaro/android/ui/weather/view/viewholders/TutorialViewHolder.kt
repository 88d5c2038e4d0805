/*
 * Shows one of two tutorial cards in a weather stream and sends the user's choice on to a stream
 * router acceptor. The Factory inflates the cell layout and gives each holder the same acceptor.
 * setContent fills the title, body and buttons for the given tutorial kind. Button taps go to the
 * bound presenter, and acceptTutorial and dismissTutorial pass the data on to the acceptor.
 */
package com.obdaro.android.ui.weather.view.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import coil.base.R

import com.obdaro.android.ui.components.utils.AppThemeTinter
import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.obdaro.android.ui.weather.viewmodel.TutorialPresenter
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.kotlin.extensions.findViewByIdOrThrow
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.StreamRouter
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory

class TutorialViewHolder(itemView: View, private val acceptor: StreamRouter.Acceptor) :
    PresentableViewHolder<TutorialPresenter.View, TutorialPresenter>(itemView),
    TutorialPresenter.View {

    private val titleView = itemView.findViewByIdOrThrow<TextView>(R.id.title)
    private val contentView = itemView.findViewByIdOrThrow<TextView>(com.wsi.mapsdk.R.id.content)
    /**
     * The background is tinted with the button's default text colour, so the fill follows the text
     * colour. A tap with no presenter bound does nothing because of the safe call.
     */
    private val dismissButton = itemView.findViewByIdOrThrow<Button>(com.newssynergy.farm.R.id.button_dismiss).apply {
        background = AppThemeTinter.colorizeDrawable(background, textColors.defaultColor)
        setOnClickListener {
            presenter?.dismiss()
        }
    }
    private val acceptButton = itemView.findViewByIdOrThrow<Button>(com.newssynergy.farm.R.id.button_accept).apply {
        setOnClickListener {
            presenter?.accept()
        }
    }
    private var isIconTintable = true

    override fun setContent(data: TutorialStreamData) {
        when (data) {
            // The alerts card hides the dismiss button and sets no dismiss text, so accepting is
            // the only action offered.
            TutorialStreamData.INFORM_ALERTS -> {
                titleView.text = context.getString(com.newssynergy.farm.R.string.tutorial_notification_title)
                contentView.text = context.getString(com.newssynergy.farm.R.string.tutorial_notification_content)
                dismissButton.visibility = View.GONE
                acceptButton.text = context.getString(com.newssynergy.farm.R.string.tutorial_notification_accept)
                isIconTintable = false
            }
            // Visibility is set back to VISIBLE here because a recycled holder may still have the
            // dismiss button hidden from an earlier alerts card.
            TutorialStreamData.REQUEST_LOCATION -> {
                titleView.text = context.getString(com.newssynergy.farm.R.string.tutorial_location_title)
                contentView.text = context.getString(com.newssynergy.farm.R.string.tutorial_location_summary)
                dismissButton.text = context.getString(com.newssynergy.farm.R.string.tutorial_location_dismiss)
                dismissButton.visibility = View.VISIBLE
                dismissButton.setOnClickListener { presenter?.dismiss() }
                acceptButton.text = context.getString(com.newssynergy.farm.R.string.tutorial_location_accept)
                acceptButton.setOnClickListener { presenter?.accept() }
                isIconTintable = true
            }
        }
    }

    /**
     * Hands the tutorial data to the acceptor unchanged.
     */
    override fun acceptTutorial(data: TutorialStreamData) {
        acceptor.acceptData(data)
    }

    /**
     * Passes the data to the acceptor's dismiss path rather than its accept path.
     */
    override fun dismissTutorial(data: TutorialStreamData) {
        acceptor.dismissData(data)
    }

    class Factory(private val acceptor: StreamRouter.Acceptor) : ViewHolderFactory<TutorialViewHolder> {
        override fun getViewHolderType() = TutorialViewHolder::class.java
        /**
         * attachToRoot is false because the list adds the returned view to the parent itself;
         * parent is still passed so the layout params are resolved.
         */
        override fun createViewHolder(parent: ViewGroup): TutorialViewHolder {
            return TutorialViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(com.newssynergy.farm.R.layout.view_tutorial_cell, parent, false),
                acceptor
            )
        }
    }
}

/*
 * Shows a theme-colored button cell in a stream list and reports clicks to the hosting screen.
 * setData colors the background with the app tint and sets white text. On click, it passes the
 * data's purpose to the context, but only when that context implements ButtonActivity. The Factory
 * inflates the cell layout and reports the holder class to the adapter.
 */
package com.obdaro.android.ui.alertcustomization.view

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obdaro.android.ui.alertcustomization.data.ButtonData
import com.obdaro.android.ui.alertcustomization.viewmodel.ButtonPresenter
import com.obdaro.android.ui.application.AppStateManager
import com.ixrotor.android.mln.kotlin.extensions.context
import com.ixrotor.android.mln.streams.adapter.PresentableViewHolder
import com.ixrotor.android.mln.streams.adapter.ViewHolderFactory
import com.newssynergy.farm.R

class ButtonViewHolder(itemView: View) : PresentableViewHolder<ButtonPresenter.View, ButtonPresenter>(itemView), ButtonPresenter.View {

  /**
   * Looked up once at construction. A layout without a TextView under this id fails immediately
   * with an exception naming the id.
   */
  private val button: TextView = itemView.findViewById<View>(R.id.button) as? TextView
    ?: throw IllegalStateException("Unable to find view with id " + itemView.resources.getResourceEntryName(R.id.button) + " and type TextView")


  override fun setData(data: ButtonData) {
    val color = AppStateManager.getAppThemeTinter().color
    button.setBackgroundColor(color)
    button.text = data.text
    button.setTextColor(Color.WHITE)
    // Clicks do nothing when the context does not implement ButtonActivity.
    button.setOnClickListener { context.let { if (it is ButtonActivity) it.onButtonPressed(data.purpose) } }
  }

  /**
   * Implemented by the screen hosting the list to receive which kind of button was pressed.
   */
  interface ButtonActivity {
    fun onButtonPressed(purpose: ButtonData.Purpose)
  }

  class Factory : ViewHolderFactory<ButtonViewHolder> {
    override fun createViewHolder(parent: ViewGroup): ButtonViewHolder {
      // Passing attachToRoot as false keeps the parent's layout params while leaving it to
      // RecyclerView to attach the view.
      return ButtonViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.view_stream_button, parent, false))
    }

    override fun getViewHolderType(): Class<ButtonViewHolder> {
      return ButtonViewHolder::class.java
    }
  }
}

/*
 * Presents one article row in the notifications list. The factory passes its weather flag into
 * every presenter it creates. Attaching a view pushes the article and that flag into it, and
 * `navigate` forwards the article's click action while a view is attached. Detaching first tells
 * the view to detach, then drops the reference.
 */
package com.obdaro.android.ui.notifications.viewmodel

import com.obdaro.android.data.article.ArticleItemData
import com.obdaro.mlndata.content.impl.ClickAction
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class NotificationListPresenter(
    private val data : ArticleItemData,
    private val isWeatherEnabled : Boolean
    )  : ListPresenter<NotificationListPresenter.View>  {

    private var viewRef by WeakRef<View>()

    /**
     * Does nothing when no view is attached, so a click after `detach` is ignored.
     */
    fun navigate() {
        viewRef?.let { view ->
            val contentData = data.contentData
            // This is null when the content has no share data, and null is then passed on as the
            // fallback URL.
            val link = contentData.shareData?.link

            view.navigate(contentData.clickAction, link)
        }
    }

    override fun attachView(view: View) {
        viewRef = view
        view.setData(data, isWeatherEnabled)
    }

    override fun detach() {
        // The view's own `detach` must run before the reference is cleared, since afterwards
        // `viewRef` is null and the call would be skipped.
        viewRef?.detach();
        viewRef = null
    }

    interface View {
        fun navigate(clickAction : ClickAction, fallbackUrl: String?)
        fun setData(data: ArticleItemData, isWeatherEnabled : Boolean)
        fun detach()
    }
    override fun getViewType() = View::class.java;

    class Factory(private val isWeatherEnabled : Boolean) : StreamAdapter.PresenterFactory<ArticleItemData, View, NotificationListPresenter> {
        override fun canCreate(data: ArticleItemData) = true

        override fun createPresenter(data: ArticleItemData) = NotificationListPresenter(data, isWeatherEnabled)
    }


}

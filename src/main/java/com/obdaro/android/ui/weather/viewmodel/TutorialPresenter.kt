/*
 * Binds one TutorialStreamData card to a list item view and forwards the user's accept or dismiss
 * back to that view, passing the same data. The Factory creates a presenter only for the exact
 * data it was built with. attachView pushes the content and stores the view, and accept or dismiss
 * reach it only while one is attached. After detach, or before any attach, both calls do nothing.
 */
package com.obdaro.android.ui.weather.viewmodel

import com.obdaro.android.ui.weather.model.TutorialStreamData
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

class TutorialPresenter(val data: TutorialStreamData) : ListPresenter<TutorialPresenter.View> {

    /**
     * Read through the WeakRef delegate, so it may come back null. accept and dismiss therefore
     * use safe calls.
     */
    private var viewRef by WeakRef<View?>(null)

    class Factory(val data: TutorialStreamData) : StreamAdapter.PresenterFactory<TutorialStreamData, View, TutorialPresenter> {
        override fun canCreate(data: TutorialStreamData): Boolean {
            // Matches by equality with the factory's own data, so each factory serves exactly one
            // tutorial value.
            return this.data == data
        }

        override fun createPresenter(data: TutorialStreamData): TutorialPresenter {
            return TutorialPresenter(data)
        }
    }

    fun accept() {
        viewRef?.acceptTutorial(data)
    }

    fun dismiss() {
        viewRef?.dismissTutorial(data)
    }

    override fun getViewType(): Class<View> {
        return View::class.java
    }

    override fun attachView(view: View) {
        viewRef = view
        view.setContent(data)
    }

    override fun detach() {
        viewRef = null
    }

    interface View {
        fun setContent(data: TutorialStreamData)
        fun acceptTutorial(data: TutorialStreamData)
        fun dismissTutorial(data: TutorialStreamData)
    }

}

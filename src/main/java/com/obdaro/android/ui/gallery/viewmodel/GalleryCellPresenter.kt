/*
 * Presents one gallery image cell. The factory wraps each GalleryImageData in a presenter, and
 * attachView stores the view and pushes the data into it. launchNavigation then asks the attached
 * view to open that image. The view is held only through a WeakReference, so launchNavigation does
 * nothing before attachView or after detach.
 */
package com.obdaro.android.ui.gallery.viewmodel

import com.obdaro.android.ui.gallery.data.GalleryImageData
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable
import java.lang.ref.WeakReference

class GalleryCellPresenter constructor(private val imageData: GalleryImageData) :
        ListPresenter<GalleryCellPresenter.View>,
        Preparable {
    override fun getViewType(): Class<View> = View::class.java

    private var viewRef = WeakReference<View>(null)

    /**
     * Both Preparable hooks are empty; prepare returns without calling the listener.
     */
    override fun cancelPrepare() {
    }

    override fun prepare(listener: Preparable.PrepListener) {
    }

    fun getDescription(): String? {
        return imageData.description
    }

    override fun attachView(view: View) {
        viewRef = WeakReference(view)
        view.setData(imageData)
    }

    override fun detach() {
        // Lets the view release itself before the reference is cleared.
        viewRef.get()?.detach()
        viewRef = WeakReference<View>(null)
    }

    fun launchNavigation() {
        viewRef.get()?.navigateTo(imageData)
    }

    class Factory : StreamAdapter.PresenterFactory<GalleryImageData, View, GalleryCellPresenter> {
        override fun canCreate(data: GalleryImageData) = true

        override fun createPresenter(data: GalleryImageData): GalleryCellPresenter {
            return GalleryCellPresenter(data)
        }
    }

    interface View {
        fun setData(data: GalleryImageData)

        fun navigateTo(data: GalleryImageData)

        fun detach()
    }
}

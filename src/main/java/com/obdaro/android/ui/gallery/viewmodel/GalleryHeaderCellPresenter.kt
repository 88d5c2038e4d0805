/*
 * Presents the gallery header cell. attachView keeps a WeakReference to the view and writes the
 * title, publication time and item count from the cell data into it in one pass, and detach drops
 * the reference. The factory accepts every GalleryHeaderCellData, and the Preparable hooks do no
 * work.
 */
package com.obdaro.android.ui.gallery.viewmodel

import com.obdaro.android.ui.gallery.data.GalleryHeaderCellData
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter
import com.ixrotor.android.mln.streams.adapter.preparable.Preparable
import java.lang.ref.WeakReference

class GalleryHeaderCellPresenter constructor(private val cellData: GalleryHeaderCellData) :
        ListPresenter<GalleryHeaderCellPresenter.View>,
        Preparable {
    override fun getViewType(): Class<View> = View::class.java

    private var viewRef = WeakReference<View>(null)

    override fun attachView(view: View) {
        viewRef = WeakReference(view)
        view.setTitle(cellData.galleryTitle)
        view.setDate(cellData.epochPub)
        view.setItemCount(cellData.itemCount)
    }

    /**
     * Unlike the image cell presenter, this does not call back into the view before clearing the
     * reference.
     */
    override fun detach() {
        viewRef = WeakReference<View>(null)
    }

    override fun cancelPrepare() {
    }

    override fun prepare(listener: Preparable.PrepListener) {
    }

    class Factory : StreamAdapter.PresenterFactory<GalleryHeaderCellData, View, GalleryHeaderCellPresenter> {
        override fun canCreate(data: GalleryHeaderCellData) = true

        override fun createPresenter(data: GalleryHeaderCellData): GalleryHeaderCellPresenter =
                GalleryHeaderCellPresenter(data)
    }

    interface View {
        fun setTitle(title: String?)

        /**
         * The view receives nullable values straight from the cell data and must handle a missing
         * date or count.
         */
        fun setDate(pubTime: Long?)

        fun setItemCount(count: Int?)
    }
}

/*
 * Shows one native ad in a stream list row. attachView hands the ad to the view and keeps the view
 * weakly; detach asks that same view to release the ad. Factory accepts only data whose wide flag
 * matches its mode, so two factories can split ads between wide and narrow layouts.
 */
package com.obdaro.android.data.ads.networks.facebook

import com.facebook.ads.NativeAd
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.ixrotor.android.mln.streams.adapter.ListPresenter
import com.ixrotor.android.mln.streams.adapter.StreamAdapter

/**
 * Presents a facebook native ad in place of a stream item
 */
class FacebookStreamAdPresenter(private val nativeAd: NativeAd) : ListPresenter<FacebookStreamAdPresenter.View> {
	/**
	 * Weak, so the presenter never keeps a view alive; if the view is collected before detach,
	 * clearNativeAd is skipped.
	 */
	private var viewRef by WeakRef<View>(null)

	override fun attachView(view: FacebookStreamAdPresenter.View) {
		viewRef = view
		view.setNativeAd(nativeAd)
	}

	override fun detach() {
		viewRef?.clearNativeAd(nativeAd)
		viewRef = null
	}

	override fun getViewType(): Class<View> =
		View::class.java

	class Factory(private val wideMode: Boolean) : StreamAdapter.PresenterFactory<FacebookStreamData, View, FacebookStreamAdPresenter> {
		override fun canCreate(data: FacebookStreamData): Boolean {
			// A factory built with wideMode true accepts only data with isWide true.
			return data.isWide == wideMode
		}

		override fun createPresenter(data: FacebookStreamData): FacebookStreamAdPresenter {
			return FacebookStreamAdPresenter(data.ad)
		}
	}

	interface View {
		fun setNativeAd(ad: NativeAd)
		fun clearNativeAd(ad: NativeAd)
	}
}

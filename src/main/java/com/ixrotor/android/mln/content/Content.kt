/*
 * Supplies a ContentWarden for the current app id. It reuses the last loaded warden when there is
 * one, and otherwise builds a new one from an MlnContentSource with filtered categories. Setting
 * appId clears that cache and pushes the id into appBus, which replays the latest id to each new
 * subscriber of wardenObservable. onWarden takes the first warden that observable yields and hands
 * it to the callback on the Android main thread.
 */
package com.ixrotor.android.mln.content

import android.content.Context
import com.obdaro.mlndata.content.ContentSource
import com.obdaro.mlndata.content.warden.CategoryConverter
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.content.warden.MlnContentSource
import com.obdaro.mlndata.network.OkNetwork
import kotlin.properties.Delegates
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.lang.kotlin.filterNotNull
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import timber.log.Timber

class Content(private val network: OkNetwork, private val appType: ContentWarden.AppType) {

  // changing the app id drops the cached warden and pushes the new id to the app bus
  var appId: String by Delegates.observable("2195") { _, _, newAppId -> cachedWarden = null; appBus.onNext(newAppId) }

  private var cachedWarden: ContentWarden? = null

  val wardenObservable: Observable<ContentWarden> by lazy {
    // Deferred so that cachedWarden is read at each subscription rather than once when the lazy
    // block runs; it emits nothing while the cache is null.
    val cached = Observable.defer { Observable.just(cachedWarden).filterNotNull() }
    val source: ContentSource = MlnContentSource(network, CategoryConverter.Builder()
        .filterDead(true)
        .filterEmpty(true)
        .filterDeviceTypes("android")
        .filterUnknown(true)
        .filterUnsupportedRadar(false)
        .build())
    val fresh: Observable<ContentWarden> = appBus.asObservable()
        .observeOn(Schedulers.io())
        .flatMap { ContentWarden.createForApp(source, it, appType) }
        .doOnNext { Timber.i("Caching warden $it"); cachedWarden = it }
    Timber.i("Created lazy warden loader")
    // Because of first(), a cached warden wins and the network load is unsubscribed; otherwise the
    // first warden built for the latest app id is used.
    Observable.merge(cached, fresh).first()
  }

  /**
   * Seeded with appId, so the first subscriber starts a warden load even if no id has been set.
   */
  private val appBus: BehaviorSubject<String> = BehaviorSubject.create(appId)

  fun onWarden(context: Context, body: (ContentWarden)->Unit): Subscription {
    val first = wardenObservable.first().toSingle()
    return first.observeOn(AndroidSchedulers.mainThread()).subscribe(
        { warden ->
          Timber.i("Received Warden for App ${warden.getSettingForKey("name").orNull()} (${warden.getSettingForKey("id").orNull()})")
          body(warden)
        }, { error -> Timber.e(error, "Unable to load warden") }
    )
  }
}

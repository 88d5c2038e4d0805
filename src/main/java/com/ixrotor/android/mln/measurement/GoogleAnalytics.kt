package com.ixrotor.android.mln.measurement

import android.content.Context
import com.jakewharton.rxrelay2.PublishRelay
import com.ixrotor.android.mln.measurement.dispatcher.Dispatcher
import com.ixrotor.android.mln.measurement.dispatcher.ServiceProvider
import com.ixrotor.android.mln.measurement.register.GAHitsRegister
import com.ixrotor.android.mln.measurement.register.Hit
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class GoogleAnalytics private constructor(private val context: Context) {

    /**
     * here are added global values for all the GoogleAnalytics reports
     */
    val globalValues: MutableMap<String, String> = mutableMapOf()
    private val relay = PublishRelay.create<Hit>()
    private val register: GAHitsRegister

    /**
     * define the subscription for the [relay] that allow collect the hits to register on [register] and wake up the [Dispatcher]
     */
    private val disposable: Disposable

    init{
        register = GAHitsRegister.getInstance(context)
        // Hits are stored on a new thread so that send() never blocks its caller on the database
        // insert.
        disposable = relay.observeOn(Schedulers.newThread())
                .subscribe {
                    val dao = register.hitDao()
                    dao.insert(it)
                    // The dispatcher is created after this instance in getInstance, so it can
                    // still be null here; the hit stays stored and is not dispatched by this call.
                    dispatcher?.wakeUp()
                }
    }

    companion object {
        /**
         * Plain fields with no locking: concurrent first calls to getInstance may each build an
         * instance and dispatcher.
         */
        private var googleAnalytics: GoogleAnalytics? = null
        private var dispatcher: Dispatcher? = null

        /**
         * Returns the [GoogleAnalytics] instance, creating it and the [Dispatcher] on first use.
         */
        fun getInstance(context: Context): GoogleAnalytics {
            // Only the first context passed is kept; later calls return the existing instance and
            // ignore their context.
            return googleAnalytics ?: run {
                val ga = GoogleAnalytics(context)
                dispatcher = Dispatcher(ServiceProvider.service,GAHitsRegister.getInstance(context).hitDao())
                googleAnalytics = ga
                ga
            }
        }

        /**
         * Returns the existing [GoogleAnalytics] instance. Use this method when you're sure that the
         * instance exists
         */
        fun getInitilizedInstance(): GoogleAnalytics {
           // Throws NullPointerException if getInstance has not been called yet.
           return googleAnalytics!!
        }
    }

    /**
     * Creates a new [Tracker] instance
     *
     * @param [trackingId] the tracking id of the GoogleAnalytics view
     * @param [clientId] the identifier id of the consumer
     */
    fun newTracker(trackingId: String, clientId:String):Tracker{
        return Tracker(
                context = context,
                trackingId = trackingId,
                clientId = clientId,
                googleAnalytics = this)
    }


    internal fun addHit(hit:Hit){
        // Returns at once; storing the hit happens on the relay's observer thread.
        relay.accept(hit)
    }
}

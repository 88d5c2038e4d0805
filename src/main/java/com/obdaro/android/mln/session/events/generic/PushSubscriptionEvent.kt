/*
 * Records a push channel subscription change as an Application event labelled, for example,
 * "sports : true".
 */
package com.obdaro.android.mln.session.events.generic

import org.threeten.bp.Instant

class PushSubscriptionEvent(timeStamp: Instant, channelId: String, isSubscribed: Boolean) :
    GenericRecordableEvent(timeStamp, "Application", "Push Subscription", "$channelId : $isSubscribed")

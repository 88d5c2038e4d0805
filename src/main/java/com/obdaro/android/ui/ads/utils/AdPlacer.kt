package com.obdaro.android.ui.ads.utils

import com.obdaro.ads.config.AdConfiguration
import com.obdaro.ads.config.PlacementConfig
import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId

import rx.Observable

/**
 * Maps each last-inserted ad index to the next slot on the grid initial + k*(minSpacing+1). With
 * initial 3 and minSpacing 4, input 3 gives 8 + 0 = 8.
 */
class AdPlacer(val initial: Int, val minSpacing: Int) : Observable.Transformer<Int, Int> {

  companion object {

    /**
     * Returns null when the context has no in-stream placement configured.
     */
    fun create(adConfig: AdConfiguration, contextId: ContextId): AdPlacer? {
      val stream = adConfig.getPlacement(contextId, PlacementId.IN_STREAM) as? PlacementConfig.Stream
      return stream?.let { AdPlacer(it.firstPlacement, it.minimumSpacing) }
    }
  }

  /**
   * scan keeps the running maximum so positions never move backwards, and distinct drops repeats,
   * so each slot is emitted once.
   */
  override fun call(position: Observable<Int>): Observable<Int> = position.map { pos ->
    //Increment the last-inserted ad index by the minimum spacing
    val nextPosition = pos + minSpacing + 1
    //Calculate the difference between the next position and the first placement
    val nextDiff = nextPosition - initial
    //Calculate the number of positions past the placement of the last known ad
    val buffered = nextDiff % (minSpacing + 1)
    //Step back by the buffered positions to land on the placement grid
    nextPosition - buffered
  }.scan { a: Int, b: Int -> maxOf(a, b) }
      .distinct()
}

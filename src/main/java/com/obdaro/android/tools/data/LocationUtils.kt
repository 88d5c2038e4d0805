/*
 * Rounds a location's latitude and longitude to a given number of decimal places on a copy,
 * leaving the passed Location unchanged.
 */
package com.obdaro.android.tools.data

import android.location.Location
import kotlin.math.pow
import kotlin.math.roundToInt

object LocationUtils {


  @JvmStatic
  fun fuzLocationToPrecision(location: Location, decimalPrecision: Int): Location {
    if (decimalPrecision <= 0) throw IllegalStateException("don't freakin call fuz with a negative precision you ass.")
    val fuzzed = Location(location)

    val reductor = 10.0.pow(decimalPrecision.toDouble())

    // With precision 2, reductor is 100, so 51.50735 becomes 5150.735, rounds to 5151 and divides
    // back to 51.51.
    val lat = (fuzzed.latitude * reductor).roundToInt() / reductor
    val lng = (fuzzed.longitude * reductor).roundToInt() / reductor

    fuzzed.latitude = lat
    fuzzed.longitude = lng
    return fuzzed
  }


}

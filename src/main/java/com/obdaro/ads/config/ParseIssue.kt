package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Issue encountered during config file parsing.
 *
 * Basic issue parts: reason, phase, data and cause.
 * Optional part is [data] - data related to the issue, if any.
 * [cause] is the exception that caused the issue, if any.
 */
data class ParseIssue(val reason: Reason, val phase: Phase, val data: Any? = null, val cause: Throwable? = null) {

  /** Returns readable representation of this issue. */
  fun asDisplayable(dumpCause: Boolean = false): String {
    val lines = mutableListOf("PARSE ISSUE [${phase.name}] - $reason")
    // Uses the data's own toString, so the output is only as readable as that representation.
    data?.run { lines += "[DATA] $this" }
    cause?.let {
      // With dumpCause the full stack trace is embedded; otherwise only the message is shown,
      // which may print as "null".
      lines += if (dumpCause) {
        "---=== [CAUSE] ===---\n${StringWriter().also { cause.printStackTrace(PrintWriter(it)) }}"
      } else {
        "[CAUSE] ${cause.message}"
      }
    }
    // The trailing newline leaves a blank line between issues when several displayable strings are
    // concatenated.
    return lines.joinToString("\n") + '\n' // extra new line for separation
  }

  /** Type of the issue reason. */
  enum class Reason {
    ERROR_CONFIG,
    UNEXPECTED_EXCEPTION,
    HEADER_MISSING_TYPE_OR_ID,
    HEADER_MISSING_CONFIG,
    HEADER_EMPTY_A9_CONFIG,
    HEADER_EMPTY_PREBID_CONFIG,
    NETWORK_MISSING_TYPE_OR_ID,
    NETWORK_MISSING_CONFIG,
    NETWORK_INVALID_CONFIG,
    NETWORK_DFP_MISSING_REQ_CONFIG,
    NETWORK_TABOOLA_MISSING_REQ_CONFIG,
    NETWORK_VAST_MISSING_REQ_CONFIG,
    NETWORK_MLN_MISSING_REQ_CONFIG,
    NETWORK_FACEBOOK_MISSING_REQ_CONFIG,
    NETWORK_NATIVO_MISSING_REQ_CONFIG,
    NETWORK_NATIVO_MISSING_SECTION_URLS,
    PLACEMENT_INVALID_CONTEXT_ID,
    PLACEMENT_INVALID_PLACEMENT_ID,
    PLACEMENT_INVALID_CONFIG,
    PLACEMENT_EMPTY_WATERFALL,
    PLACEMENT_EMPTY_CONTEXT_CONFIG,
    PLACEMENT_INVALID_NETWORK_ID,
    PLACEMENT_NETWORK_TYPE_DOES_NOT_SUPPORT_REQ_PARAM,
    PLACEMENT_INVALID_REQUEST_PARAMETER
  }

  /**
   * Issue encountered during config file parsing.
   */
  class Error(val reason: Reason, cause: Throwable? = null, val data: Any? = null) :
    Throwable(reason.name, cause)

  /**
   * Issues phase descriptions.
   */
  sealed class Phase {
    object Init : Phase()
    object HeaderNetwork : Phase()
    object AdNetwork : Phase()
    /**
     * Both ids are optional so an issue can be reported before either id has been parsed.
     */
    data class Placement(val contextId: ContextId? = null, val placementId: PlacementId? = null) : Phase()

    /**
     * The when needs no else branch because Phase is sealed and every subtype is handled.
     */
    val name
      get() = when (this) {
        is Init -> "init"
        is HeaderNetwork -> "header"
        is AdNetwork -> "adNetwork"
        is Placement -> listOfNotNull(contextId, placementId).run {
          // A placement phase with neither id set is shown as "INIT"; with both it reads
          // "contextId.placementId", for example "ctx.top".
          if (isEmpty()) "INIT" else joinToString(".")
        }
      }
  }
}

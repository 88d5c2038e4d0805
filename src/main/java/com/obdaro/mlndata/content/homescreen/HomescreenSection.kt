/*
 * Turns one deserialized section record into a validated HomescreenSection. parseSection parses
 * the type string into the Type enum and the widgets through parseWidget, sharing the caller's
 * ParseState. It then checks the fields in a fixed order. The first failing check is recorded in
 * the state as one ParseIssue.Error and the section is dropped as null; only a fully valid record
 * is unwrapped into a section.
 */
package com.obdaro.mlndata.content.homescreen

import com.obdaro.mlndata.content.homescreen.ParseIssue.Reason
import com.obdaro.mlndata.content.parseEnum
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HomescreenSection(
    val name: String,
    val type: Type,
    val live: Boolean,
    val position: Int,
    val icon: String,
    val widgets: List<Widget>
) {
    /**
     * Only OVERLAY exists, so parseEnum returns null for any other type string.
     */
    enum class Type {
        OVERLAY
    }

    /**
     * widgets is read from the JSON key "content_blocks".
     */
    data class Data(
        @Expose
        val name: String?,
        @Expose
        val type: String?,
        @Expose
        val live: Boolean?,
        @Expose
        val position: Int?,
        @Expose
        val icon: String?,
        @Expose @SerializedName("content_blocks")
        val widgets: List<Widget.Data>?
    ) {

        override fun toString(): String {
            var string = "Section(\"$name\", $type) -> live:$live, position:$position, icon:$icon, widgets:{\n"
            // Each widget's own toString is appended on its own line; a null widget list leaves
            // the braces empty.
            widgets?.asSequence()?.forEach { widgetData ->
                string += widgetData
                string += "\n"
            }
            string += "}"
            return string
        }

        fun parseSection(state: HsConfigGsonAdapter.ParseState): HomescreenSection? {
            // parseEnum uppercases with Locale.ROOT, so "overlay" becomes OVERLAY; an unknown name
            // becomes null.
            val parsedType = parseEnum<Type>(this.type)
            // Widgets are parsed before the section is validated, so widget issues reach the state
            // even for a rejected section; widgets that parse to null are dropped.
            val parsedWidgets = this.widgets?.asSequence()?.mapNotNull { it.parseWidget(state) }?.toList()

            /**
             * Build out a ParseIssue if any part of the section is missing or has invalid data
             */
            val sectionError =
                when {
                    // The when stops at the first true branch, so a section reports at most one
                    // issue.
                    parsedType == null -> Reason.SECTION_UNKNOWN_TYPE
                    this.name == null -> Reason.SECTION_MISSING_NAME
                    this.type == null -> Reason.SECTION_MISSING_TYPE
                    this.live == null -> Reason.SECTION_MISSING_LIVE
                    this.position == null -> Reason.SECTION_MISSING_POSITION
                    // Position 0 is accepted, while -1 gives SECTION_INVALID_POSITION.
                    this.position < 0 -> Reason.SECTION_INVALID_POSITION
                    this.icon == null -> Reason.SECTION_MISSING_ICON
                    else -> null
                }?.let {
                    // The raw record is attached as data so the issue keeps the input that failed.
                    ParseIssue.Error(it, data = this)
                }?.also(state::addIssue)

            // If none of the above returned an error, then keep with optimistic unwrapping of section data so we can build the class
            return if (sectionError == null) {
                // Every !! below follows a when branch that returned non-null only if that field
                // was null, so none of them throws here; a missing widget list becomes empty.
                HomescreenSection(
                    name = this.name!!,
                    type = parsedType!!,
                    live = this.live!!,
                    position = this.position!!,
                    icon = this.icon!!,
                    widgets = parsedWidgets ?: emptyList()
                )
            } else null
        }
    }
}

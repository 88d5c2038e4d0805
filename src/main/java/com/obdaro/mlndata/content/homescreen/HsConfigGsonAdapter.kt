/*
 * Turns a homescreen JSON tree into a HomescreenConfiguration: Gson first binds the raw Data
 * model, then each page goes through parseSection with one shared ParseState, whose issues list
 * collects problems from every level. Gson only uses this deserializer once adapt has registered
 * it on a GsonBuilder.
 */
package com.obdaro.mlndata.content.homescreen

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Gson deserializer for [HomescreenConfiguration].
 *
 * Each page is parsed into a [HomescreenSection]; pages that fail to parse are dropped, and every
 * problem found along the way is collected in the resulting configuration's issues.
 */
class HsConfigGsonAdapter : JsonDeserializer<HomescreenConfiguration> {

	override fun deserialize(
		json: JsonElement, typeOfT: Type, context: JsonDeserializationContext
	): HomescreenConfiguration {

		// A fresh ParseState is made for each call, so issues from separate documents never mix,
		// and its list becomes the result's issues.
		val parseState = ParseState(context)

		val data = context.deserialize<HomescreenConfiguration.Data>(
			json, HomescreenConfiguration.Data::class.java
		)

		// A missing pages array gives an empty page list, not null.
		return HomescreenConfiguration(
			data.pages?.asSequence()?.mapNotNull { sectionData: HomescreenSection.Data ->
				sectionData.parseSection(parseState)
			}?.toList()
				?: listOf(),
			parseState.issues
		)
	}

	data class ParseState(
		val context: JsonDeserializationContext,
		val issues: MutableList<ParseIssue> = mutableListOf()
	) {
		/**
		 * Copies an Error's reason, data and cause into a ParseIssue, so thrown errors and
		 * recorded issues end up in one form.
		 */
		fun addIssue(error: ParseIssue.Error) {
			issues.add(ParseIssue(error.reason, error.data, error.cause))
		}

		/**
		 * Files any throwable under UNEXPECTED_EXCEPTION.
		 */
		fun addIssue(throwable: Throwable, data: Any? = null) {
			issues.add(ParseIssue(ParseIssue.Reason.UNEXPECTED_EXCEPTION, data, throwable))
		}

		fun addIssue(reason: ParseIssue.Reason, data: Any? = null, cause: Throwable? = null) {
			issues.add(ParseIssue(reason, data, cause))
		}
	}

	companion object {
		@JvmStatic
		fun adapt(builder: GsonBuilder): GsonBuilder = builder.registerTypeAdapter(
			HomescreenConfiguration::class.java,
			HsConfigGsonAdapter()
		)
	}
}

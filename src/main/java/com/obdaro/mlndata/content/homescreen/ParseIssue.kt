/*
 * Describes one problem found while reading the homescreen config as a Reason code, the offending
 * data and an optional cause. Error is the throwable form of the same three values, with the
 * reason's name as its message.
 */
package com.obdaro.mlndata.content.homescreen

data class ParseIssue(
	val reason: Reason,
	val data: Any? = null,
	val cause: Throwable? = null
) {

	enum class Reason {
		ERROR_CONFIG,
		UNEXPECTED_EXCEPTION, //general exception with the provided data as the exception's receiver
		SECTION_MISSING_NAME,
		SECTION_UNKNOWN_TYPE,
		SECTION_MISSING_TYPE,
		SECTION_MISSING_POSITION,
		SECTION_INVALID_POSITION,
		SECTION_MISSING_LIVE,
		SECTION_MISSING_ICON,
		WIDGET_MISSING_ID,
		WIDGET_MISSING_POSITION,
		WIDGET_INVALID_POSITION,
		WIDGET_UNKNOWN_TYPE,
		WIDGET_MISSING_LIVE,
		WIDGET_MISSING_CATEGORY_ID,
		WIDGET_MISSING_SUBCATEGORY_ID,
		WIDGET_MISSING_CONFIG,
		NEWS_LIST_MISSING_HERO,
		NEWS_LIST_MISSING_ARTICLE_COUNT
	}

	/**
	 * ParseState.addIssue turns an Error back into a ParseIssue with the same fields.
	 */
	class Error(
		val reason: Reason,
		cause: Throwable? = null,
		val data: Any? = null
	) : Throwable(reason.name, cause)
}

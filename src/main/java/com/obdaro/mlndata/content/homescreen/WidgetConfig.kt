package com.obdaro.mlndata.content.homescreen

/**
 * The parsed "config" object of a feature-page widget; each widget type has its own.
 */
interface WidgetConfig

/*
 * Declares a class in this package that has no members.
 */
package com.obdaro.android.ui.recurly.viewmodel

class RecurlyLoginScreenUIState {

}

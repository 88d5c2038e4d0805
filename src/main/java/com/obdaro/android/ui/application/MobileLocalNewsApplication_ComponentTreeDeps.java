/*
 * An empty final class with no members, fields or behaviour.
 */
package com.obdaro.android.ui.application;

public final class MobileLocalNewsApplication_ComponentTreeDeps {
}

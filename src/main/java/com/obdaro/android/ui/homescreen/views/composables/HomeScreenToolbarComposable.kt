/*
 * Draws the home screen's top bar: a settings button on the left, a logo loaded from a URL in the
 * middle, and on the right a notifications button with a count badge, plus an optional debug menu.
 * Everything comes from one params object. The debug menu appears only when that object carries
 * debug parameters. The debug menu owns two dropdowns and the remembered checkbox states that seed
 * its toggle rows. Colours are chosen once at the top and passed down, so the badge, the icons and
 * the background stay consistent with each other.
 */
package com.obdaro.android.ui.homescreen.views.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Badge
import androidx.compose.material.BadgedBox
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.obdaro.android.mln.BuildConfig
import com.obdaro.android.ui.homescreen.views.utils.StyleTypes
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarDebugMenuParams
import com.obdaro.android.ui.homescreen.views.utils.model.HomeScreenToolbarParams
import com.obdaro.android.ui.utils.composables.KToolbarDebugMenuWidth
import com.obdaro.android.ui.utils.composables.KToolbarIconBoxWidth
import com.obdaro.android.ui.utils.composables.KToolbarIconSize
import com.newssynergy.farm.R

/**
 * The toolbar background and icon colours swap as a pair, so icons always contrast with the bar.
 * Each click simply forwards to a callback in params.
 */
@Composable
fun HomeScreenToolbar(params: HomeScreenToolbarParams) {
    val inverseTheme = isSystemInDarkTheme()
    val inverseThemeInSettings = !BuildConfig.APP_TINT_INVERTED

    // Background uses R.color.background, and icons use colorPrimary, when the system is dark or
    // APP_TINT_INVERTED is false. The two colours are reversed only for a light system theme with
    // APP_TINT_INVERTED set to true.
    val toolbarBackgroundColor = if (inverseTheme || inverseThemeInSettings) colorResource(R.color.background)
    else colorResource(R.color.colorPrimary)
    val toolbarIconColor = if (inverseTheme || inverseThemeInSettings) colorResource(R.color.colorPrimary)
    else colorResource(R.color.background)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(0.dp)
            .background(toolbarBackgroundColor),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With no debug menu, this button and the right-hand box both use KToolbarIconBoxWidth.
        // Under SpaceBetween, equal side widths leave the logo centred.
        IconButton(
            modifier = Modifier.width(KToolbarIconBoxWidth),
            onClick = params.onSettingsClick,
        ) {
            Icon(
                modifier = Modifier.size(KToolbarIconSize),
                painter = painterResource(id = R.drawable.ic_settings),
                contentDescription = "",
                tint = toolbarIconColor
            )
        }

        // This flag is the single switch for the debug menu and its wider right-hand box, and it
        // is what makes the later !! non-null.
        val isShowDebugMenu = params.debugMenuParams != null

        AsyncImage(
            model = params.logoURL,
            contentDescription = null,
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 10.dp)
        )

        // The end inset is added only when something sits at the right edge, either a badge or the
        // debug button.
        val iconBoxEndPaddingValue = if (isShowDebugMenu || params.notificationNumber > 0) 10.dp else 0.dp
        // The box is widened to 80dp so the notification button and the debug button fit side by
        // side.
        val iconBoxWidth = if (isShowDebugMenu) 80.dp else KToolbarIconBoxWidth

        // Subtracting the end padding from the width keeps the box's total footprint at
        // iconBoxWidth. For example, with debug shown the content gets 80dp minus 10dp, which is
        // 70dp, plus 10dp of padding, for 80dp in all.
        Row(
            Modifier
                .padding(end = iconBoxEndPaddingValue)
                .width(iconBoxWidth - iconBoxEndPaddingValue),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            IconButton(
                onClick = params.onNotificationsClick
            ) {
                // The badge is drawn only for a positive count; zero falls through to the plain
                // icon.
                if (params.notificationNumber > 0) {
                    BadgedBox(
                        badge = {
                            Badge(
                                backgroundColor = toolbarIconColor
                            ) {
                                Text(
                                    getNotificationText(params.notificationNumber),
                                    color = toolbarBackgroundColor
                                )
                            }
                        }
                    ) {
                        AlertIcon(iconTint = toolbarIconColor)
                    }
                } else {
                    AlertIcon(iconTint = toolbarIconColor)
                }
            }
            if (isShowDebugMenu) {
                DebugOptionsMenu(toolbarIconColor, params.debugMenuParams!!)
            }
        }
    }
}

@Composable
private fun AlertIcon(iconTint: Color) {
    Icon(
        modifier = Modifier.size(KToolbarIconSize),
        imageVector = Icons.Outlined.Notifications,
        contentDescription = "",
        tint = iconTint
    )
}

/**
 * Shows an overflow button that opens a main debug dropdown. One entry in that dropdown switches
 * to a second dropdown listing layout styles. Both expanded flags are remembered locally and reset
 * by dismiss or item clicks.
 */
@Composable
private fun DebugOptionsMenu(iconColor: Color, debugMenuParams: HomeScreenToolbarDebugMenuParams) {
    val isShowMenu = remember { mutableStateOf(false) }
    val isShowLayoutStyleMenu = remember { mutableStateOf(false) }

    // These are seeded from params only on the first composition. Later changes to the params
    // values do not reset them.
    val isInvertColorBoxChecked = remember { mutableStateOf(debugMenuParams.isInvertedColor) }
    val isShowHiddenContentBoxChecked = remember { mutableStateOf(debugMenuParams.isShowHiddenContentActive) }
    // isWeatherVisible is already a state holder, so it is remembered as is
    val isShowWeatherBoxChecked = remember { debugMenuParams.isWeatherVisible }

    IconButton(
        onClick = { isShowMenu.value = true },
    ) {
        Icon(
            modifier = Modifier.size(KToolbarIconSize),
            imageVector = Icons.Outlined.MoreVert,
            contentDescription = "",
            tint = iconColor
        )
    }
    DropdownMenu(
        expanded = isShowMenu.value,
        onDismissRequest = { isShowMenu.value = false }) {

        // Action entries call their callback and then collapse the menu.
        DropdownMenuItem(onClick = {
            debugMenuParams.onSelectAppClick()
            isShowMenu.value = false
        }) {}
        DropdownMenuItem(onClick = {
            debugMenuParams.onSetTintColorClick()
            isShowMenu.value = false
        }) {}
        Divider()
        MenuItemWithCheckbox(
            title = "Invert Tint Color",
            state = isInvertColorBoxChecked,
            onClick = debugMenuParams.onInvertTintColorClick
        )
        MenuItemWithCheckbox(
            title = "Show Hidden Content",
            state = isShowHiddenContentBoxChecked,
            onClick = debugMenuParams.onShowHiddenContentClick
        )
        Divider()
        DropdownMenuItem(onClick = debugMenuParams.onReloadAppContentClick) {}
        DropdownMenuItem(onClick = debugMenuParams.onDeveloperSettingsClick) {}
        Divider()
        MenuItemWithCheckbox(
            title = "Show Weather",
            state = isShowWeatherBoxChecked,
            onClick = debugMenuParams.onShowWeatherClick
        )
        // This entry closes the main menu and opens the style menu, so only one dropdown is
        // expanded at a time.
        DropdownMenuItem(
            onClick = {
                isShowLayoutStyleMenu.value = true
                isShowMenu.value = false
            },
        ) {}
    }

    DropdownMenu(
        expanded = isShowLayoutStyleMenu.value,
        onDismissRequest = { isShowLayoutStyleMenu.value = false }) {

        // A null style type is what the callback receives for the app-default choice.
        DebugChangeLayoutStyleMenuItem(
            onStyleSelected = debugMenuParams.onStyleSelected,
            types = null,
            icon = {},
            title = "Use App Default"
        )
        Divider()
        DebugChangeLayoutStyleMenuItem(
            onStyleSelected = debugMenuParams.onStyleSelected,
            types = StyleTypes.TILES,
            icon = {},
            title = "Tiles"
        )
        DebugChangeLayoutStyleMenuItem(
            onStyleSelected = debugMenuParams.onStyleSelected,
            types = StyleTypes.POWER_STRIP,
            icon = {},
            title = "Power Strip"
        )
        DebugChangeLayoutStyleMenuItem(
            onStyleSelected = debugMenuParams.onStyleSelected,
            types = StyleTypes.THE_HIGHLIGHTER,
            icon = {},
            title = "The Highlighter"
        )
        DebugChangeLayoutStyleMenuItem(
            onStyleSelected = debugMenuParams.onStyleSelected,
            types = StyleTypes.FEATURED_STORIES,
            icon = {},
            title = "Featured Stories"
        )
    }
}

/**
 * A dropdown row with a label and a checkbox. Clicking the row or the box flips a local flag and
 * reports the new value to onClick.
 */
@Composable
private fun MenuItemWithCheckbox(
    title: String,
    state: MutableState<Boolean>,
    onClick: (Boolean) -> Unit,
) {
    // This is a private copy taken from state.value at first composition. Toggling changes only
    // this copy and what is passed to onClick; the state that was passed in is never written.
    val isBoxChecked = remember { mutableStateOf(state.value) }
    // A row click inverts the current value before reporting it. For example, if the box is
    // unchecked, onClick(true) is called.
    DropdownMenuItem(onClick = {
        isBoxChecked.value = !isBoxChecked.value
        onClick(isBoxChecked.value)
    }) {
        Row(
            Modifier.width(KToolbarDebugMenuWidth),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title)
            // The checkbox supplies the new value directly, so it is stored as given instead of
            // being inverted.
            Checkbox(
                checked = isBoxChecked.value,
                onCheckedChange = {
                    isBoxChecked.value = it
                    onClick(it)
                })
        }
    }
}

/**
 * One entry in the layout-style menu. On click it passes its style type, which may be null, to
 * onStyleSelected and leaves the menu open.
 */
@Composable
private fun DebugChangeLayoutStyleMenuItem(
    onStyleSelected: (styleType: StyleTypes?) -> Unit,
    types: StyleTypes?,
    icon: @Composable () -> Unit,
    title: String
) {
    DropdownMenuItem(onClick = { onStyleSelected(types) }) {
        Row(
            Modifier.width(KToolbarDebugMenuWidth),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()
            // This fixed gap sits between the icon slot and the title, even when icon draws
            // nothing.
            Spacer(modifier = Modifier.width(10.dp))
            Text(title)
        }
    }
}

/**
 * The badge text is capped at two characters. For example, 7 gives "7", while 10 or 42 give "9+".
 */
private fun getNotificationText(notificationNumber: Int) = if (notificationNumber <= 9) "$notificationNumber" else "9+"

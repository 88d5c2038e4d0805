/*
 * Building blocks of the Recurly login screen: a close icon, the password toggle icon, the
 * forgot-password and sign-in labels, and the body of the modal shown when the subscription gives
 * no access. The texts use the roboto font family with fixed sizes and weights. The modal writes
 * back to the view model's isSubscriptionExpired state rather than taking a dismiss callback.
 */
package com.obdaro.android.ui.recurly.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel
import com.obdaro.android.ui.utils.composables.roboto
import com.newssynergy.farm.R

@Composable
fun closeIcon(tint: Color) {
    // The close icon has a content description from a string resource, so screen readers announce
    // it. The caller chooses the tint to suit the surface behind it.
    Icon(Icons.Filled.Close, contentDescription = stringResource(id = R.string.cd_close), tint = tint)
}

/**
 * The show/hide password toggle; it takes the trailing icon colors of the text field.
 */
@Composable
fun passwordIcon(image: ImageVector) {
    // A null content description leaves the icon unannounced. Because no tint is passed, Icon uses
    // the surrounding content colour.
    Icon(image, contentDescription = null)
}

@Composable
fun resetPasswordText(color: Color) {
    Text(
        stringResource(id = R.string.forgot_password),
        style = TextStyle(color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = roboto)
    )
}

@Composable
fun signInText() {
    Text(
        stringResource(id = R.string.sign_in),
        style = TextStyle(color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = roboto)
    )
}

/**
 * The account signed in but its subscription gives no access; OK closes the modal and leaves the
 * form for another try.
 */
@Composable
fun expiredModalContent(viewModel: RecurlyViewModel) {
    // The 24dp padding surrounds the whole body, and 16dp separates the title, the message and the
    // button.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            stringResource(id = R.string.paywall_login_dialog_title),
            style = kToolbarTitleStyle
        )
        Text(
            stringResource(id = R.string.paywall_entitlement_fail),
            style = TextStyle(color = Color(0xFF2E2E2E), fontSize = 14.sp, fontFamily = roboto)
        )
        TextButton(
            onClick = { viewModel.isSubscriptionExpired.value = false },
            modifier = Modifier.align(Alignment.End)
        ) {
            Text(
                stringResource(id = R.string.ok),
                color = colorResource(id = R.color.colorPrimary)
            )
        }
    }
}

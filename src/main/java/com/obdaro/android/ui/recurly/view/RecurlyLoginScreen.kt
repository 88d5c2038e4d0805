/*
 * Draws a Compose sign-in screen whose state lives in a RecurlyViewModel, which Hilt supplies by
 * default. RecurlyLoginScreen shows either a full-screen spinner or the form, depending on the
 * model's loading flag. The form reads email, password, the two error flags and the shared error
 * message from the model's holders. It sends each edit and each close, reset and sign-in tap back
 * to model methods, so the only state kept in the UI is whether the password is shown. When the
 * model flags an expired subscription, a dialog is drawn over the form, and dismissing it clears
 * that flag.
 */
package com.obdaro.android.ui.recurly.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.hilt.navigation.compose.hiltViewModel
import com.obdaro.android.ui.recurly.viewmodel.RecurlyViewModel
import com.obdaro.android.ui.utils.composables.roboto
import com.newssynergy.farm.R

val kIconSize = 24.dp
private val kButtonHeight = 50.dp
val kHideIconSize = 20.dp

/**
 * Swaps the whole form out while loading rather than covering it. The form then leaves composition
 * and its local state goes with it: a password made visible comes back hidden once loading ends,
 * while the text stays because the model holds it.
 */
@Composable
fun RecurlyLoginScreen(model: RecurlyViewModel = hiltViewModel()) {
    if (model.isScreenLoading.value) {
        RecurlyLoginLoadingUI()
    } else {
        RecurlyLoginScreenUI(model)
    }
}

@Composable
fun RecurlyLoginLoadingUI() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // The spinner color is a fixed value and not a color resource, unlike the colors the form
        // reads, so it does not follow resource overrides.
        CircularProgressIndicator(color = Color(0xFF1478A0))
    }
}

/**
 * Lays out a close-and-title bar above the email field, password field, optional reset link and
 * sign-in button, using one shared set of text field colors.
 */
@Composable
fun RecurlyLoginScreenUI(model: RecurlyViewModel) {
    // Dialog opens its own window, so declaring it before the form still shows it on top of the
    // form.
    if (model.isSubscriptionExpired.value) {
        RecurlyExpiredModal(model)
    }

    // Each remember caches the model's holder object, not its current value. The fields below read
    // .value on every recomposition, so model updates still appear on screen.
    val email = remember { model.email }
    val password = remember { model.password }
    val isEmailError = remember { model.isEmailError }
    val isPasswordError = remember { model.isPasswordError }
    val errorMessage = remember{model.errorMessage}
    // rememberSaveable keeps the visibility choice across configuration changes. It starts false,
    // so the password is masked.
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    // The same red is used for the cursor, indicator, trailing icon, label and supporting text of
    // a field in error.
    val errorColor = Color(0xFFD01632)

    val focusManager = LocalFocusManager.current

    val textColor = colorResource(id = com.newssynergy.farm.R.color.colorOnSurface)
    val primaryColor = colorResource(id = com.newssynergy.farm.R.color.colorPrimary)
    val textFieldBackgroundColor = colorResource(id = com.newssynergy.farm.R.color.colorTextFieldBackground)
    val textFieldUnfocusedIndicatorColor = colorResource(id = com.newssynergy.farm.R.color.colorTextFieldUnfocusedIndicator)
    val textFieldFocusedLabelColor = colorResource(id = com.newssynergy.farm.R.color.colorTextFieldFocusedLabel)

    // Both fields get this one color set, so they always look alike. The label uses the same color
    // whether or not the field is focused.
    val textFieldColors = TextFieldDefaults.textFieldColors(
        containerColor = textFieldBackgroundColor,
        cursorColor = primaryColor,
        errorCursorColor = errorColor,
        focusedIndicatorColor = primaryColor,
        unfocusedIndicatorColor = textFieldUnfocusedIndicatorColor,
        errorIndicatorColor = errorColor,
        focusedTrailingIconColor = primaryColor,
        unfocusedTrailingIconColor = primaryColor,
        errorTrailingIconColor = errorColor,
        focusedLabelColor = textFieldFocusedLabelColor,
        unfocusedLabelColor = textFieldFocusedLabelColor,
        errorLabelColor = errorColor
    )

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 15.dp, end = 15.dp, top = 25.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Closing is left entirely to the model. The screen does nothing else on this tap.
            IconButton(
                onClick = { model.onCloseButtonClicked() }
            ) {
                closeIcon(textColor)
            }
            // The color is copied into the toolbar style so that the resource text color replaces
            // whatever color the style carries.
            Text(
                stringResource(id = R.string.sign_in),
                style = kToolbarTitleStyle.copy(color = textColor)
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 19.dp, vertical = 45.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Any keyboard action on the email field moves focus to the next focusable, which is
            // the password field. The supporting text passes errorMessage.value to stringResource,
            // so it must hold a string resource id. With no error it shows the required hint in
            // the label color.
            TextField(
                value = email.value,
                onValueChange = {model.onEmailChange(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(id = R.string.email)) },
                placeholder = { Text(stringResource(id = R.string.email)) },
                isError = isEmailError.value,
                keyboardActions = KeyboardActions(
                    onAny = {
                        focusManager.moveFocus(FocusDirection.Next)
                    }
                ),
                singleLine = true,
                supportingText = {
                    Text(
                        stringResource(
                        if(isEmailError.value) errorMessage.value else R.string.required),
                    style = TextStyle(
                        color = if(isEmailError.value) errorColor else textFieldFocusedLabelColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = roboto,
                        lineHeight = 16.sp
                    )
                )},
                colors = textFieldColors,
            )

            // This field shares the error message holder with the email field, so one message can
            // appear under both fields when both are flagged. Any keyboard action clears focus and
            // then calls signIn, just as the button does.
            TextField(
                value = password.value,
                onValueChange = { model.onPasswordChange(it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                label = { Text(stringResource(id = R.string.password)) },
                placeholder = { Text(stringResource(id = R.string.password)) },
                isError = isPasswordError.value,
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation() ,
                trailingIcon = {
                    val image = if (passwordVisible) Icons.Outlined.VisibilityOff else Icons.Filled.Visibility
                    IconButton(
                        onClick = { passwordVisible = !passwordVisible }
                    ) {
                        // The icon shows the state a tap would switch to: VisibilityOff while the
                        // text is visible, and Visibility while it is masked.
                        passwordIcon(image)
                    }
                },
                supportingText = {
                    Text(
                        stringResource( if(isPasswordError.value) errorMessage.value else R.string.required),
                        style = TextStyle(
                            color = if(isPasswordError.value) errorColor else textFieldFocusedLabelColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Normal,
                            fontFamily = roboto,
                            lineHeight = 16.sp
                        )
                    )
                },
                keyboardActions = KeyboardActions(
                    onAny = {
                        focusManager.clearFocus()
                        model.signIn()
                    }
                ),
                singleLine = true,
                colors = textFieldColors
            )

            // The reset link is shown only while the model allows it. It is aligned to the end of
            // the column, unlike the fields, which fill the width.
            if(model.isRecoverPasswordVisible.value) {
                TextButton(
                    onClick = { model.onResetPasswordClicked()},
                    modifier = Modifier
                        .padding(top = 27.dp)
                        .align(Alignment.End)
                ) {
                    resetPasswordText(primaryColor)
                }
            }

            // This button and the password keyboard action both go through model.signIn, so any
            // validation and error flags come from the model and not from this screen.
            Button(
                onClick = { model.signIn() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 55.dp)
                    .height(kButtonHeight),
                colors = ButtonDefaults.buttonColors(primaryColor),
            ){
                signInText()
            }
        }
    }
}

@Composable
fun RecurlyExpiredModal(viewModel: RecurlyViewModel) {
    // Dismissing the dialog writes false straight into isSubscriptionExpired. That removes this
    // modal from the form's composition on the next recomposition.
    Dialog(
        onDismissRequest = { viewModel.isSubscriptionExpired.value = false }
    ) {
        // The white rounded panel has a fixed width of 289dp. Its content is built by
        // expiredModalContent, which gets the same view model so its actions can change the
        // model's state.
        Surface(
            color = Color.White,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.width(289.dp)
        ) {
            expiredModalContent(viewModel)
        }
    }
}

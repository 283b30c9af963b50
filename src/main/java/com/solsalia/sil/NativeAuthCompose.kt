/*
 * Renders a right-to-left sign-in screen in Compose that covers login, new-account registration, a
 * three-step password recovery flow and waiting for device approval. NativeAuthComposeScreen reads
 * model for the mode, notice, busy flag and recovery details, and it reads and writes the typed
 * text through inputs. Every button reports upward through onAction as an action name plus an
 * optional JSON payload, and the screen never changes mode itself. The mode string drives the
 * tabs, the heading and the form together, so those three checks must agree on the same mode
 * names.
 */
package com.solsalia.sil

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * Lays out the screen from top to bottom: brand header, optional tabs, heading, optional notice,
 * then the form for the current mode.
 */
@Composable
fun NativeAuthComposeScreen(
    model: NativeAuthComposeModel,
    inputs: NativeAuthComposeInputState,
    onAction: (String, JSONObject?) -> Unit,
) {
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // The order of the modifiers matters: the background fills the whole window, while the
    // safe-drawing padding keeps the content clear of system bars and cutouts.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing).clickable(interactionSource = null, indication = null) {
                // A tap on any empty area drops focus and hides the keyboard; keyboard can be
                // null, so hide is only attempted when a controller exists.
                focus.clearFocus(); keyboard?.hide()
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        // fillMaxWidth followed by widthIn caps the column at the token width, and the Box's
        // TopCenter alignment centres it on wide screens. The padding comes after verticalScroll,
        // so it scrolls together with the content.
        Column(
            Modifier.fillMaxWidth().widthIn(max = SILComposeTokens.ContentMaxWidth).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandHeader(); Spacer(Modifier.height(16.dp))
            // The login/register tabs are hidden during any mode starting with "recovery-" and
            // while approval is pending, so neither flow can be left by a tab.
            if (!model.mode.startsWith("recovery-") && !model.approvalWaiting) { AuthTabs(model.mode, onAction); Spacer(Modifier.height(16.dp)) }
            AuthHeading(model)
            // The notice and its spacer are skipped entirely for an empty string, so no gap is
            // left.
            if (model.notice.isNotEmpty()) { Spacer(Modifier.height(10.dp)); Notice(model.notice, model.noticeError) }
            Spacer(Modifier.height(12.dp)); AuthForm(model, inputs, onAction); Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Shows the logo view and two lines of brand text; the logo is built once by the AndroidView
 * factory from the composition's context.
 */
@Composable private fun BrandHeader() {
    Row(Modifier.fillMaxWidth().height(82.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        AndroidView(factory = { SILBrandLogoView(it) }, modifier = Modifier.size(70.dp))
        Spacer(Modifier.width(13.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("صِل", color = Color.White, style = MaterialTheme.typography.titleLarge.copy(fontSize = 28.sp))
            Text("محادثات خاصة وآمنة", color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp))
        }
    }
}

/**
 * Two equal-width tabs share the row through weight(1f); each click sends its switch action even
 * when that tab is already selected.
 */
@Composable private fun AuthTabs(mode: String, onAction: (String, JSONObject?) -> Unit) {
    Surface(Modifier.fillMaxWidth().height(50.dp), RoundedCornerShape(14.dp), Color(0xFF040404), border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Row(Modifier.padding(4.dp)) {
            AuthTab("تسجيل الدخول", mode == "login", Modifier.weight(1f)) { onAction("switch-login", null) }
            AuthTab("حساب جديد", mode == "register", Modifier.weight(1f)) { onAction("switch-register", null) }
        }
    }
}

/**
 * Only the container colour marks selection: dark fill when selected, transparent otherwise, with
 * the text colour unchanged.
 */
@Composable private fun AuthTab(title: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(11.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (selected) Color(0xFF111113) else Color.Transparent,
        ),
        contentPadding = PaddingValues(0.dp),
    ) { Text(title, color = Color.White, style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.sp)) }
}

/**
 * Picks the title and subtitle from the mode. approvalWaiting is only consulted in the fallback
 * branch, so it changes the heading only for modes other than register and the recovery steps.
 */
@Composable private fun AuthHeading(model: NativeAuthComposeModel) {
    val copy = when (model.mode) {
        "register" -> Pair("إنشاء حساب جديد", "اختر رقم صِل من 9 أرقام؛ سيرتبط الحساب بهذا الجهاز.")
        "recovery-request" -> Pair("استعادة الحساب", "اطلب رمزًا من الدعم الفني، ثم عيّن كلمة مرور جديدة.")
        "recovery-code" -> Pair("رمز التفعيل", model.recoveryState.ifEmpty { "بانتظار الدعم الفني" })
        "recovery-password" -> Pair("كلمة مرور جديدة", "تم التحقق من الرمز. احفظ كلمة مرور جديدة واعتمد هذا الجهاز.")
        else -> if (model.approvalWaiting) Pair("بانتظار اعتماد الجهاز", "افتح صِل على جهازك الموثوق واقبل الطلب. سيكتمل الدخول هنا تلقائيًا دون أي رمز.")
        else Pair("تسجيل الدخول", "اكتب رقم صِل وكلمة المرور. سيبقى دخولك محفوظًا على هذا الجهاز.")
    }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(copy.first, color = Color.White, style = MaterialTheme.typography.titleLarge.copy(fontSize = 23.sp))
        Text(copy.second, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp))
    }
}

/**
 * An error notice gets a red border and red text; otherwise it has an outline border and white
 * text. The message is also set as the accessibility description.
 */
@Composable private fun Notice(message: String, error: Boolean) {
    Surface(Modifier.fillMaxWidth().semantics { contentDescription = message }, RoundedCornerShape(12.dp), Color(0xFF0A0A0B), border = androidx.compose.foundation.BorderStroke(1.dp, if (error) Color(0xFFB91C1C) else MaterialTheme.colorScheme.outline)) {
        Text(message, modifier = Modifier.padding(horizontal = 13.dp, vertical = 11.dp), color = if (error) Color(0xFFB91C1C) else Color.White, style = MaterialTheme.typography.labelLarge.copy(fontSize = 12.sp))
    }
}

/**
 * Each branch builds its fields and dispatches its own action names. Any mode not listed,
 * including "login", falls through to the login or approval-waiting form.
 */
@Composable private fun AuthForm(model: NativeAuthComposeModel, inputs: NativeAuthComposeInputState, onAction: (String, JSONObject?) -> Unit) {
    when (model.mode) {
        "register" -> {
            // Each field shows what inputs holds and writes back the capped text, so the limits
            // apply to typing and pasting alike: for example, "1234567890" is stored as
            // "123456789".
            AuthField("رقم صِل الجديد — 9 أرقام", inputs.registerNumber, { inputs.registerNumber = it.take(9) }, numeric = true)
            AuthField("كلمة المرور", inputs.registerPassword, { inputs.registerPassword = it.take(128) }, secure = true)
            AuthField("تأكيد كلمة المرور", inputs.registerConfirmation, { inputs.registerConfirmation = it.take(128) }, secure = true)
            Row(Modifier.fillMaxWidth().height(52.dp), verticalAlignment = Alignment.CenterVertically) {
                Switch(checked = inputs.termsAccepted, onCheckedChange = { inputs.termsAccepted = it })
                Spacer(Modifier.width(10.dp)); Text("أوافق على شروط الاستخدام وسياسة الخصوصية", color = Color.White, style = MaterialTheme.typography.bodyMedium.copy(fontSize = 12.sp))
            }
            // Only the number is trimmed before sending, and it is capped at 9 before trimming, so
            // surrounding spaces count toward the limit. Passwords are sent exactly as typed.
            PrimaryAction("إنشاء الحساب", model.busy) { onAction("register", NativeAuthContract.registerPayload(inputs.registerNumber.trim(), inputs.registerPassword, inputs.registerConfirmation, inputs.termsAccepted)) }
        }
        "recovery-request" -> {
            AuthField("رقم صِل", inputs.recoveryNumber, { inputs.recoveryNumber = it.take(9) }, numeric = true)
            // This payload is built inline with the single key "customer_number" rather than
            // through NativeAuthContract.
            PrimaryAction("طلب الرمز من الدعم الفني", model.busy) { onAction("recovery-request", org.json.JSONObject().put("customer_number", inputs.recoveryNumber.trim())) }
            TextAction("إغلاق") { onAction("recovery-close", null) }
        }
        "recovery-code" -> {
            // The reference row appears only when the model has a non-empty reference.
            if (model.reference.isNotEmpty()) InfoRow("مرجع الطلب", model.reference)
            // The code is trimmed, then capped at 8 characters. Trimming first means a code
            // pasted with surrounding spaces still sends as 8 characters when it was 8 digits.
            AuthField("رمز التفعيل — 8 أرقام", inputs.recoveryCode, { inputs.recoveryCode = it.trim().take(8) }, numeric = true)
            // Sends the code under the key "code"; the trim here repeats the one applied on each
            // edit.
            PrimaryAction("تحقق من الرمز", model.busy) { onAction("recovery-verify", org.json.JSONObject().put("code", inputs.recoveryCode.trim())) }
            // Neither text action checks busy, so renew and close stay clickable while a request
            // is running.
            TextAction("طلب رمز جديد") { onAction("recovery-renew", null) }
            TextAction("إغلاق") { onAction("recovery-close", null) }
        }
        "recovery-password" -> {
            AuthField("كلمة المرور الجديدة", inputs.recoveryPassword, { inputs.recoveryPassword = it.take(128) }, secure = true)
            AuthField("تأكيد كلمة المرور", inputs.recoveryConfirmation, { inputs.recoveryConfirmation = it.take(128) }, secure = true)
            PrimaryAction("حفظ واعتماد هذا الجهاز", model.busy) { onAction("recovery-redeem", NativeAuthContract.recoveryPasswordPayload(inputs.recoveryPassword, inputs.recoveryConfirmation)) }
            TextAction("إغلاق") { onAction("recovery-close", null) }
        }
        else -> {
            // While approval is pending, the login fields are replaced by a single cancel button
            // that still respects busy.
            if (model.approvalWaiting) {
                PrimaryAction("إلغاء الانتظار", model.busy) { onAction("approval-cancel", null) }
            } else {
                // The login identifier allows 10 characters, one more than the registration and
                // recovery number fields.
                AuthField("رقم صِل", inputs.identifier, { inputs.identifier = it.take(10) }, numeric = true)
                AuthField("كلمة المرور", inputs.loginPassword, { inputs.loginPassword = it.take(128) }, secure = true)
                PrimaryAction("دخول آمن", model.busy) { onAction("login", NativeAuthContract.loginPayload(inputs.identifier.trim(), inputs.loginPassword)) }
                TextAction("نسيت كلمة المرور؟") { onAction("recovery-open", null) }
            }
        }
    }
}

/**
 * A single-line text field. secure takes precedence over numeric when the keyboard type is chosen,
 * so a field flagged as both gets the password keyboard.
 */
@Composable private fun AuthField(label: String, value: String, onValueChange: (String) -> Unit, secure: Boolean = false, numeric: Boolean = false) {
    val focus = LocalFocusManager.current
    // The field itself is laid out LTR; only the placeholder text is switched back to RTL.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).height(56.dp).semantics { contentDescription = label },
            textStyle = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp),
            placeholder = { CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { Text(label, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp), textAlign = TextAlign.Right) } },
            visualTransformation = if (secure) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else if (numeric) KeyboardType.Number else KeyboardType.Text, imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { focus.moveFocus(FocusDirection.Next) }),
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedContainerColor = Color(0xFF050505), unfocusedContainerColor = Color(0xFF050505), cursorColor = Color.White, focusedBorderColor = Color.White, unfocusedBorderColor = MaterialTheme.colorScheme.outline, focusedPlaceholderColor = MaterialTheme.colorScheme.secondary, unfocusedPlaceholderColor = MaterialTheme.colorScheme.secondary),
        )
    }
}

/**
 * The main action button. While busy it is disabled, its label changes to a progress text and the
 * click is ignored.
 */
@Composable private fun PrimaryAction(title: String, busy: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp).height(50.dp).alpha(if (busy) 0.55f else 1f),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB91C1C), disabledContainerColor = Color(0xFFB91C1C), disabledContentColor = Color.White),
    ) { Text(if (busy) "جارٍ التنفيذ…" else title, color = Color.White, style = MaterialTheme.typography.labelLarge) }
}

/**
 * A secondary outlined button with a transparent fill; it has no busy state.
 */
@Composable private fun TextAction(title: String, onClick: () -> Unit) {
    Button(onClick, modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp).height(42.dp), shape = RoundedCornerShape(15.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent), border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline), content = { Text(title, color = Color.White, style = MaterialTheme.typography.labelLarge) })
}

/**
 * Shows a label and value on one line; the label's weight(1f) takes the spare width and pushes the
 * value to the far end.
 */
@Composable private fun InfoRow(title: String, value: String) {
    Surface(Modifier.fillMaxWidth().padding(bottom = 12.dp), RoundedCornerShape(13.dp), Color(0xFF0A0A0B), border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Row(Modifier.padding(horizontal = 13.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.secondary); Text(value, color = Color.White, style = MaterialTheme.typography.labelLarge)
        }
    }
}

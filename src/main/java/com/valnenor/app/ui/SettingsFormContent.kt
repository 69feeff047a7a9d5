/*
 * Renders an editable shop profile and GST settings form whose values all live in MutableState
 * holders supplied by the caller. Each text field shows its holder's current value and gets a
 * change handler built over that same holder. The tax payer type comes from three keyed radio
 * rows, and the GST rate field appears only while the stored type is "Regular". The Save button
 * passes every holder, plus the coroutine scope and the message holder, to SaveProfileAction, and
 * the button stays disabled while busy is true.
 */
package com.valnenor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps only references to state created elsewhere. Reading .value inside invoke subscribes the
 * composition to each holder, so a change to any of them recomposes the form.
 */
internal class SettingsFormContent(
    private val shopName: MutableState<String>,
    private val ownerName: MutableState<String>,
    private val mobile: MutableState<String>,
    private val email: MutableState<String>,
    private val address: MutableState<String>,
    private val district: MutableState<String>,
    private val stateName: MutableState<String>,
    private val pincode: MutableState<String>,
    private val upiVpa: MutableState<String>,
    private val gstin: MutableState<String>,
    private val gstType: MutableState<String>,
    private val gstRate: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val msg: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp)) {
            // Each field pairs a holder's value with a handler object for that same holder, so the
            // value shown and the value edited always come from one source.
            Field(
                value = shopName.value,
                label = "Shop name",
                onChange = ShopNameChanged(shopName),
            )
            Field(
                value = ownerName.value,
                label = "Owner name",
                onChange = OwnerNameChanged(ownerName),
            )
            Field(
                value = mobile.value,
                label = "Mobile",
                keyboardType = KeyboardType.Phone,
                onChange = MobileChanged(mobile),
            )
            Field(
                value = email.value,
                label = "Email",
                keyboardType = KeyboardType.Email,
                onChange = EmailChanged(email),
            )
            Field(
                value = address.value,
                label = "Address",
                onChange = AddressChanged(address),
            )
            Field(
                value = district.value,
                label = "District",
                onChange = DistrictChanged(district),
            )
            Field(
                value = stateName.value,
                label = "State",
                onChange = StateNameChanged(stateName),
            )
            Field(
                value = pincode.value,
                label = "Pincode",
                keyboardType = KeyboardType.Number,
                onChange = PincodeChanged(pincode),
            )
            Field(
                value = upiVpa.value,
                label = "UPI ID (VPA)",
                onChange = UpiVpaChanged(upiVpa),
            )
            // GST
            Field(
                value = gstin.value,
                label = "GSTIN (optional)",
                onChange = GstinUppercased(gstin),
            )
            Spacer(Modifier.height(8.dp))
            // This only labels the radio group below and is not tied to any state.
            Text(text = "Tax payer type", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // Each pair is a stored key and a display label. Only the key is compared and stored,
            // so picking "GST Not Applicable" puts "NA" into gstType.
            listOf("NA" to "GST Not Applicable", "Composition" to "Composition", "Regular" to "GST Regular").forEach {
                val (key, label) = it
                // Making the whole row selectable lets a tap on the label text choose the option
                // as well as a tap on the radio itself. Both the row and the radio compare gstType
                // to the same key, so they always agree, and if gstType holds a value outside the
                // three keys, no row appears selected.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = gstType.value == key,
                            onClick = GstTypeRowSelect(key, gstType),
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    RadioButton(
                        selected = gstType.value == key,
                        onClick = GstTypeRadioSelect(key, gstType),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(label)
                }
            }
            // This needs an exact, case-sensitive match. Switching to "NA" or "Composition" only
            // hides the field, because nothing here clears gstRate, so an earlier rate stays in
            // its holder.
            if (gstType.value == "Regular") {
                Field(
                    value = gstRate.value,
                    label = "GST rate (%) — prices are GST-inclusive",
                    keyboardType = KeyboardType.Number,
                    onChange = GstRateFiltered(gstRate),
                )
            }
            // The spacer separates the form fields from the save button.
            Spacer(Modifier.height(12.dp))
            // SaveProfileAction is built once per recomposition as the click handler over the
            // current state holders. The button is disabled while busy is true, which blocks a second save
            // until the first clears it.
            Button(
                onClick = SaveProfileAction(
                    scope, shopName, msg, busy, ownerName, mobile, email, address, district, stateName, pincode, upiVpa, gstin, gstType, gstRate,
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                content = { SaveButtonContent(busy)(this) },
            )
        }
    }
}

/*
 * Zero-argument save callback that holds the coroutine scope, the message and busy states and the
 * profile field states, and on each call passes all of them to saveProfile.
 */
package com.valnenor.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SaveProfileAction(
    private val scope: CoroutineScope,
    private val shopName: MutableState<String>,
    private val msg: MutableState<String?>,
    private val busy: MutableState<Boolean>,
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
) : () -> Unit {
    override fun invoke() {
        // The MutableState objects themselves are passed, not their values, so saveProfile gets
        // the live states rather than a snapshot. The argument order must match saveProfile's
        // parameters, because most are MutableState<String> and a swap would still compile.
        saveProfile(
            scope,
            shopName,
            msg,
            busy,
            ownerName,
            mobile,
            email,
            address,
            district,
            stateName,
            pincode,
            upiVpa,
            gstin,
            gstType,
            gstRate,
        )
    }
}

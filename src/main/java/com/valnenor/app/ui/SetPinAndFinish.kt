/*
 * Saves the user's PIN through Repo and, only on success, completes login; otherwise the
 * repository error goes to onResult.
 */
package com.valnenor.app.ui

import androidx.navigation.NavController
import com.valnenor.app.data.Repo
import com.valnenor.app.data.UserItem
import kotlinx.coroutines.CoroutineScope

internal suspend fun setPinAndFinish(user: UserItem, pin: String, onResult: (String) -> Unit, scope: CoroutineScope, nav: NavController) {
    val repoResult = Repo.setupMpin(user.id, pin)
    if (repoResult.success) finishLogin(scope, user, nav, pin, onResult)
    else onResult(repoResult.error ?: "Could not set the PIN.")
}

// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks, not served here):
// an already-successful task, with only addOnSuccessListener and its result.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> { fun onSuccess(result: T) }

class Task<T>(val result: T) {
    /**
     * Always true in this stub, whereas a real Task reports false until it has completed
     * successfully.
     */
    val isSuccessful: Boolean get() = true
    /** The task is complete, so the listener runs at once with the result. */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> { listener.onSuccess(result); return this }
}

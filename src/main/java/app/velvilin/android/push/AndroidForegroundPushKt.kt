/*
 * Reports whether the process lifecycle is at least STARTED, answering false if the lookup throws.
 */
@file:JvmName("AndroidForegroundPushKt")

package app.velvilin.android.push

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

fun androidAppInForeground(): Boolean = runCatching {
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
}.getOrDefault(false)

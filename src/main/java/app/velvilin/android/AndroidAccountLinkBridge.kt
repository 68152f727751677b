package app.velvilin.android

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Bridges in-app VK account linking to the VK sign-in flow and holds the resulting link proof. */
object AndroidAccountLinkBridge {
    var startVk: () -> Unit = {}
    /**
     * Null means no proof is waiting; a successful result may still hold a null token.
     */
    val proof: MutableState<Result<String?>?> = mutableStateOf(null)
    fun consume() { proof.value = null }
}

/*
 * Hosts a sign-in page in a WebView and hands the resulting cookie header to the caller once the
 * session confirms authorization. The WebView opens on the login path. Each time a permitted
 * non-login page finishes loading, a coroutine asks the session to verify the connection. Three
 * remembered states are shared between the WebView callbacks and the Compose UI: the status text,
 * the verifying flag and the completed flag. Disposing the composable destroys the WebView and
 * cancels the session.
 */
package app.velvilin.android.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.velvilin.android.session.AndroidMafiaUniversePolicy
import app.velvilin.android.session.AndroidMafiaUniverseSession
import app.velvilin.android.session.AndroidMafiaUniverseVerification
import java.net.URI
import kotlinx.coroutines.launch

// A URL that cannot be parsed is treated as a login page.
private fun isLoginPage(url: String): Boolean = try {
    // The check looks only at the URI path and ignores case, so a query string such as ReturnUrl
    // does not affect the result.
    URI(url).path.contains("/identity/account/login", ignoreCase = true)
} catch (_: Throwable) {
    // An opaque URI such as a mailto one has a null path, so the contains call throws here too and
    // the URL counts as a login page, which never starts verification.
    true
}

/**
 * The login form is completed only inside the WebView.
 * Native fields never receive these credentials.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
internal fun AndroidMafiaUniverseLogin(
    session: AndroidMafiaUniverseSession,
    onDone: (String) -> Unit,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // The WebView client is created once and outlives recompositions, so it reads callbacks
    // through these holders to always call the newest lambdas from the parent.
    val latestDone = rememberUpdatedState(onDone)
    val latestClose = rememberUpdatedState(onClose)
    val webViewHolder = remember { mutableStateOf<WebView?>(null) }
    // The onDispose block below is captured only when the session key changes, so it reads the
    // WebView from this holder to reach the view from the latest composition.
    val latestWebView = rememberUpdatedState(webViewHolder.value)
    val status = remember { mutableStateOf("Войди в турнирную систему в окне ниже") }
    val verifying = remember { mutableStateOf(false) }
    // Nothing resets completed, so once onDone has fired, later page loads skip verification.
    val completed = remember { mutableStateOf(false) }
    val currentWebView = webViewHolder.value
    // Back steps through the WebView history while there is one; otherwise the handler is disabled
    // and back passes to the host. canGoBack is read during composition, so the enabled flag only
    // updates when this composable recomposes.
    BackHandler(enabled = currentWebView?.canGoBack() == true) { webViewHolder.value?.goBack() }

    DisposableEffect(session) {
        onDispose {
            latestWebView.value?.apply {
                stopLoading()
                webChromeClient = null
                // Swapping in a plain WebViewClient before destroy means late page events no
                // longer reach the callbacks that launch verification against the cancelled
                // session.
                webViewClient = WebViewClient()
                destroy()
            }
            session.cancel()
        }
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Вход в MafiaUniverse",
                style = VelviLinReferenceType.inlineNavigationTitle
            )
            VelviLinInlineAction(
                title = "Закрыть",
                onClick = { latestClose.value() },
                modifier = Modifier.testTag("mu.login.close")
            )
        }
        // Keying on scope and session keeps the lambda stable across recompositions while making
        // the client capture the current scope and session.
        val viewFactory = remember(scope, session) {
            { webContext: Context ->
                WebView(webContext).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // These settings block file and content-provider access, mixed HTTP content on
                    // HTTPS pages and pop-up windows, and third-party cookies are refused for this
                    // view.
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    settings.setSupportMultipleWindows(false)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    webChromeClient = null
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            // Navigations outside the main frame are cancelled by returning true.
                            // Main-frame navigations go ahead only when the policy allows the URL.
                            if (!request.isForMainFrame) return true
                            return !AndroidMafiaUniversePolicy.isAllowedUrl(request.url.toString())
                        }

                        // Older WebView versions call this overload instead; it carries no frame
                        // information, so only the policy check applies.
                        @Deprecated("Deprecated in Android WebView API")
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                            !AndroidMafiaUniversePolicy.isAllowedUrl(url)

                        override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
                            // The status changes only for permitted URLs; any other URL leaves the
                            // previous message in place.
                            if (!AndroidMafiaUniversePolicy.isAllowedUrl(url)) return
                            status.value = if (isLoginPage(url)) {
                                "Войди и заверши проверку"
                            } else {
                                "Проверяю авторизацию…"
                            }
                        }

                        override fun onPageFinished(view: WebView, url: String) {
                            // This guard allows at most one verification at a time and none after
                            // success. For example, if two permitted pages finish while the first
                            // check is still running, only one check runs.
                            if (!AndroidMafiaUniversePolicy.isAllowedUrl(url) ||
                                isLoginPage(url) ||
                                verifying.value ||
                                completed.value
                            ) {
                                return
                            }
                            verifying.value = true
                            status.value = "Проверяю авторизацию…"
                            // The coroutine runs in the composition's scope, so leaving the
                            // composition cancels it, and the finally block still clears
                            // verifying.
                            scope.launch {
                                try {
                                    when (session.verifyConnection()) {
                                        AndroidMafiaUniverseVerification.AUTHORIZED -> {
                                            val cookie = session.cookieHeader()
                                            // An authorized result without a usable cookie header
                                            // leaves completed false, so the next finished page
                                            // retries the check.
                                            if (cookie.isNullOrBlank()) {
                                                status.value = "Вход ещё не подтверждён. Попробуй ещё раз"
                                            } else {
                                                // completed is set before onDone is called, so any
                                                // page that finishes during or after the callback is
                                                // ignored.
                                                completed.value = true
                                                status.value = "Авторизация подтверждена"
                                                latestDone.value(cookie)
                                            }
                                        }
                                        AndroidMafiaUniverseVerification.AUTHENTICATION_REQUIRED -> {
                                            status.value = "Вход ещё не подтверждён. Заверши проверку или попробуй ещё раз"
                                        }
                                        AndroidMafiaUniverseVerification.UNAVAILABLE -> {
                                            status.value = "Не удалось проверить вход. Проверь сеть и повтори"
                                        }
                                    }
                                } finally {
                                    verifying.value = false
                                }
                            }
                        }

                        override fun onReceivedError(
                            view: WebView,
                            request: WebResourceRequest,
                            error: WebResourceError
                        ) {
                            // Failures of subresources are ignored; only a main-frame error
                            // replaces the status text.
                            if (request.isForMainFrame) {
                                status.value = "Не удалось открыть страницу входа. Проверь сеть и повтори"
                            }
                        }
                    }
                    // Storing the view in state triggers a recomposition, which enables the back
                    // handler and lets onDispose find this view.
                    webViewHolder.value = this
                    // The first page is the login path, so its onPageFinished is skipped, and
                    // verification begins only after the site navigates away from login.
                    loadUrl("https://mafiauniverse.org/Identity/Account/Login")
                }
            }
        }
        AndroidView(factory = viewFactory,
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("mu.login.webview")
        )
        // The text shows whichever status the callbacks or the verification coroutine set last.
        Text(
            status.value,
            modifier = Modifier.fillMaxWidth().padding(
                horizontal = 16.dp,
                vertical = 10.dp
            ).testTag("mu.login.status")
        )
    }
}

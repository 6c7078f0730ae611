/*
 * Runs a one-screen flow that takes a six-digit support code, exchanges it with a pairing
 * endpoint, asks Android for screen-capture consent and then hands the result to
 * ScreenShareService as a foreground service. Control passes from beginPairing to
 * requestCellularThenPair, then to pairWithCode on a background thread, and back to the UI thread
 * to launch the capture prompt. The prompt's result callback either starts the service or calls
 * endPairing. The JSON reply waits in pendingPair between the network call and the prompt result.
 * Exit paths call restoreDefaultNetwork to undo the process-wide network binding.
 */
package com.evdafen.support

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * One thread runs the pairing and end requests in submission order, off the UI thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var codeInput: EditText
    private lateinit var statusText: TextView
    private lateinit var startButton: Button
    private lateinit var stopButton: Button
    /**
     * These fields are set only after capture is approved and are cleared by stopSharing. Here
     * they only feed the service extras.
     */
    private var pairedSessionId: String? = null
    private var pairedToken: String? = null
    /**
     * Holds the pairing reply between pairWithCode and the prompt result. It is cleared first in
     * the result callback, so a later result cannot reuse it.
     */
    private var pendingPair: JSONObject? = null
    /**
     * Kept so that restoreDefaultNetwork can unregister the cellular request. It is null when no
     * request is outstanding.
     */
    private var cellCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Registration happens as a property initializer, so it runs before the activity starts, as
     * the Activity Result API requires. Success needs RESULT_OK, a non-null data intent and a
     * pending pair. Any other outcome ends the server session for the pair, if there is one, and
     * re-enables input.
     */
    private val captureApproval =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val pair = pendingPair
            pendingPair = null
            if (result.resultCode == RESULT_OK && result.data != null && pair != null) {
                pairedSessionId = pair.getString("sessionId")
                pairedToken = pair.getString("deviceToken")
                val service = Intent(this, ScreenShareService::class.java).apply {
                    putExtra("projection_result_code", result.resultCode)
                    // The result code and data intent are the two values that
                    // MediaProjectionManager.getMediaProjection takes, so both are forwarded
                    // unchanged.
                    putExtra("projection_data", result.data)
                    putExtra("session_id", pairedSessionId)
                    putExtra("device_token", pairedToken)
                    // The ICE server list travels as a JSON string because Intent extras cannot
                    // hold a JSONArray.
                    putExtra("ice_servers", pair.getJSONArray("iceServers").toString())
                }
                // On this path the process stays bound to whatever network pairing used until
                // stopSharing or onDestroy calls restoreDefaultNetwork.
                startForegroundService(service)
                statusText.text = "Screen sharing is active. You can stop it at any time."
                codeInput.isEnabled = false
                startButton.visibility = View.GONE
                stopButton.visibility = View.VISIBLE
            } else {
                if (pair != null) endPairing(pair)
                statusText.text = "Screen sharing was not started. Enter a code when you are ready."
                codeInput.isEnabled = true
                startButton.isEnabled = true
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildScreen()
        // A pair that waits for the prompt's result survives the activity being recreated.
        pendingPair = savedInstanceState?.getString("pending_pair")?.let { JSONObject(it) }
        // Shows a session that is already running, for example when the activity is recreated
        // while the service is active.
        renderSharingState(ScreenShareService.isActive)
        // The notification permission exists only from API 33. The outcome of this request does
        // not gate pairing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 501)
        }
    }

    /**
     * Assigns the lateinit views codeInput, statusText, startButton and stopButton. It must run
     * before anything else touches them.
     */
    private fun buildScreen() {
        val navy = 0xFF11283D.toInt()
        val blue = 0xFF1769E0.toInt()
        val muted = 0xFF647383.toInt()
        val background = 0xFFF4F6F8.toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24), dp(40), dp(24), dp(24))
            setBackgroundColor(background)
        }

        root.addView(TextView(this).apply {
            text = "HARBOR BROADBAND"
            textSize = 12f
            letterSpacing = 0.13f
            setTextColor(blue)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
        }, matchWrap())
        root.addView(TextView(this).apply {
            text = "Customer screen sharing"
            textSize = 25f
            setTextColor(navy)
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, dp(15), 0, dp(7))
        }, matchWrap())
        root.addView(TextView(this).apply {
            text = "Enter the 6-digit code from your support agent to share your screen."
            textSize = 15f
            setTextColor(muted)
            gravity = Gravity.CENTER
        }, matchWrap())

        codeInput = EditText(this).apply {
            hint = "6-digit support code"
            textSize = 20f
            gravity = Gravity.CENTER
            letterSpacing = 0.17f
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            isSingleLine = true
            setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        root.addView(codeInput, LinearLayout.LayoutParams(MATCH_PARENT, dp(58)).apply { topMargin = dp(26) })

        root.addView(TextView(this).apply {
            text = "Your screen is shared only after you approve Android's screen-capture prompt. The support agent can view your screen but cannot control your phone. You can stop sharing at any time."
            textSize = 13f
            setTextColor(muted)
            setPadding(dp(14), dp(14), dp(14), dp(14))
            setBackgroundColor(0xFFEAF3FF.toInt())
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(15) })

        statusText = TextView(this).apply {
            text = "No screen is being shared."
            textSize = 13f
            setTextColor(0xFF536271.toInt())
            gravity = Gravity.CENTER
            setPadding(0, dp(20), 0, dp(8))
        }
        root.addView(statusText, matchWrap())

        startButton = Button(this).apply {
            text = "Continue"
            setTextColor(Color.WHITE)
            setBackgroundColor(blue)
            setOnClickListener { beginPairing() }
        }
        root.addView(startButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { topMargin = dp(11) })

        stopButton = Button(this).apply {
            text = "Stop sharing"
            setTextColor(0xFFB23B3B.toInt())
            visibility = View.GONE
            setOnClickListener { stopSharing() }
        }
        root.addView(stopButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(50)).apply { topMargin = dp(11) })

        root.addView(TextView(this).apply {
            text = "Harbor Broadband support will never start screen sharing without your approval."
            textSize = 11f
            setTextColor(0xFF8995A1.toInt())
            gravity = Gravity.CENTER
            setPadding(dp(12), dp(22), dp(12), 0)
        }, matchWrap())

        setContentView(root)
    }

    private fun beginPairing() {
        // Non-digits are stripped, so "12 34 56" becomes "123456". The length filter counts raw
        // characters, though, so "12 345" gives five digits and is rejected.
        val code = codeInput.text.toString().filter { it.isDigit() }
        if (code.length != 6) {
            statusText.text = "Enter the complete 6-digit code."
            return
        }

        val keyboard = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        keyboard.hideSoftInputFromWindow(codeInput.windowToken, 0)
        // Input is disabled before the network work starts, so repeated taps cannot begin a second
        // pairing.
        startButton.isEnabled = false
        codeInput.isEnabled = false
        statusText.text = "Connecting securely…"
        requestCellularThenPair(code)
    }

    // Prefers mobile data for pairing; pairs on the default network if none becomes available.
    private fun requestCellularThenPair(code: String) {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Both onAvailable and onUnavailable can reach continueOnce, and onAvailable may fire
            // more than once. The flag, checked under a lock because these callbacks arrive off
            // the UI thread, lets pairWithCode run at most once per request.
            private var continued = false
            private fun continueOnce() {
                synchronized(this) {
                    if (continued) return
                    continued = true
                }
                runOnUiThread { pairWithCode(code) }
            }
            override fun onAvailable(network: Network) {
                // Binding routes every socket in the process, including the HttpURLConnection in
                // pairWithCode, over this cellular network. The binding lasts until
                // restoreDefaultNetwork passes null.
                manager.bindProcessToNetwork(network)
                continueOnce()
            }
            override fun onUnavailable() = continueOnce()
        }
        cellCallback = callback
        try {
            // If no cellular network appears within 10,000 ms, onUnavailable fires and pairing
            // goes ahead on the default network. If the request throws, for example for a missing
            // permission, pairing starts at once instead.
            manager.requestNetwork(request, callback, 10_000)
        } catch (e: Exception) {
            pairWithCode(code)
        }
    }

    private fun pairWithCode(code: String) {
        worker.execute {
            try {
                val connection = URL("https://support.harbor-broadband.example/api/pair")
                    .openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 12_000
                connection.readTimeout = 12_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(JSONObject().put("code", code).toString().toByteArray()) }
                // HttpURLConnection throws when inputStream is read after an error status, so
                // error bodies come from errorStream. responseCode is fetched once and then cached
                // by the connection.
                val body = (if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream)
                    .bufferedReader().use { it.readText() }
                if (connection.responseCode !in 200..299) {
                    // The server's "error" field becomes the visible status through the catch
                    // block. A body that is not JSON throws JSONException instead, and that
                    // exception's message is shown.
                    throw IllegalStateException(JSONObject(body).optString("error", "Could not join this support session"))
                }
                val pair = JSONObject(body)
                // pendingPair is set before launch, so the result callback finds it.
                runOnUiThread {
                    // A screen closed meanwhile can no longer launch the prompt.
                    if (isDestroyed) return@runOnUiThread
                    pendingPair = pair
                    statusText.text = "Review the Android prompt and approve screen sharing to continue."
                    val mediaProjectionManager =
                        getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                    captureApproval.launch(mediaProjectionManager.createScreenCaptureIntent())
                }
            } catch (error: Exception) {
                runOnUiThread {
                    // Unbinds here so that a failed attempt does not leave the process pinned to
                    // cellular.
                    restoreDefaultNetwork()
                    statusText.text = error.message ?: "Could not connect. Check your mobile data and try again."
                    codeInput.isEnabled = true
                    startButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Tells the server to end the session, fire and forget. Opening inputStream sends the request
     * and throws on an error status, and that exception is swallowed.
     */
    private fun endPairing(pair: JSONObject) {
        worker.execute {
            try {
                val body = JSONObject().put("sessionId", pair.getString("sessionId")).put("deviceToken", pair.getString("deviceToken"))
                val connection = URL("https://support.harbor-broadband.example/api/device/end").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 12_000
                connection.readTimeout = 12_000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                connection.inputStream.close()
            } catch (e: Exception) {
                // Best effort; failures are ignored.
            }
        }
        // This runs at once on the calling thread, not after the queued request, so the request
        // may go out on the default network.
        restoreDefaultNetwork()
    }

    /**
     * The stop action goes to the running service through startService. The local UI resets
     * without waiting for the service.
     */
    private fun stopSharing() {
        val intent = Intent(this, ScreenShareService::class.java).apply {
            action = "com.evdafen.support.STOP_SHARING"
        }
        startService(intent)
        pairedSessionId = null
        pairedToken = null
        codeInput.isEnabled = true
        startButton.isEnabled = true
        startButton.visibility = View.VISIBLE
        stopButton.visibility = View.GONE
        statusText.text = "Screen sharing stopped."
        restoreDefaultNetwork()
    }

    override fun onResume() {
        super.onResume()
        // Re-syncs the screen when the activity returns, since ScreenShareService.isActive may
        // have changed while it was not in the foreground.
        if (this::statusText.isInitialized) renderSharingState(ScreenShareService.isActive)
    }

    /**
     * The active branch matches the approval path in captureApproval and leaves
     * startButton.isEnabled as it was. The inactive branch matches stopSharing.
     */
    private fun renderSharingState(active: Boolean) {
        if (active) {
            statusText.text = "Screen sharing is active. You can stop it at any time."
            codeInput.isEnabled = false
            startButton.visibility = View.GONE
            stopButton.visibility = View.VISIBLE
        } else {
            statusText.text = "No screen is being shared."
            codeInput.isEnabled = true
            startButton.isEnabled = true
            startButton.visibility = View.VISIBLE
            stopButton.visibility = View.GONE
        }
    }

    /**
     * Can be called more than once. The callback field is cleared after the first call, and errors
     * from unregistering are swallowed.
     */
    private fun restoreDefaultNetwork() {
        val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        manager.bindProcessToNetwork(null)
        cellCallback?.let { callback ->
            try { manager.unregisterNetworkCallback(callback) } catch (e: Exception) { }
        }
        cellCallback = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("pending_pair", pendingPair?.toString())
    }

    override fun onDestroy() {
        // Unregisters a cellular request that is still waiting, so that it cannot pair on this
        // closed screen. shutdown still lets queued tasks, such as an end request, run, but
        // accepts no new ones.
        restoreDefaultNetwork()
        worker.shutdown()
        super.onDestroy()
    }

    /**
     * Converts dp to whole pixels by truncation. For example, 24 dp at density 2.75 gives 66 px.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()

    private fun matchWrap() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
}

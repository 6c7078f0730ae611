package com.evdafen.support

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.lang.reflect.Proxy
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity.IntentForResult

/**
 * Runs MainActivity and ScreenShareService under Robolectric against the support server stand-in
 * in stubs/, which these tests start. The tests play the system's part where Robolectric has
 * none: the cellular request's answer and the capture prompt's result with its projection token.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenSharingTest {
    private val app = RuntimeEnvironment.getApplication()
    /** The callback that MediaProjection hands to the system; onStop on it revokes the share. */
    private var projectionCallback: Any? = null
    /** The session that the stub opened for the last pairing. */
    private var sessionId = ""

    @Before
    fun startSupportStub() = SupportStub.start()

    @Test
    fun launchShowsTheFormAndAsksForNotifications() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.AppTheme, activity.packageManager.getActivityInfo(activity.componentName, 0).theme)
        assertTrue(activity.view<EditText>("codeInput").isEnabled)
        assertEquals(View.VISIBLE, activity.view<Button>("startButton").visibility)
        assertEquals(View.GONE, activity.view<Button>("stopButton").visibility)
        assertEquals("No screen is being shared.", activity.status)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
    }

    @Test
    fun incompleteCodeIsRejectedAndNothingIsSent() {
        val activity = launch().get()
        activity.submit("12 34")
        assertEquals("Enter the complete 6-digit code.", activity.status)
        assertTrue(shadowOf(connectivity()).networkCallbacks.isEmpty())
        assertTrue(activity.view<Button>("startButton").isEnabled)
    }

    @Test
    fun validCodePairsAndOpensTheCapturePrompt() {
        val activity = launch().get()
        val prompt = pair(activity, "111111")
        assertEquals(app.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent().component, prompt.intent.component)
        assertEquals("Review the Android prompt and approve screen sharing to continue.", activity.status)

        // Closing the screen while mobile data is awaited, or while the server answers, drops the pairing.
        val waiting = launch()
        waiting.get().submit("555555")
        waiting.pause().stop().destroy()
        shadowOf(connectivity()).networkCallbacks.forEach { it.onUnavailable() }
        val asking = launch()
        asking.get().submit("666666")
        shadowOf(connectivity()).networkCallbacks.forEach { it.onUnavailable() }
        asking.pause().stop().destroy().get().view<ExecutorService>("worker").awaitTermination(20, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun unknownCodeShowsTheServerErrorAndFreesTheForm() {
        val activity = launch().get()
        activity.submit("999999")
        shadowOf(connectivity()).networkCallbacks.forEach { it.onUnavailable() }
        waitFor { activity.status.startsWith("This code is not valid") }
        assertTrue(activity.view<EditText>("codeInput").isEnabled)
        assertTrue(activity.view<Button>("startButton").isEnabled)
    }

    @Test
    fun declinedPromptEndsTheServerSession() {
        val activity = launch().get()
        val prompt = pair(activity, "222222")
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        SupportStub.await("ended session $sessionId")
        assertEquals("Screen sharing was not started. Enter a code when you are ready.", activity.status)
        assertTrue(activity.view<EditText>("codeInput").isEnabled)
        assertTrue(activity.view<Button>("startButton").isEnabled)

        // A prompt declined after the screen was rotated still ends the session.
        val rotated = launch()
        val again = pair(rotated.get(), "777777")
        shadowOf(rotated.recreate().get()).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        SupportStub.await("ended session $sessionId")
    }

    @Test
    fun approvedPromptSharesUntilStopIsTapped() {
        val activity = launch()
        val service = approve(activity.get(), "333333")
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(ScreenShareService.isActive)
        assertEquals("Screen sharing is active. You can stop it at any time.", activity.get().status)
        assertEquals("Screen sharing is active. You can stop it at any time.", launch().get().status)

        activity.get().view<Button>("stopButton").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals("com.evdafen.support.STOP_SHARING", stop.action)
        service.get().onStartCommand(stop, 0, 2)
        assertSharingEnded(service)
        assertEquals("Screen sharing stopped.", activity.get().status)
    }

    @Test
    fun revokedProjectionEndsTheShareAndResumeShowsIt() {
        val activity = launch()
        val service = approve(activity.get(), "444444")
        val callback = projectionCallback!!
        callback.javaClass.getMethod("onStop").invoke(callback)
        shadowOf(Looper.getMainLooper()).idle()
        assertSharingEnded(service)
        activity.pause().resume()
        assertEquals("No screen is being shared.", activity.get().status)
        assertEquals(View.VISIBLE, activity.get().view<Button>("startButton").visibility)
    }

    private fun launch(): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun connectivity() = app.getSystemService(ConnectivityManager::class.java)!!

    /** Pairs the code with no cellular network and returns the capture prompt that follows. */
    private fun pair(activity: MainActivity, code: String): IntentForResult {
        activity.submit(code)
        shadowOf(connectivity()).networkCallbacks.forEach { it.onUnavailable() }
        var prompt: IntentForResult? = null
        waitFor { shadowOf(activity).nextStartedActivityForResult?.also { prompt = it } != null }
        sessionId = SupportStub.await("paired code $code").substringAfterLast(" ")
        return prompt!!
    }

    /** Approves the prompt with a projection token, then runs the service that MainActivity started. */
    private fun approve(activity: MainActivity, code: String): ServiceController<ScreenShareService> {
        val prompt = pair(activity, code)
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, projectionGrant())
        val start = shadowOf(app).nextStartedService
        assertEquals(ScreenShareService::class.java.name, start.component!!.className)
        return Robolectric.buildService(ScreenShareService::class.java, start).create().startCommand(0, 1)
    }

    /** The consent dialog's data intent: a projection token whose callback this test keeps. */
    private fun projectionGrant(): Intent {
        val type = Class.forName("android.media.projection.IMediaProjection")
        val binder = Binder()
        val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "start", "registerCallback" -> { projectionCallback = args[0]; null }
                "isValid", "canProjectVideo" -> true
                "applyVirtualDisplayFlags" -> args[0]
                else -> if (method.returnType == Int::class.javaPrimitiveType) 0 else null
            }
        } as IInterface
        binder.attachInterface(projection, type.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    private fun assertSharingEnded(service: ServiceController<ScreenShareService>) {
        SupportStub.await("ended session $sessionId")
        assertFalse(ScreenShareService.isActive)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    private fun MainActivity.submit(code: String) {
        view<EditText>("codeInput").setText(code)
        view<Button>("startButton").performClick()
    }

    private val MainActivity.status get() = view<TextView>("statusText").text.toString()

    private fun <T> MainActivity.view(name: String): T {
        val field = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return field.get(this) as T
    }

    /** Runs the main looper until the worker's reply has reached the screen. */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

/** The support server stand-in, started once for all tests with the codes they use. */
object SupportStub {
    private val lines = LinkedBlockingQueue<String>()

    private val process by lazy {
        val process = ProcessBuilder("python3", "stubs/support_server.py", "111111", "222222", "333333", "444444", "555555", "666666", "777777")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        Thread { process.inputStream.bufferedReader().forEachLine { lines.put(it) } }.apply { isDaemon = true }.start()
        await("listening on")
        process
    }

    fun start() {
        process
    }

    /** Waits for the stub to print a line with this text, skipping earlier lines. */
    fun await(text: String): String {
        while (true) {
            val line = lines.poll(20, TimeUnit.SECONDS)
            assertNotNull("the support server stand-in printed no '$text'", line)
            if (line!!.contains(text)) return line
        }
    }
}

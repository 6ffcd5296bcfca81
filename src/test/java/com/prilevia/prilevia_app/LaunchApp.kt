package com.prilevia.prilevia_app

import android.app.Notification
import android.widget.TextView
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, under Robolectric as Android: `mvn -B -q test -Dtest=LaunchApp` with the
 * README's options. It does the host's part (Android, the device, the Dart side) and prints what
 * the app does; it asserts nothing, and the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    private val app = RuntimeEnvironment.getApplication()

    private fun option(name: String) = System.getProperty(name)?.takeIf { it.isNotEmpty() }

    @Test
    fun start() {
        val main = Host.startApp()
        val dart = Host.messenger(main)
        println("MainActivity resumed; method channels: ${dart.methodHandlers.keys}; event channels: ${dart.streamHandlers.keys}")
        option("method")?.let { callPlugin(dart, it) }
        option("push")?.let { push(main, dart, it) }
    }

    private fun callPlugin(dart: BinaryMessenger, method: String) {
        val json = JSONObject(option("args") ?: "{}")
        val args = json.keys().asSequence().associateWith { json.get(it).takeUnless { v -> v == JSONObject.NULL } }
        option("frames")?.let { size ->
            val (width, height) = size.split("x").map(String::toInt)
            Host.serveRawVideo(args["path"] as String, width, height)
        }
        val reply = Host.call(dart, method, args) { println("progress: $it") }
        println(
            when {
                reply.notImplemented -> "reply: not implemented"
                reply.errorCode != null -> "reply: error ${reply.errorCode}: ${reply.errorMessage}"
                else -> "reply: ${shown(reply.value)}"
            },
        )
    }

    private fun shown(value: Any?): Any? = when (value) {
        is ByteArray -> "${value.size} bytes"
        is Map<*, *> -> value.mapValues { shown(it.value) }
        else -> value
    }

    private fun push(main: ActivityController<MainActivity>, dart: BinaryMessenger, kind: String) {
        if (option("background") == "true") main.pause()
        val extras = option("extras")
        val notification = NotificationMessage().apply { notificationExtras = extras; notificationTitle = option("title") }
        val receiver = PrileviaJPushReceiver()
        when (kind) {
            "message" -> receiver.onMessage(app, CustomMessage().apply { extra = extras })
            "arrived" -> receiver.onNotifyMessageArrived(app, notification)
            "opened" -> receiver.onNotifyMessageOpened(app, notification)
            else -> error("-Dpush takes message, arrived or opened")
        }
        val android = shadowOf(app)
        android.nextStoppedService?.let { println("stopped: ${it.component!!.shortClassName}") }
        val ringing = android.nextStartedService
        ringing?.let {
            val service = Robolectric.buildService(IncomingCallService::class.java, it).create().startCommand(0, 1).get()
            val shown = shadowOf(service).lastForegroundNotification.extras
            println("IncomingCallService notification: ${shown.getString(Notification.EXTRA_TITLE)} | ${shown.getString(Notification.EXTRA_TEXT)}")
        }
        val opened = android.nextStartedActivity
        when (opened?.component?.className) {
            IncomingCallActivity::class.java.name -> {
                val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, opened).setup().get()
                println("IncomingCallActivity shows: ${Host.views(screen.window.decorView).filterIsInstance<TextView>().map { it.text }}")
            }
            MainActivity::class.java.name -> {
                main.newIntent(opened).resume()
                dart.sentToDart.forEach { (channel, call) -> println("to Dart on $channel: ${call.method}(${call.arguments})") }
            }
        }
        if (opened == null && ringing == null) println("the app started nothing")
    }
}

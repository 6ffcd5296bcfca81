/*
 * Checks how PrileviaJPushReceiver turns JPush callbacks into Android work. A call push
 * ("rtc_call") starts IncomingCallService with a camelCase "call_json" extra. That service posts a
 * foreground call notification whose full-screen intent opens IncomingCallActivity. Cancel pushes
 * stop the service, and opened notifications launch an activity whose Flutter messenger records
 * what reaches Dart. Each test reads the application shadow's queues of started and stopped
 * services and activities.
 */
package com.prilevia.prilevia_app

import android.app.Notification
import android.content.Intent
import android.widget.Button
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val receiver = PrileviaJPushReceiver()
    /**
     * A getter, so every read goes back to the application shadow; each nextStarted…/nextStopped…
     * read takes one entry off that shadow's queue, and an empty queue gives null.
     */
    private val launched get() = shadowOf(app)

    private fun message(extra: String) = CustomMessage().apply { this.extra = extra }

    private fun notification(extras: String?, title: String? = null) =
        NotificationMessage().apply { notificationExtras = extras; notificationTitle = title }

    /**
     * Builds the service from the intent the receiver started and runs onCreate, then
     * onStartCommand with flags 0 and startId 1, as the system would.
     */
    private fun ring(service: Intent) = Robolectric.buildService(IncomingCallService::class.java, service).create().startCommand(0, 1)

    @Test
    fun callMessageRingsInBackgroundOnly() {
        receiver.onMessage(app, message("""{"type":"rtc_call","call_id":7,"room_id":"r7","caller_id":3,"caller_name":"Alex","kind":"video"}"""))
        val started = launched.nextStartedService
        val call = JSONObject(started.getStringExtra("call_json")!!)
        assertEquals(7, call.getInt("callId"))
        assertEquals("r7", call.getString("roomId"))
        assertEquals(3, call.getInt("callerId"))
        val shown = shadowOf(ring(started).get()).lastForegroundNotification
        // The title is made from caller_name "Alex", and kind "video" picks the text.
        assertEquals("Alex 来电", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("视频通话", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_CALL, shown.category)
        val screen = shadowOf(shown.fullScreenIntent).savedIntent
        assertEquals(IncomingCallActivity::class.java.name, screen.component!!.className)
        assertEquals(call.toString(), screen.getStringExtra("call_json"))

        // While the app's main activity is running, a second call push starts no service, so the
        // ringing happens only when the app is in the background.
        val main = Host.startApp()
        receiver.onMessage(app, message("""{"type":"rtc_call","call_id":8}"""))
        assertNull(launched.nextStartedService)
        main.pause()
    }

    @Test
    fun arrivedCallWithoutNameTakesItFromTitle() {
        // Here the extras already use camelCase and have no caller name. The receiver strips the "
        // 来电" suffix from the title to get "Alex", and a missing kind becomes "audio".
        receiver.onNotifyMessageArrived(app, notification("""{"type":"rtc_call","callId":21}""", "Alex 来电"))
        val call = JSONObject(launched.nextStartedService.getStringExtra("call_json")!!)
        assertEquals("Alex", call.getString("callerName"))
        assertEquals("audio", call.getString("kind"))
    }

    @Test
    fun canceledCallStopsRingingAndStaysQuiet() {
        receiver.onMessage(app, message("""{"type":"rtc_call","call_id":31}"""))
        // The first ring uses a message cancel and the second a notification cancel.
        val first = ring(launched.nextStartedService)
        receiver.onMessage(app, message("""{"type":"rtc_call_canceled","call_id":31}"""))
        assertEquals(IncomingCallService::class.java.name, launched.nextStoppedService.component!!.className)
        // Destroys the first service before the second call starts another one.
        first.destroy()

        receiver.onMessage(app, message("""{"type":"rtc_call","call_id":32}"""))
        ring(launched.nextStartedService)
        // These extras wrap the cancel JSON as a string under "data". The receiver still unwraps
        // and acts on it.
        receiver.onNotifyMessageArrived(app, notification("""{"data":"{\"type\":\"rtc_call_canceled\",\"call_id\":32}"}"""))
        assertEquals(IncomingCallService::class.java.name, launched.nextStoppedService.component!!.className)
        receiver.onMessage(app, message("""{"type":"rtc_call","call_id":32}"""))
        // Call 32 was cancelled, so pushing it again rings nothing.
        assertNull(launched.nextStartedService)
    }

    @Test
    fun openedCallShowsScreenAndAcceptHandsCallToDart() {
        receiver.onNotifyMessageOpened(app, notification("""{"type":"rtc_call","call_id":41,"caller_name":"Mia"}"""))
        val screenIntent = launched.nextStartedActivity
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get()
        // Finds the accept button among the screen's views and taps it, as a user would.
        Host.views(screen.window.decorView).first { it is Button && it.text == "接听" }.performClick()
        assertTrue(screen.isFinishing)

        val opened = shadowOf(screen).nextStartedActivity
        // The accept button started the main activity. Once that activity runs, exactly one call
        // has gone to Dart on the push channel.
        val main = Host.startApp(opened)
        val (channel, sent) = Host.messenger(main).sentToDart.single()
        assertEquals("com.prilevia.prilevia_app/push", channel)
        assertEquals("onCallAccepted", sent.method)
        assertEquals(41, JSONObject(sent.arguments as String).getInt("callId"))
        main.pause()

        // A handled call's screen closes at once, and so does one without a call.
        assertTrue(Robolectric.buildActivity(IncomingCallActivity::class.java, screenIntent).setup().get().isFinishing)
        assertTrue(Robolectric.buildActivity(IncomingCallActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun openedNotificationHandsExtrasToDart() {
        // A notification that is not a call is handed to Dart whole, as its extras JSON.
        receiver.onNotifyMessageOpened(app, notification("""{"type":"chat","conversation_id":5}"""))
        val main = Host.startApp(launched.nextStartedActivity)
        val (_, sent) = Host.messenger(main).sentToDart.single()
        assertEquals("onNotificationOpened", sent.method)
        assertEquals(5, JSONObject(sent.arguments as String).getInt("conversation_id"))
        main.pause()
    }

    @Test
    fun openedNotificationWithEmptyExtrasStartsNothing() {
        // Empty extras mean no call and nothing to open.
        receiver.onNotifyMessageOpened(app, notification("{}"))
        assertNull(launched.nextStartedActivity)
        assertNull(launched.nextStartedService)
    }
}

/*
 * Receives JPush custom messages and notification events, looks for call-cancel and call-invite
 * payloads nested anywhere in their JSON extras, and routes them to the native incoming-call
 * components. A cancel payload (type rtc_call_canceled with a positive call id) marks the call
 * handled and stops IncomingCallService. Without a cancel, an rtc_call payload is turned by
 * callJson into a camelCase JSON string. When a message or notification arrives, that string
 * starts IncomingCallService, but only while MainActivity is not in the foreground. When a
 * notification is opened, it launches IncomingCallActivity instead. Other opened notifications
 * pass their non-empty extras to MainActivity, or fall back to the base receiver.
 */
package com.prilevia.prilevia_app

import android.content.Context
import android.content.Intent
import android.util.Log
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage
import com.jiguang.jpush.JPushEventReceiver
import org.json.JSONObject

class PrileviaJPushReceiver : JPushEventReceiver() {
    override fun onMessage(context: Context, message: CustomMessage) {
        Log.i("PrileviaJPush", "event=custom_arrived ${summary(message.extra)}")
        // cancelCallId returns 0 when no cancel payload is found, so a positive value means a
        // cancel.
        val canceledCallId = cancelCallId(message.extra)
        if (canceledCallId > 0) stopNativeCall(context, canceledCallId)
        super.onMessage(context, message)
        // 应用不在前台时主动拉起来电服务。
        if (canceledCallId <= 0 && !MainActivity.isForeground) {
            // callJson returns null for payloads that hold no rtc_call with a positive id, so
            // those start nothing.
            callJson(message.extra)?.let { IncomingCallService.start(context, it) }
        }
    }

    override fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {
        Log.d("PrileviaJPush", "event=notification_arrived title=${message.notificationTitle.orEmpty()} ${summary(message.notificationExtras)}")
        val canceledCallId = cancelCallId(message.notificationExtras)
        if (canceledCallId > 0) stopNativeCall(context, canceledCallId)
        super.onNotifyMessageArrived(context, message)
        if (canceledCallId <= 0 && !MainActivity.isForeground) {
            // The notification title is passed so callJson can derive a caller name when the
            // payload has none.
            callJson(message.notificationExtras, message.notificationTitle)?.let { IncomingCallService.start(context, it) }
        }
    }

    override fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {
        Log.d("PrileviaJPush", "event=notification_opened title=${message.notificationTitle.orEmpty()} ${summary(message.notificationExtras)}")
        val canceledCallId = cancelCallId(message.notificationExtras)
        // An opened cancel notification launches no activity and leaves the rest to the base
        // receiver.
        if (canceledCallId > 0) {
            stopNativeCall(context, canceledCallId)
            super.onNotifyMessageOpened(context, message)
            return
        }

        val native = callJson(message.notificationExtras, message.notificationTitle)
        if (native != null) {
            // A failed startActivity is swallowed, and the method still returns without calling
            // the base receiver.
            runCatching {
                context.startActivity(Intent(context, IncomingCallActivity::class.java).apply {
                    putExtra("call_json", native)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                })
            }
            return
        }

        // 将原始 extras 交给 MainActivity 处理；没有可用内容时交给默认行为。
        val extras = runCatching { JSONObject(message.notificationExtras ?: "{}").toString() }.getOrNull()
        // A missing extras string is coerced to "{}", so this check skips both missing and empty
        // objects.
        if (!extras.isNullOrBlank() && extras != "{}") {
            runCatching {
                context.startActivity(Intent(context, MainActivity::class.java).apply {
                    putExtra("prilevia_push_extras", extras)
                    putExtra("from_jpush_notification", true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                })
            }
            return
        }
        super.onNotifyMessageOpened(context, message)
    }

    /**
     * Records the id as handled, then stops the service for that call.
     */
    private fun stopNativeCall(context: Context, callId: Int) {
        IncomingCallService.setHandledCallId(callId)
        IncomingCallService.stopForCall(context, callId)
    }

    private fun cancelCallId(raw: String?): Int {
        if (raw.isNullOrBlank()) return 0
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return 0
        val canceled = findTyped(root, "rtc_call_canceled") ?: return 0
        // The snake_case key is read first and camelCase is the fallback. findTyped already
        // required a positive id, so a match never yields 0 here.
        return canceled.optInt("call_id", canceled.optInt("callId", 0))
    }

    // Searches nested objects and JSON-encoded string values, up to depth 4.
    private fun findTyped(obj: JSONObject, type: String, depth: Int = 0): JSONObject? {
        // The type is trimmed and lowercased before comparing, so " RTC_CALL " matches "rtc_call".
        val messageType = obj.optString("type").trim().lowercase()
        val callId = obj.optInt("call_id", obj.optInt("callId", 0))
        if (messageType == type && callId > 0) return obj
        // Objects at depths 0 through 4 are tested. Nothing nested deeper is searched.
        if (depth >= 4) return null
        val keys = obj.keys()
        while (keys.hasNext()) {
            // The first match in key order wins. Values inside JSONArray are never searched.
            when (val value = obj.opt(keys.next())) {
                is JSONObject -> findTyped(value, type, depth + 1)?.let { return it }
                is String -> {
                    if (value.trim().startsWith("{")) {
                        // A string that fails to parse is skipped silently.
                        runCatching { JSONObject(value) }.getOrNull()
                            ?.let { findTyped(it, type, depth + 1)?.let { found -> return found } }
                    }
                }
            }
        }
        return null
    }

    private fun callJson(raw: String?, title: String? = null): String? {
        if (raw.isNullOrBlank()) return null
        val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val call = findCall(root) ?: return null
        val callId = call.optInt("call_id", call.optInt("callId", 0))
        if (callId <= 0) return null
        // For example, a title of "Alex 来电" gives "Alex". A blank result falls back to the fixed
        // default below.
        val fallbackName = title
            ?.removeSuffix(" 来电")
            ?.removeSuffix("来电")
            ?.trim()
            .orEmpty()
        // Each missing field defaults to "", 0 or "audio". Snake_case keys take precedence over
        // camelCase ones.
        return JSONObject().apply {
            put("callId", callId)
            put("roomId", call.optString("room_id", call.optString("roomId", "")))
            put("callerId", call.optInt("caller_id", call.optInt("callerId", 0)))
            put("callerName", call.optString("caller_name", call.optString("callerName", fallbackName.ifBlank { "羽宙球友" })))
            put("callerAvatar", call.optString("caller_avatar", call.optString("callerAvatar", "")))
            put("kind", call.optString("kind", "audio"))
            put("conversationId", call.optInt("conversation_id", call.optInt("conversationId", 0)))
        }.toString()
    }

    private fun findCall(obj: JSONObject, depth: Int = 0): JSONObject? = findTyped(obj, "rtc_call", depth)

    /**
     * Builds a log summary from the top-level type and call id only, so payloads nested deeper log
     * as unknown with id 0.
     */
    private fun summary(raw: String?): String {
        if (raw.isNullOrBlank()) return "type=empty"
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return "type=unparsed"
        val type = obj.optString("type").trim().ifBlank { "unknown" }
        return "type=$type call_id=${obj.optInt("call_id", obj.optInt("callId", 0))}"
    }
}

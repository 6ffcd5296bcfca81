// Stand-in for the JPush Flutter plugin's JPushEventReceiver. The JPush SDK, which delivers pushes
// to these callbacks, is not rebuilt: its default handling of each callback is left empty.
package com.jiguang.jpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.NotificationMessage

open class JPushEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}

    open fun onMessage(context: Context, message: CustomMessage) {}
    open fun onNotifyMessageArrived(context: Context, message: NotificationMessage) {}
    open fun onNotifyMessageOpened(context: Context, message: NotificationMessage) {}
}

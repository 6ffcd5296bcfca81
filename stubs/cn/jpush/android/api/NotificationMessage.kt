// Stand-in for the JPush SDK's NotificationMessage: a notification's title and extras JSON.
package cn.jpush.android.api

class NotificationMessage {
    @JvmField var notificationTitle: String? = null
    @JvmField var notificationExtras: String? = null
}

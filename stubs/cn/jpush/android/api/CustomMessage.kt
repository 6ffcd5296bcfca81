// Stand-in for the JPush SDK's CustomMessage: a custom (in-app) message with its extras JSON.
package cn.jpush.android.api

class CustomMessage {
    @JvmField var extra: String? = null
}

// Stand-in for Flutter's BinaryMessenger: there is no engine or Dart here. It keeps what native
// code registers per channel name, so that a test or the start can play the Dart side.
package io.flutter.plugin.common

open class BinaryMessenger {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()

    /** What native code invoked towards Dart: channel name and call, in order. */
    val sentToDart = mutableListOf<Pair<String, MethodCall>>()

    /** Dart calls [method] on [channel]; [reply] gets the native answer. */
    fun callFromDart(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) =
        methodHandlers.getValue(channel).onMethodCall(MethodCall(method, arguments), reply)

    /** Dart listens to the event channel [channel]. */
    fun listenFromDart(channel: String, sink: EventChannel.EventSink) =
        streamHandlers.getValue(channel).onListen(null, sink)
}

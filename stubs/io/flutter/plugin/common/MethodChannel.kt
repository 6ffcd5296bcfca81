// Stand-in for Flutter's MethodChannel: handlers and calls go through the stand-in BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    /**
     * This only appends the call to sentToDart and gives no reply, unlike Flutter, which encodes
     * it and sends it to Dart.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sentToDart.add(name to MethodCall(method, arguments))
    }
}

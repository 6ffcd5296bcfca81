package com.prilevia.prilevia_app

import android.content.Intent
import android.os.Bundle
import com.telvodor.video_compress_kit_android.VideoCompressKitAndroidPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    companion object {
        // 前台时由 Flutter 自己处理来电，接收器据此决定是否响铃。
        @Volatile
        var isForeground = false
    }

    private lateinit var pushChannel: MethodChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(VideoCompressKitAndroidPlugin())
        pushChannel = MethodChannel(flutterEngine.dartExecutor, "com.prilevia.prilevia_app/push")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deliverPush(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        deliverPush(intent)
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    // 把已接听的来电或被点开的通知交给 Dart。
    private fun deliverPush(intent: Intent?) {
        intent?.getStringExtra("call_json")?.let { pushChannel.invokeMethod("onCallAccepted", it) }
        if (intent?.getBooleanExtra("from_jpush_notification", false) == true) {
            intent.getStringExtra("prilevia_push_extras")?.let { pushChannel.invokeMethod("onNotificationOpened", it) }
        }
    }
}

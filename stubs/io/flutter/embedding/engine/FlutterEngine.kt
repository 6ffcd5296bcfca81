// Stand-in for Flutter's FlutterEngine: no Dart runs; dartExecutor is the stand-in messenger,
// and plugins.add attaches a plugin to it.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(private val context: Context) {
    val dartExecutor = BinaryMessenger()
    val plugins = Plugins()

    inner class Plugins {
        fun add(plugin: FlutterPlugin) =
            plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor))
    }
}

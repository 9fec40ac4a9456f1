// Stand-in for the Android Gradle plugin's DSL (com.android.build.api.dsl): only what the plugin
// calls. Not the Android Gradle plugin itself.
package com.android.build.api.dsl

/** The `android` block of an application's build script. */
class ApplicationExtension {
    val defaultConfig = DefaultConfig()

    fun defaultConfig(action: DefaultConfig.() -> Unit) = defaultConfig.action()
}

/** Settings that every variant starts from. */
class DefaultConfig {
    var testInstrumentationRunner: String? = null
}

/*
 * Collects the versions, Maven groups and coordinates the plugin adds as dependencies, plus the
 * server URL used when none is configured.
 */
package com.deque.android.plugin

internal object AxeConstants {
    const val AXE_DEVTOOLS_VERSION = "8.3.0"
    const val MLKIT_VERSION = "16.0.1"

    const val AXE_DEVTOOLS_GROUP = "com.deque.android"
    const val AXE_DEVTOOLS_GROUP_NO_AUTH = "com.deque.android.no-auth"

    /**
     * Both Axe coordinates share one version constant, and only the group differs.
     */
    const val AXE_DEVTOOLS_DEPENDENCY = "$AXE_DEVTOOLS_GROUP:axe-devtools-android:$AXE_DEVTOOLS_VERSION"
    const val AXE_DEVTOOLS_DEPENDENCY_NO_AUTH = "$AXE_DEVTOOLS_GROUP_NO_AUTH:axe-devtools-android:$AXE_DEVTOOLS_VERSION"
    const val MLKIT_DEPENDENCY = "com.google.mlkit:text-recognition:$MLKIT_VERSION"

    const val PROD_AXE_SERVER_URL = "https://mobile-backend.example"
}

/*
 * Declares Gradle-managed properties for the axeDevTools block; the plugin reads them after
 * evaluation and copies values that are set into the axeRunner task.
 */
package com.deque.android.plugin

import org.gradle.api.provider.Property

abstract class AxeDevToolsExtension {
    abstract val axeMobileApiKey: Property<String>
    abstract val axeOfflineLicenseKey: Property<String>
    abstract val axeProjectId: Property<String>
    abstract val axeServerUrl: Property<String>
    abstract val axeAutoScanMode: Property<Boolean>
    abstract val axeUploadResults: Property<Boolean>
}

package com.deque.android.plugin

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.variant.ApplicationAndroidComponentsExtension
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Gradle plugin for integrating Axe DevTools accessibility testing into Android apps.
 * 
 * This plugin:
 * 1. Adds ML Kit dependency to debug builds
 * 2. Configures instrumentation runner for Axe accessibility testing
 * 3. Adds appropriate Axe DevTools dependency based on authentication type
 * 4. Provides two modes:
 *    - Manual mode (default): Developers explicitly run scans in their test cases
 *    - Auto-scan mode (axeAutoScanMode = true): Automatically scans on all screens
 * 
 * Note: Gradle task dependencies are configured via project.afterEvaluate to ensure task discovery.
 * The ApplicationAndroidComponentsExtension.onVariants is used for variant-specific instrumentation setup.
 */
class AxePlugin : Plugin<Project> {
    override fun apply(project: Project) {
        // "axeDevTools" is the block name used in the build script.
        val extension = project.extensions.create("axeDevTools", AxeDevToolsExtension::class.java)

        // Configure Android-specific settings
        project.pluginManager.withPlugin("com.android.application") {
            // Add ML Kit dependency for debug builds only
            project.dependencies.add("debugImplementation", AxeConstants.MLKIT_DEPENDENCY)

            // Add Axe DevTools dependency based on authentication type
            project.afterEvaluate {
                // This runs in afterEvaluate because the build script assigns extension values
                // after apply() has run. Earlier, isPresent would always be false.
                if (extension.axeOfflineLicenseKey.isPresent) {
                    project.dependencies.add("androidTestImplementation", AxeConstants.AXE_DEVTOOLS_DEPENDENCY_NO_AUTH)
                } else {
                    project.dependencies.add("androidTestImplementation", AxeConstants.AXE_DEVTOOLS_DEPENDENCY)
                }
            }

            // getByType is safe here because withPlugin runs this only once the Android
            // application plugin is applied.
            configureAndroidApp(project, extension)
        }

        // Register the axeRunner task using lazy configuration
        project.tasks.register("axeRunner", AxeRunnerTask::class.java) {
            // Configure the task with required properties
            projectDir.set(project.layout.projectDirectory)
        }

        // Configure task and task dependencies after evaluation
        project.afterEvaluate {
            // Configure the task with extension values
            val axeRunnerTask = project.tasks.findByName("axeRunner") as? AxeRunnerTask
            axeRunnerTask?.let { task ->
                extension.axeMobileApiKey.let { if (it.isPresent) task.axeMobileApiKey.set(it) }
                extension.axeOfflineLicenseKey.let { if (it.isPresent) task.axeOfflineLicenseKey.set(it) }
                extension.axeProjectId.let { if (it.isPresent) task.axeProjectId.set(it) }
                // An absent property is skipped rather than set, so the task's own value stays
                // absent and validateParameters decides whether that is an error.
                if (extension.axeServerUrl.isPresent) {
                    task.axeServerUrl.set(extension.axeServerUrl)
                } else {
                    // Apply default server URL if property is not set
                    extension.axeServerUrl.set(AxeConstants.PROD_AXE_SERVER_URL)
                    task.axeServerUrl.set(AxeConstants.PROD_AXE_SERVER_URL)
                }
                // An unset value is left absent so the task falls back to its default of true.
                if (extension.axeUploadResults.isPresent) {
                    task.axeUploadResults.set(extension.axeUploadResults)
                }
            }

            configureTaskDependencies(project, extension)
        }
    }

    private fun configureTaskDependencies(project: Project, extension: AxeDevToolsExtension) {
        // Configure task dependencies with lazy evaluation
        // Tasks finalize axeRunner when connected[Variant]AndroidTest completes (if auto-scan mode enabled)

        val autoScanMode = extension.axeAutoScanMode.getOrElse(false)

        // With auto-scan off, axeRunner runs only when invoked directly.
        if (!autoScanMode) {
            return
        }

        // Cache the axeRunner task reference for use in the lambda
        val axeRunnerTask = project.tasks.findByName("axeRunner") ?: return

        // Use tasks.matching to configure task dependencies lazily
        project.tasks.matching { task ->
            task.name.startsWith("connected") && task.name.endsWith("AndroidTest")
        }.configureEach {
            // finalizedBy runs axeRunner after the connected test task even when the tests fail.
            // It does not make the tests depend on axeRunner.
            finalizedBy(axeRunnerTask)
        }
    }

    /**
     * Configures Android instrumentation runner settings.
     * 
     * Note: The onVariants callback is registered at configuration time but executed lazily.
     */
    private fun configureAndroidApp(project: Project, extension: AxeDevToolsExtension) {
        val android = project.extensions.getByType(ApplicationExtension::class.java)
        val androidComponents = project.extensions.getByType(ApplicationAndroidComponentsExtension::class.java)

        // Set default instrumentation runner
        android.defaultConfig {
            // The runner is set both in defaultConfig and per variant in onVariants below.
            testInstrumentationRunner = "com.deque.mobile.devtools.AxeDevToolsTestRunner"
        }

        // Configure per-variant settings
        // onVariants provides lazy access to variant-specific configuration
        androidComponents.onVariants { variant ->
            variant.androidTest?.apply {
                instrumentationRunner.set("com.deque.mobile.devtools.AxeDevToolsTestRunner")

                // Add arguments based on authentication type
                if (extension.axeOfflineLicenseKey.isPresent) {
                    // In offline mode only the license key is passed; the API key, project ID and
                    // server URL arguments are not added.
                    instrumentationRunnerArguments.put("axeOfflineLicenseKey", extension.axeOfflineLicenseKey)
                } else {
                    instrumentationRunnerArguments.put("axeMobileApiKey", extension.axeMobileApiKey)
                    // An unset project ID is sent as an empty string rather than omitted.
                    instrumentationRunnerArguments.put("axeProjectId", extension.axeProjectId.getOrElse(""))
                    // This is passed as a provider, so its value is read only when the runner
                    // arguments are resolved, not at this line.
                    instrumentationRunnerArguments.put("axeServerUrl", extension.axeServerUrl)
                }

                // Add auto-scan mode if enabled
                if (extension.axeAutoScanMode.getOrElse(false)) {
                    // The argument is added only when the value is true, so an unset or false
                    // value adds nothing.
                    instrumentationRunnerArguments.put("axeAutoScanMode", "true")
                }
            }
        }

        // This prints during configuration on every build that applies the plugin.
        println("\u2713 Axe DevTools plugin configured")
    }
}

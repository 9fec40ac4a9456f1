// Stand-in for Gradle's logger (org.gradle.api.logging) at its default level. Not Gradle itself.
package org.gradle.api.logging

/** Prints lifecycle, warning and error messages; info is hidden, as without --info. */
class Logger {
    fun lifecycle(message: String) = println(message)

    fun info(message: String) {}

    fun warn(message: String, e: Throwable? = null) = println(message)

    fun error(message: String, e: Throwable? = null) = System.err.println(message)
}

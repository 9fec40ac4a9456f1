// Stand-in for Gradle's lazy properties (org.gradle.api.provider). Not Gradle itself.
package org.gradle.api.provider

/** A value that may be absent, set directly or from another property and read only when asked for. */
open class Property<T> {
    private var source: () -> T? = { null }

    fun set(value: T) {
        source = { value }
    }

    fun set(provider: Property<out T>) {
        source = { provider.orNull }
    }

    val orNull: T? get() = source()
    val isPresent: Boolean get() = orNull != null

    fun get(): T = orNull ?: throw IllegalStateException("Cannot query the value of this property because it has no value available.")

    fun getOrElse(defaultValue: T): T = orNull ?: defaultValue
}

/** A map whose values may come from properties, read when the map is. Absent values are left out. */
class MapProperty<K, V> {
    private val entries = linkedMapOf<K, () -> V?>()

    fun put(key: K, value: V) {
        entries[key] = { value }
    }

    fun put(key: K, provider: Property<out V>) {
        entries[key] = { provider.orNull }
    }

    fun get(): Map<K, V> = entries.mapNotNull { (key, value) -> value()?.let { key to it } }.toMap()
}

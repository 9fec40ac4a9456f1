// Stand-in for Gradle's task API (org.gradle.api.tasks). Not Gradle itself.
package org.gradle.api.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.instantiate

/** Marks a task's input. */
annotation class Input

/** Marks a task property that is neither input nor output. */
annotation class Internal

/** Marks an input that may be absent. */
annotation class Optional

/** Marks the method that does a task's work. */
annotation class TaskAction

/** The tasks of a project. Rules from [matching] apply to tasks registered later too. */
class TaskContainer(private val project: Project) {
    private val tasks = linkedMapOf<String, DefaultTask>()
    private val rules = mutableListOf<Pair<(DefaultTask) -> Boolean, DefaultTask.() -> Unit>>()

    fun <T : DefaultTask> register(name: String, type: Class<T>, configure: T.() -> Unit) {
        val task = instantiate(type)
        task.name = name
        task.project = project
        task.configure()
        tasks[name] = task
        rules.forEach { (spec, action) -> if (spec(task)) task.action() }
    }

    fun findByName(name: String): DefaultTask? = tasks[name]

    fun matching(spec: (DefaultTask) -> Boolean) = TaskCollection(spec)

    /** The tasks that match [spec], now and later. */
    inner class TaskCollection(private val spec: (DefaultTask) -> Boolean) {
        fun configureEach(action: DefaultTask.() -> Unit) {
            rules += spec to action
            tasks.values.filter(spec).forEach { it.action() }
        }
    }
}

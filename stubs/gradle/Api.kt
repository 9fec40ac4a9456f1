// Stand-in for Gradle's API (org.gradle.api) and for the host that runs a build: only what the
// plugin, the Android stand-in and the example call. Not Gradle itself.
package org.gradle.api

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Properties
import net.bytebuddy.ByteBuddy
import net.bytebuddy.implementation.InvocationHandlerAdapter
import net.bytebuddy.matcher.ElementMatchers.isAbstract
import org.gradle.api.file.Directory
import org.gradle.api.file.ProjectLayout
import org.gradle.api.logging.Logger
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.TaskContainer

/** A plugin that a [Project] applies. */
interface Plugin<T> {
    fun apply(project: T)
}

/** One project of a build, rooted at [projectDir]. */
class Project(projectDir: File) {
    val extensions = ExtensionContainer()
    val pluginManager = PluginManager(this)
    val dependencies = DependencyHandler()
    val tasks = TaskContainer(this)
    val layout = ProjectLayout(Directory(projectDir))
    private val afterEvaluateActions = mutableListOf<Project.() -> Unit>()

    fun afterEvaluate(action: Project.() -> Unit) {
        afterEvaluateActions += action
    }

    /** Ends configuration: runs the afterEvaluate actions in order, those added meanwhile too. */
    fun evaluate() {
        var next = 0
        while (next < afterEvaluateActions.size) afterEvaluateActions[next++]()
    }

    /** Runs the named tasks, each task's finalizers after it, even when it failed; each task once. */
    fun execute(vararg taskNames: String) {
        val done = mutableSetOf<DefaultTask>()
        fun run(task: DefaultTask) {
            if (!done.add(task)) return
            println("> Task :${task.name}")
            try {
                task.javaClass.methods.filter { it.isAnnotationPresent(TaskAction::class.java) }.forEach { it.invoke(task) }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            } finally {
                task.finalizers.forEach(::run)
            }
        }
        for (name in taskNames) {
            // Gradle's built-in task that lists each configuration's dependencies.
            if (name == "dependencies") dependencies.print()
            else run(tasks.findByName(name) ?: throw IllegalArgumentException("Task '$name' not found"))
        }
    }
}

/** Applies plugins by class or by id and tells others when an id is applied. */
class PluginManager(private val project: Project) {
    private val applied = mutableSetOf<String>()
    private val waiting = mutableMapOf<String, MutableList<() -> Unit>>()

    fun apply(type: Class<*>) {
        @Suppress("UNCHECKED_CAST")
        (type.getDeclaredConstructor().newInstance() as Plugin<Project>).apply(project)
    }

    /** Finds the plugin's class in META-INF/gradle-plugins/<id>.properties, as Gradle does. */
    fun apply(id: String) {
        val descriptor = javaClass.classLoader.getResourceAsStream("META-INF/gradle-plugins/$id.properties")
            ?: throw IllegalArgumentException("Plugin with id '$id' not found.")
        apply(Class.forName(Properties().apply { load(descriptor) }.getProperty("implementation-class")))
        applied += id
        waiting.remove(id)?.forEach { it() }
    }

    fun withPlugin(id: String, action: () -> Unit) {
        if (id in applied) action() else waiting.getOrPut(id) { mutableListOf() } += action
    }
}

/** Holds the extensions that build scripts configure. */
class ExtensionContainer {
    private val extensions = mutableMapOf<String, Any>()

    fun <T : Any> create(name: String, type: Class<T>): T = instantiate(type).also { extensions[name] = it }

    fun <T> getByType(type: Class<T>): T = type.cast(extensions.values.first(type::isInstance))
}

/** The dependencies of each configuration, in the order they were added. */
class DependencyHandler {
    val configurations = linkedMapOf<String, MutableList<Any>>()

    fun add(configurationName: String, dependencyNotation: Any) {
        configurations.getOrPut(configurationName) { mutableListOf() } += dependencyNotation
    }

    internal fun print() = configurations.forEach { (name, notations) ->
        println(name)
        notations.forEach { println("\\--- $it") }
    }
}

/** A unit of work; its @TaskAction methods run when it executes. */
open class DefaultTask {
    lateinit var name: String
        internal set
    lateinit var project: Project
        internal set
    var group: String? = null
    var description: String? = null
    val logger = Logger()
    internal val finalizers = mutableListOf<DefaultTask>()

    fun finalizedBy(task: DefaultTask) {
        finalizers += task
    }
}

private val managedProperties = mutableMapOf<Pair<Any, String>, Any>()

/**
 * Creates [type], as Gradle does: an abstract class gets a subclass whose abstract getters each return
 * a property of their own.
 */
internal fun <T : Any> instantiate(type: Class<T>): T {
    if (!java.lang.reflect.Modifier.isAbstract(type.modifiers)) return type.getDeclaredConstructor().newInstance()
    return ByteBuddy().subclass(type).method(isAbstract())
        .intercept(InvocationHandlerAdapter.of { self, method, _ ->
            managedProperties.getOrPut(self to method.name) { method.returnType.getDeclaredConstructor().newInstance() }
        })
        .make().load(type.classLoader).loaded.getDeclaredConstructor().newInstance()
}

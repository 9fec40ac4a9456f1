// Stand-in for Gradle's file types (org.gradle.api.file). Not Gradle itself.
package org.gradle.api.file

import java.io.File
import org.gradle.api.provider.Property

/** A directory on disk. */
class Directory(val asFile: File)

/** A property that holds a [Directory]. */
class DirectoryProperty : Property<Directory>()

/** Where a project's files are. */
class ProjectLayout(val projectDirectory: Directory)

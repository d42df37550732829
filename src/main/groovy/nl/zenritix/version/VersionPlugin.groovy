/*
 * Registers versioning tasks in a fixed dependency chain: refreshTags runs before
 * getHighestVersion, which runs before checkUntagged, which runs before each of the three bump
 * tasks. Invoking any bump task therefore runs the whole chain first, and each bump task carries
 * its own level.
 */
package nl.zenritix.version

import nl.zenritix.version.git.tasks.BumpTask
import nl.zenritix.version.git.tasks.CheckUntaggedTask
import nl.zenritix.version.git.tasks.GetHighestVersionTask
import nl.zenritix.version.git.tasks.RefreshTagsTask
import nl.zenritix.version.model.Version
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * A Gradle plugin that automates and simplifies versioning by hooking into git's tagging system.
 */
class VersionPlugin implements Plugin<Project> {

    void apply(Project project) {
        def refreshTagsTask = project.tasks.create('refreshTags', RefreshTagsTask)

        def getHighestVersionTask = project.tasks.create('getHighestVersion', GetHighestVersionTask)
        // Declaring this dependency makes Gradle run refreshTags whenever getHighestVersion is
        // requested.
        getHighestVersionTask.dependsOn(refreshTagsTask)

        def checkHeadIsUntaggedTask = project.tasks.create('checkUntagged', CheckUntaggedTask)
        // checkUntagged depends directly only on getHighestVersion, so it reaches refreshTags
        // through that task.
        checkHeadIsUntaggedTask.dependsOn(getHighestVersionTask)

        // Factory method for our versioning tasks
        def bump = { String taskName, Version.Levels level ->
            def task = project.tasks.create(taskName, BumpTask)
            task.dependsOn(checkHeadIsUntaggedTask)
            task.description = "Bump the version on the $level level."
            task.group = 'Versioning'
            task.level = level
            task
        }

        // Impl. note: would be nice to have some kind of Gradle convention that is automatically applied to all 'bump' tasks here.
        bump('bump', Version.Levels.PATCH)
        // Task names must be unique within the project, because tasks.create rejects a name that
        // is already registered.
        bump('bumpMinor', Version.Levels.MINOR)
        bump('bumpMajor', Version.Levels.MAJOR)
    }
}

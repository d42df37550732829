/*
 * Computes the next version by bumping the project's highest version at the configured level. It
 * then creates that git tag locally and pushes it to origin.
 */
package nl.zenritix.version.git.tasks

import nl.zenritix.version.model.Version
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class BumpTask extends DefaultTask {

    @Input
    Version.Levels level

    private setVersionTag(Version version) {
        println "Tagging version ${version}"
        project.exec {
            commandLine 'git', 'tag', version
        }
        // The push follows the local tag, since a failing exec stops the task first.
        project.exec {
            commandLine 'git', 'push', 'origin', version
        }
    }

    @TaskAction
    public bump() {
        setVersionTag(project.getHighestVersion.version.bump(level))
    }
}

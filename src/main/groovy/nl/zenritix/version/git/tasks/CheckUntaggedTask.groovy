/*
 * Fails the build when the commit behind the project's highest version is the current HEAD, so a
 * new version is only made for untagged commits. Each commit SHA comes from git rev-list output.
 */
package nl.zenritix.version.git.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class CheckUntaggedTask extends DefaultTask {
    private ByteArrayOutputStream getSha(def pointer) {
        def sha = new ByteArrayOutputStream()
        project.exec {
            commandLine "git", "rev-list", "-n", "1", pointer
            standardOutput = sha
        }
        println "SHA for ${pointer} is ${sha.toString().trim()}."
        return sha
    }

    @TaskAction
    public checkUntagged() {
        // This compares the untrimmed output streams as strings, so the same SHA on both sides
        // means HEAD is already tagged.
        if (getSha(project.getHighestVersion.version).toString() == getSha('HEAD').toString()) {
            throw new GradleException("Current HEAD is already tagged ${project.getHighestVersion.version}")
        }
    }
}

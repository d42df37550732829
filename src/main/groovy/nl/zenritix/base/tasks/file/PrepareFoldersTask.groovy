/*
 * Gradle task that creates every directory listed in the project's persgroep.prepareFolders
 * collection, including any missing parent directories.
 */
package nl.zenritix.base.tasks.file

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class PrepareFoldersTask extends DefaultTask {
    String description = "Create docker network"
    String group = "Build"

    @TaskAction
    def prepareFolders() {
        project.persgroep.prepareFolders.each { File file ->
            file.mkdirs()
        }
    }
}

/*
 * Runs `docker-compose down` on the given compose file, or on the default one when none is set. By
 * default it removes volumes and orphan containers but keeps images.
 */
package nl.zenritix.base.tasks.docker_compose

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class DownTask extends DefaultTask {
    String dockerComposeFile
    Boolean removeImages = false
    Boolean removeVolumes = true
    Boolean removeOrphans = true

    @TaskAction
    def down() {
        project.exec {
            executable 'docker-compose'

            if (dockerComposeFile) {
                args '-f', dockerComposeFile
            }

            args 'down'

            if (removeImages) {
                // `all` removes every image used by any service, not only the locally built ones.
                args '--rmi', 'all'
            }
            if (removeVolumes) {
                args '--volumes'
            }
            if (removeOrphans) {
                args '--remove-orphans'
            }
        }
    }
}

/*
 * Runs `docker-compose stop` with at most one compose file. When a service is set, only that
 * service is stopped; otherwise no service is named, so every service in the project stops.
 */
package nl.zenritix.base.tasks.docker_compose

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Stops a running container through docker-compose
 */
class StopTask extends DefaultTask {

    String dockerComposeFile
    String service

    @TaskAction
    def stop() {
        return project.exec {
            executable 'docker-compose'

            if (dockerComposeFile) {
                args '-f', dockerComposeFile
            }

            args 'stop'
            if (service) {
                args service
            }
        }
    }
}

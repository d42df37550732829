/*
 * Builds and executes a `docker-compose run` command from the task's configured properties. The
 * command, compose-file and environment methods append to lists, so repeated calls accumulate
 * values rather than replace them. At execution, run() checks that a service is set and then
 * assembles the arguments in a fixed order: compose files, the `run` subcommand, flag options,
 * environment pairs, the service, and finally the command.
 */
package nl.zenritix.base.tasks.docker_compose

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

/**
 * Run a Docker Compose container command
 */
class RunTask extends DefaultTask {

    List<String> commandArgs = []
    List<String> environmentArgs = []
    String service
    List<String> dockerComposeFile = []
    String entryPoint
    String user
    String containerName
    String containerWorkingDir
    Boolean dontStartLinkedServices = false
    Boolean detached = false
    /**
     * Defaults to true, so `--rm` is passed unless the build sets this to false.
     */
    Boolean remove = true
    Boolean exposeServicePorts = false

    /**
     * Returns the boolean from addAll, not the task, so calls can't be chained.
     */
    def command(Object... command) {
        return this.commandArgs.addAll(command)
    }

    def dockerComposeFile(String... dockerComposeFile) {
        return this.dockerComposeFile.addAll(dockerComposeFile)
    }

    def environment(Object... environment) {
        return this.environmentArgs.addAll(environment)
    }

    @TaskAction
    def run() {

        // Fails before any process starts, because `docker-compose run` needs a service name.
        if (service == null) {
            throw new GradleException("The docker-compose service was not set, please specify the container type.")
        }

        println "Running command \"" + commandArgs.join(" ") + "\" in service \"" + service + "\""

        return project.exec {
            executable 'docker-compose'

            if (dockerComposeFile) {
                // These `-f` options are global, so they must come before the `run` subcommand
                // added below.
                for (composeFile in dockerComposeFile) {
                    args '-f', composeFile
                }
            }

            args 'run'

            if (remove) {
                args '--rm'
            }

            if (user) {
                args "--user=${user}"
            }

            if (entryPoint) {
                args "--entrypoint=\"${entryPoint}\""
            }

            if (containerName) {
                args '--name', containerName
            }

            if (containerWorkingDir) {
                args "--workdir=${containerWorkingDir}"
            }

            if (dontStartLinkedServices) {
                args '--no-deps'
            }

            if (detached) {
                args '-d'
            }

            if (exposeServicePorts) {
                args "--service-ports"
            }

            // Each entry becomes its own option pair, for example environment('A=1', 'B=2') adds
            // `-e A=1 -e B=2`.
            environmentArgs.each {
                args '-e', it
            }

            // The service goes after all options, and the command follows it as the arguments for
            // that container.
            args service
            args commandArgs
        }
    }
}

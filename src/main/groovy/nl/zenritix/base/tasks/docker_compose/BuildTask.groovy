/*
 * Runs a single `docker-compose build` command assembled from the task's properties. An optional
 * compose file comes before the `build` subcommand, then the optional flags, then one
 * `--build-arg` per pair in insertion order. Service names go last. When no service is given,
 * docker-compose builds every service in the file.
 */
package nl.zenritix.base.tasks.docker_compose

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class BuildTask extends DefaultTask {
    Boolean forceRemove = false
    Boolean noCache = false
    Boolean pull = true
    List<Tuple2<String,String>> buildArgs = []
    String dockerComposeFile
    List<String> service = []

    /**
     * Each call appends a pair, including duplicates. For example, buildArg('ENV', 'prod') later
     * becomes --build-arg ENV=prod.
     */
    def buildArg(String key, String value) {
        buildArgs.add(new Tuple2(key, value))
    }

    def service(String... service) {
        this.service.addAll(service)
    }

    @TaskAction
    def build() {
        project.exec {
            executable 'docker-compose'

            // A null or empty name is false in Groovy, so docker-compose falls back to its default
            // file lookup.
            if (dockerComposeFile) {
                args '-f', dockerComposeFile
            }

            args 'build'

            if (forceRemove) {
                args '--force-rm'
            }
            if (noCache) {
                args '--no-cache'
            }
            if (pull) {
                args '--pull'
            }

            for (buildArg in buildArgs) {
                args '--build-arg', "${buildArg.first}=${buildArg.second}"
            }

            if (service) {
                for (item in service) {
                    args item
                }
            }
        }
    }
}

/*
 * Runs docker-compose up as a Gradle task, building the command line from the fields set through
 * the DSL methods. Before starting, it reads the gateway of the named docker network with docker
 * network inspect. It then passes that address to docker-compose as DOCKER_HOST_IP, together with
 * any extra environment pairs.
 */
package nl.zenritix.base.tasks.docker_compose

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class UpTask extends DefaultTask {
	List<String> dockerComposeFile = []
	List<Tuple2<String, String>> environmentArgs = []
	List<String> service = []
	Boolean detached = true
	Boolean abortOnContainerExit = false
	Boolean forceRecreate = false
	Boolean noRecreate = false
	Boolean noBuild = false
	Boolean alwaysBuild = false
	Integer timeOut
	Boolean removeOrphans = false
	String network = 'dpes'

	def environment(String key, String value) {
		return environmentArgs.add(new Tuple2(key, value))
	}

	def dockerComposeFile(String... dockerComposeFile) {
		return this.dockerComposeFile.addAll(dockerComposeFile)
	}

	def service(String... service) {
		return this.service.addAll(service)
	}

	// Aborting on container exit only works when attached, so detached mode is switched off
	def abortOnContainerExit(Boolean abortOnContainerExit) {
		// Passing false leaves both fields unchanged.
		if(abortOnContainerExit) {
			this.abortOnContainerExit = true
			this.detached = false
		}
	}

	// Reads the gateway address of the docker network
	String getDockerHostIP() {
		def output = new ByteArrayOutputStream()
		project.exec {
			executable "docker"
			args "network", "inspect", "--format='{{(index .IPAM.Config 0).Gateway}}'", network
			standardOutput output
			ignoreExitValue true
		}

		// Because no shell strips the quotes in the format argument, docker prints them literally,
		// so a leading and trailing quote are removed. For example, 'gateway' followed by a
		// newline becomes just gateway.
		return output.toString().replaceAll("^'|'\$","").trim()
	}

	@TaskAction
	def up() {
		project.exec {
			environment "DOCKER_HOST_IP", getDockerHostIP()

			executable 'docker-compose'

			if (dockerComposeFile) {
				for (composeFile in dockerComposeFile) {
					args '-f', composeFile
				}
			}

			args 'up'

			if (detached) {
				args '-d'
			}

			if (abortOnContainerExit) {
				args '--abort-on-container-exit'
			}

			if (forceRecreate) {
				args '--force-recreate'
			}

			if (noRecreate) {
				args '--no-recreate'
			}

			if (noBuild) {
				args '--no-build'
			}

			if (alwaysBuild) {
				args '--build'
			}

			// A timeOut of null or 0 adds no flag, since Groovy truth treats both as false.
			if (timeOut) {
				args '--timeout', timeOut
			}

			if (removeOrphans) {
				args '--remove-orphans'
			}

			// Service names go after every option, so docker-compose reads them as positional
			// names.
			if (service) {
				for (item in service) {
					args item
				}
			}

			for (environmentArg in environmentArgs) {
				environment(environmentArg.first, environmentArg.second)
			}
		}
	}
}

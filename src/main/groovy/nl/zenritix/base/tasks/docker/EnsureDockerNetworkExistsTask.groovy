/*
 * Makes sure the named docker network exists: it inspects the network and creates it only when
 * the inspection fails.
 */
package nl.zenritix.base.tasks.docker

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class EnsureDockerNetworkExistsTask extends DefaultTask {

  @Input
  public String network

  def network(String network) {
    this.network = network
  }

  @TaskAction
  def ensure() {
    def inspect = project.exec {
      executable 'docker'
      args 'network', 'inspect', network
      // The network's description is kept from the console.
      standardOutput new ByteArrayOutputStream()
      ignoreExitValue true
    }

    if (inspect.exitValue != 0) {
      project.exec {
        executable 'docker'
        args 'network', 'create', network
      }
    }
  }
}

/*
 * Builds an image tagged tag from fromImage and hands it the local user and group ids. Two runs of
 * id capture the ids, then docker build reads a one-line FROM Dockerfile from standard input.
 */
package nl.zenritix.base.tasks.docker

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class BuildImageBasedOnLocalUserTask extends DefaultTask {

  @Input
  public String fromImage
  @Input
  public String tag
  @Input
  public Boolean pull = true

  def fromImage(String fromImage) {
    this.fromImage = fromImage
  }

  def tag(String tag) {
    this.tag = tag
  }

  def pull(Boolean pull) {
    this.pull = pull
  }

  @TaskAction
  def build() {
    def userId = new ByteArrayOutputStream()
    def groupId = new ByteArrayOutputStream()
    def dockerFile = new ByteArrayInputStream("FROM ${fromImage}".getBytes())

    project.exec {
      executable 'id'
      args '-u'
      standardOutput userId
    }

    project.exec {
      executable 'id'
      args '-g'
      standardOutput groupId
    }

    project.exec {
      executable 'docker'
      args 'build', '-t', tag

      // When pull is true, which is the default, docker checks for a newer fromImage before
      // building.
      if (pull) {
        args '--pull'
      }

      args '--build-arg', "USER_ID=${userId.toString().trim()}"
      args '--build-arg', "GROUP_ID=${groupId.toString().trim()}"
      // Read the Dockerfile from standard input
      args '-'

      // No build context is sent, because the Dockerfile comes only from this stream.
      standardInput dockerFile

      environment 'USER_ID', userId.toString().trim()
      environment 'GROUP_ID', groupId.toString().trim()
    }
  }
}

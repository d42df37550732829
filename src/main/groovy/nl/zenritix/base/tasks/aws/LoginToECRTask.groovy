/*
 * Logs Docker into ECR by capturing the login command that the AWS CLI prints and then running it.
 */
package nl.zenritix.base.tasks.aws

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class LoginToECRTask extends DefaultTask {

  String description = 'Login to ECR'
  String group = 'Build'

  @TaskAction
  def loginToECR() {
    def loginCommand = new ByteArrayOutputStream()

    project.exec {
      executable 'aws'
      args 'ecr', 'get-login', '--no-include-email', '--region=eu-west-1'
      standardOutput loginCommand
    }

    // Run the login command printed by the AWS CLI
    return project.exec {
      // Trimming drops the trailing newline before the text is split on spaces into the executable
      // and its arguments.
      commandLine loginCommand.toString().trim().split(' ')
    }
  }
}

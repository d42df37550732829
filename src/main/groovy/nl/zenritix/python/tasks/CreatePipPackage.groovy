/*
 * Gradle task that renders its setupPy input as Python source, writes it to setup.py in targetDir
 * and returns the written text.
 */
package nl.zenritix.python.tasks

import nl.zenritix.python.model.SetupPy

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.tooling.BuildException

class CreatePipPackage extends DefaultTask {
  @Input
  SetupPy setupPy

  @Input
  File targetDir

  @TaskAction
  def pack() {
    // A missing or non-directory target fails the build before setup.py is written.
    if (!targetDir.isDirectory()) {
      throw new BuildException("Pip package target is not a directory: ${targetDir.getAbsolutePath()}", null)
    }

    def source = setupPy.toPython()
    new File(targetDir, 'setup.py').text = source
    return source
  }
}

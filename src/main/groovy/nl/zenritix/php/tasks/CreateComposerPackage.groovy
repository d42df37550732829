/*
 * Gradle task that renders its composerJson input as JSON, writes it to composer.json in targetDir
 * and returns the written text.
 */
package nl.zenritix.php.tasks

import nl.zenritix.php.model.ComposerJson

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import org.gradle.tooling.BuildException

class CreateComposerPackage extends DefaultTask {
  @Input
  ComposerJson composerJson

  @Input
  File targetDir

  @TaskAction
  def pack() {
    // A missing or non-directory target fails the build before anything is written.
    if (!targetDir.isDirectory()) {
      throw new BuildException("Composer package target is not a directory: ${targetDir.getAbsolutePath()}", null)
    }

    def json = composerJson.toJson()
    new File(targetDir, 'composer.json').text = json
    return json
  }
}

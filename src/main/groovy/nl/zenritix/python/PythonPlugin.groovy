/*
 * Gradle plugin whose apply step leaves the target project unchanged.
 */
package nl.zenritix.python

import org.gradle.api.Plugin
import org.gradle.api.Project

class PythonPlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
  }
}

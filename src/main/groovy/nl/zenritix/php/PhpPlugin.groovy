/*
 * Gradle plugin whose apply step leaves the target project unchanged.
 */
package nl.zenritix.php

import org.gradle.api.Plugin
import org.gradle.api.Project

class PhpPlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
  }
}

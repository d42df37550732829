/*
 * Gradle plugin whose apply step leaves the target project unchanged.
 */
package nl.zenritix.protobuf

import org.gradle.api.Plugin
import org.gradle.api.Project

class ProtobufPlugin implements Plugin<Project> {
  @Override
  void apply(Project project) {
  }
}

/*
 * Holds a Docker image name and optional tag, printed as name:tag or just the name.
 */
package nl.zenritix.base.models.docker

class DockerImage {
  String name
  String tag

  DockerImage(String name, String tag) {
    this.name = name
    this.tag = tag
  }

  @Override
  String toString() {
    if (tag) {
      return "${name}:${tag}"
    }
    return name
  }
}

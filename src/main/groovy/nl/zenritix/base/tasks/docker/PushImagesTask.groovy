/*
 * Tags and pushes each registered Docker image through the docker CLI. For every image, the
 * `latest` tag can be retagged with the project's build number. The image is then pushed under
 * `latest`, under the build number, or both. Images are registered without a tag because `push()`
 * appends the tags itself. Each command runs through `project.exec`, so a failing docker call
 * fails the task and stops the remaining commands.
 */
package nl.zenritix.base.tasks.docker

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

class PushImagesTask extends DefaultTask {
    List<String> images = []
    Boolean pushLatestTag = true
    Boolean pushBuildNumberTag = true
    Boolean tagWithBuildNumber = true

    def images(String... images) {
        for (image in images) {
            // Any colon is rejected, so a registry host with a port, such as host:5000/app, is
            // refused as well.
            if (image.contains(':')) {
                throw new GradleException(
                    "Exception: Tag specified in $image. Setting tag is not allowed for this task type."
                )
            }
        }
        // Every name is checked before any is added, so one bad name adds none of them.
        this.images.addAll(images)
    }

    @TaskAction
    def push() {
        for (image in images) {
            // This tag step must run before the build-number push. With it disabled, that tag must
            // already exist locally.
            if (tagWithBuildNumber) {
                project.exec {
                    executable("docker")
                    args("tag", "${image}:latest", "${image}:${project.persgroep.buildNumber}")
                }
            }
            if (pushLatestTag) {
                project.exec {
                    executable("docker")
                    args("push", "${image}:latest")
                }
            }
            if (pushBuildNumberTag) {
                project.exec {
                    executable("docker")
                    args("push", "${image}:${project.persgroep.buildNumber}")
                }
            }
        }
    }
}

/*
 * Applies every file under the configured Kubernetes base folder with kubectl, after replacing
 * each {{BUILD_NUMBER}} with the build number. Optionally, it then waits for one deployment's
 * rollout to finish. The include and exclude calls narrow the file tree before the action runs.
 */
package nl.zenritix.tasks.kubernetes

import org.gradle.api.DefaultTask
import org.gradle.api.file.FileTree
import org.gradle.api.tasks.TaskAction

class DeployTask extends DefaultTask {

    FileTree fileTree
    String followDeployment

    DeployTask() {
        fileTree = project.fileTree(project.extensions.persgroep.kubernetesBaseFolder)
        // The kubectl context is read only when deploy() runs, so the determineLiveCluster task
        // can set it before then.
        dependsOn('determineLiveCluster')
    }

    def include(String... includes) {
        includes.each {
            fileTree.include(it)
        }
    }

    def exclude(String... excludes) {
        excludes.each {
            fileTree.exclude(it)
        }
    }

    def followDeployment(String deployment) {
        this.followDeployment = deployment
    }

    @TaskAction
    def deploy() {
        def configurations = []
        this.fileTree.visit {
            if (!it.isDirectory()) {
                // Trimming each manifest keeps stray blank lines away from the joining ---
                // separators.
                configurations.add(it.file.getText()
                        .replaceAll('\\{\\{BUILD_NUMBER}}', project.extensions.persgroep.buildNumber)
                        .trim())
            }
        }

        // all manifests are piped to kubectl as one multi-document YAML stream
        project.exec {
            executable 'kubectl'
            args "--context=${project.extensions.persgroep.kubernetesContext}", 'apply', '--record', '-f', '-'
            standardInput new ByteArrayInputStream(configurations.join('\n---\n').getBytes())
        }

        // A null or empty name is false in Groovy, so no rollout wait happens.
        if (followDeployment) {
            project.exec {
                executable 'kubectl'
                args "--context=${project.extensions.persgroep.kubernetesContext}"
                args 'rollout', 'status', 'deployment', followDeployment
            }
        }
    }
}

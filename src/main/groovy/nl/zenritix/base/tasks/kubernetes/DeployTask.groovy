/*
 * Renders the Kubernetes manifests in a folder and applies them all with one kubectl call, then
 * can wait for a deployment's rollout. The constructor builds the file tree from the
 * kubernetesBaseFolder extension value and makes the task depend on determineLiveCluster, which
 * sets the kubectl context that deploy reads. Calls to include and exclude narrow the tree, and
 * properties names a file whose keys fill in placeholders.
 */
package nl.zenritix.base.tasks.kubernetes

import org.gradle.api.DefaultTask
import org.gradle.api.file.FileTree
import org.gradle.api.tasks.TaskAction

class DeployTask extends DefaultTask {

    FileTree fileTree
    String followDeployment
    String properties

    DeployTask() {
        this.fileTree = project.fileTree(project.extensions.persgroep.kubernetesBaseFolder)
        this.dependsOn "determineLiveCluster"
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

    def followDeployment(String followDeployment) {
        this.followDeployment = followDeployment
    }

    def properties(String props) {
        this.properties = props
    }

    @TaskAction
    def deploy() {
        List configurations = []
        def props = new Properties()
        if (properties) {
            props.load(new FileInputStream(project.file("${project.extensions.persgroep.kubernetesBaseFolder}/${properties}")))
        }
        fileTree.visit { element ->
            if (!element.isDirectory()) {
                // {{BUILD_NUMBER}} is always replaced, and then each property is replaced: a
                // property a=b turns {{a}} into b.
                def template = element.file.getText().replaceAll(/\{\{BUILD_NUMBER}}/, project.extensions.persgroep.buildNumber)
                if (properties) {
                    props.each {key, val -> template = template.replace("{{$key}}", val) }
                }
                configurations.add(template.trim())
            }
        }
        project.exec {
            executable "kubectl"
            args "--context=${project.extensions.persgroep.kubernetesContext}", "apply", "--record", "-f", "-"
            // The files are joined with YAML document separators and piped to standard input,
            // which "-f -" reads.
            standardInput new ByteArrayInputStream(configurations.join("\n---\n").getBytes())
        }
        if (followDeployment) {
            project.exec {
                executable "kubectl"
                args "--context=${project.extensions.persgroep.kubernetesContext}"
                // This blocks until the named deployment finishes rolling out, and a nonzero exit
                // fails the build.
                args "rollout", "status", "deployment", followDeployment
            }
        }
    }

}

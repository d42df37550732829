/*
 * Looks up the live DNS alias for the target environment and stores the cluster name it points at
 * as the kubectl context.
 */
package nl.zenritix.tasks.kubernetes

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class DetermineLiveClusterForEnvironmentTask extends DefaultTask {

    @TaskAction
    def getLiveCluster() {
        ByteArrayOutputStream output = new ByteArrayOutputStream()
        project.exec {
            executable 'host'
            args "api.live.${project.extensions.persgroep.targetEnvironment}.ndp.kops.cloud"
            standardOutput output
        }

        // the live alias points at the active cluster; its name becomes the kubectl context
        def matcher = (output.toString() =~ /is an alias for api\.(.*)\./)
        // If the host output has no alias line, the context stays unchanged and the method returns
        // null.
        if (matcher.find()) {
            return project.extensions.persgroep.kubernetesContext = matcher.group(1)
        }
    }

}

/*
 * Finds the live cluster for the target environment by running host on a DNS name and reading the
 * alias it reports.
 */
package nl.zenritix.base.tasks.kubernetes

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class DetermineLiveClusterForEnvironmentTask extends DefaultTask {

    @TaskAction
    def getLiveCluster() {
        ByteArrayOutputStream output = new ByteArrayOutputStream()
        project.exec {
            executable "host"
            args "api.live.${project.extensions.persgroep.targetEnvironment}.clusters.example"
            standardOutput output
        }

        // For output containing "is an alias for api.foo.", the group is "foo" and becomes
        // kubernetesContext, which the deploy task uses. Without a match, the context is left
        // unchanged and null is returned.
        def matcher = output.toString() =~ /is an alias for api\.(.*)\./
        if (matcher.find()) {
            def cluster = matcher.group(1)
            project.extensions.persgroep.kubernetesContext = cluster
            return cluster
        }
        return null
    }

}

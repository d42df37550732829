/*
 * Reverts a Kubernetes deployment to its previous rollout by running kubectl rollout undo against
 * the context held in the persgroep extension, once determineLiveCluster has run.
 */
package nl.zenritix.base.tasks.kubernetes

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Tasks to perform a rollout undo in kubectl for a specific deployment.
 */

class RollbackDeploymentTask extends DefaultTask {

    String deploymentName

    RollbackDeploymentTask() {
        dependsOn('determineLiveCluster')
    }

    def deploymentName(String deploymentName) {
        this.deploymentName = deploymentName
    }

    @TaskAction
    def rollback() {
        return project.exec {
            executable 'kubectl'
            // The context is read when the action runs, not when the task is configured.
            args "--context=${project.extensions.persgroep.kubernetesContext}", 'rollout', 'undo', 'deployment', deploymentName
        }
    }
}

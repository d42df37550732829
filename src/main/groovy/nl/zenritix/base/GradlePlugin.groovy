/*
 * Registers a persgroep settings extension and the build's tasks, then chains them into clean and
 * install entry points. clean first runs prepareFolders, and install runs clean plus the Docker
 * network check. Both entry points also add dependencies computed from task names when the task
 * graph is resolved, so matching tasks registered later by other plugins or the build script are
 * still picked up.
 */
package nl.zenritix.base

import org.gradle.api.Plugin
import org.gradle.api.Project

import nl.zenritix.base.tasks.aws.LoginToECRTask
import nl.zenritix.base.tasks.docker.EnsureDockerNetworkExistsTask
import nl.zenritix.base.tasks.file.PrepareFoldersTask
import nl.zenritix.base.tasks.kubernetes.DetermineLiveClusterForEnvironmentTask

class GradlePlugin implements Plugin<Project>{

    @Override
    void apply(Project project) {
        project.extensions.create('persgroep', PersgroepPluginExtension)

        def loginToECRTask = project.getTasks().create("loginToECR", LoginToECRTask)
        loginToECRTask.description = "Login to ECR"

        def ensureDockerNetworkExistsTask = project.getTasks().create("EnsureDockerNetworkExists", EnsureDockerNetworkExistsTask)
        ensureDockerNetworkExistsTask.network("dpes")

        def prepareFoldersTask = project.getTasks().create("prepareFolders", PrepareFoldersTask)

        def cleanTask = project.getTasks().create("clean")
        cleanTask.description = "Clean the project"
        cleanTask.group = "Clean"
        cleanTask.dependsOn(prepareFoldersTask)
        // lazily depend on every other clean* task, except the IDEA one
        cleanTask.dependsOn {
            // The pattern needs at least one letter after clean, so this clean task never matches
            // itself; cleanDocker matches, but cleanIdea does not.
            project.getTasks().findAll { task -> task.name =~ /clean(?!Idea)[A-Za-z]+/ }
        }

        def installTask = project.getTasks().create("install")
        installTask.description = "Install the project"
        installTask.group = "INSTALL"
        installTask.dependsOn(cleanTask)
        installTask.dependsOn(ensureDockerNetworkExistsTask)
        // lazily depend on every install*Dependencies task
        installTask.dependsOn {
            // A match anywhere in the name counts, so installNpmDependencies matches while a bare
            // install does not.
            project.getTasks().findAll { task -> task.name =~ /install[A-Za-z]+Dependencies/ }
        }

        def determineLiveClusterTask = project.getTasks().create("determineLiveCluster", DetermineLiveClusterForEnvironmentTask)
        determineLiveClusterTask.description = "Determine which Kubernetes context to use for the cluster that is currently live (blue/green)"
        determineLiveClusterTask.group = "DEPLOY"
    }
}

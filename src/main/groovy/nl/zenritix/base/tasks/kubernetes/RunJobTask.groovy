/*
 * Creates a Kubernetes job from a YAML file with the build number filled in, waits for the job to
 * complete, prints its logs, deletes it, and fails the build unless the succeeded count is exactly
 * 1. Each step runs kubectl as an external process against the context from the persgroep
 * extension. One output buffer is shared by the completion poll and the final success check, so it
 * must be emptied after each poll.
 */
package nl.zenritix.base.tasks.kubernetes

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

/**
 * Task to run a kubernetes job and show the output.
 * To use set task parameters 'jobDefinition' to a path to the job's yaml and 'jobName' to the name
 * of the job. It should match the name in the yaml.
 *
 * You can use '{{BUILD_NUMBER}}' in your yaml for the image version to automatically insert the
 * version.
 */
class RunJobTask extends DefaultTask {

    File jobDefinition
    String jobName

    RunJobTask() {
        dependsOn('determineLiveCluster')
    }

    def jobDefinition(String path) {
        jobDefinition = project.file(path)
    }

    def jobName(String name) {
        jobName = name
    }

    @TaskAction
    def runJob() {
        if (!jobDefinition.exists()) {
            throw new GradleException("Job definition yaml does not exist: ${jobDefinition.absolutePath}")
        }
        // The braces are escaped because replaceAll takes a regex. For example, with build number
        // 42, image: app:{{BUILD_NUMBER}} becomes image: app:42.
        def jobDefinitionInput = jobDefinition.text
                .replaceAll('\\{\\{BUILD_NUMBER}}', project.extensions.persgroep.buildNumber)
                .trim().bytes
        def jobStatus = new ByteArrayOutputStream()
        def jobFinished = false

        project.exec {
            executable 'kubectl'
            // A file argument of '-' makes kubectl read the manifest from the standard input
            // supplied below.
            args "--context=${project.extensions.persgroep.kubernetesContext}", 'create', '-f', '-'
            standardInput new ByteArrayInputStream(jobDefinitionInput)
        }

        while (!jobFinished) {
            sleep(1)
            project.exec {
                executable 'kubectl'
                args "--context=${project.extensions.persgroep.kubernetesContext}", 'get', 'job', jobName,
                        '--output=jsonpath={.status.completionTime}{.status.conditions[?(@.type=="Failed")].status}'
                standardOutput jobStatus
            }
            // The jsonpath prints nothing until the job has a completionTime or a Failed condition,
            // so any output ends the loop.
            jobFinished = jobStatus.toString() != ''
            jobStatus.reset()
        }

        // Print the job's log
        project.exec {
            executable 'kubectl'
            args "--context=${project.extensions.persgroep.kubernetesContext}", 'logs', "job/${jobName}"
        }

        project.exec {
            executable 'kubectl'
            args "--context=${project.extensions.persgroep.kubernetesContext}", 'get', 'job', jobName,
                    '--output=jsonpath={.status.succeeded}'
            standardOutput jobStatus
        }

        // The job is deleted before the success check, so it is removed whether it passed or
        // failed.
        project.exec {
            executable 'kubectl'
            args "--context=${project.extensions.persgroep.kubernetesContext}", 'delete', 'job', jobName
        }

        if (jobStatus.toString() != '1') {
            throw new GradleException("Running migrations on ${project.extensions.persgroep.targetEnvironment} failed!")
        }
    }
}

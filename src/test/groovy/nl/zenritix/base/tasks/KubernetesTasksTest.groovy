/*
 * Checks the kubernetes tasks in a project targeting the test environment with build number 7. The
 * hosts file in the state folder maps live aliases to clusters, and determineLiveCluster reads it
 * to choose the kubectl context. The deploy, rollback and job tasks then log kubectl commands
 * under that context. The manifests they pipe to apply have their placeholders filled in. Job runs
 * also depend on the pushed file and on a per-job folder under state.
 */
package nl.zenritix.base.tasks

import nl.zenritix.PluginTestCase
import nl.zenritix.base.tasks.kubernetes.DeployTask
import nl.zenritix.base.tasks.kubernetes.RollbackDeploymentTask
import nl.zenritix.base.tasks.kubernetes.RunJobTask
import org.gradle.api.GradleException
import org.junit.Before
import org.junit.Test

class KubernetesTasksTest extends PluginTestCase {

    @Before
    void setUp() {
        project(temp.newFolder(), 'nl.zenritix.base')
        project.persgroep.buildNumber = '7'
        project.persgroep.targetEnvironment = 'test'
        // Each line pairs an alias with the host it resolves to. The current task takes the first
        // line and the legacy task the second, and each sets the context to the resolved host
        // without its "api." prefix.
        new File(state, 'hosts').text = 'api.live.test.clusters.example api.green.test.clusters.example\n' +
                'api.live.test.ndp.kops.cloud api.blue.test.ndp.kops.cloud\n'
        project.file('deployment/kubernetes').mkdirs()
        // The new deploy fills both placeholders, {{BUILD_NUMBER}} from the build number and
        // {{HOST}} from deploy.properties; the legacy deploy fills only the build number.
        project.file('deployment/kubernetes/web.yaml').text =
                'kind: Deployment\nmetadata:\n  name: web\nspec:\n  image: team/web:{{BUILD_NUMBER}}\n  host: {{HOST}}\n'
        project.file('deployment/kubernetes/deploy.properties').text = 'HOST=web.test\n'
        project.file('job.yaml').text = 'kind: Job\nmetadata:\n  name: migrate\nspec:\n  image: team/job:{{BUILD_NUMBER}}\n'
    }

    /**
     * The definition path doubles as the task name, so the two runs in one test create tasks with
     * different names.
     */
    private RunJobTask runJobTask(String definition = 'job.yaml') {
        project.task(definition, type: RunJobTask) {
            jobDefinition definition
            jobName 'migrate'
        }
    }

    @Test
    void determineLiveClusterSetsTheContextFromTheDnsAlias() {
        run(project.tasks.determineLiveCluster)
        assert project.persgroep.kubernetesContext == 'green.test.clusters.example'

        // The legacy class has the same name but a different package, and it chooses the cluster
        // from the second hosts line.
        run(project.task('legacy', type: nl.zenritix.tasks.kubernetes.DetermineLiveClusterForEnvironmentTask))
        assert project.persgroep.kubernetesContext == 'blue.test.ndp.kops.cloud'
    }

    @Test
    void determineLiveClusterFailsWithoutAlias() {
        project.persgroep.targetEnvironment = 'acceptance'

        // The hosts file has no alias for acceptance, so the task fails and leaves the context
        // unset.
        assert failure(project.tasks.determineLiveCluster)
        assert project.persgroep.kubernetesContext == null
    }

    @Test
    void deploysManifestsWithBuildNumberAndPropertiesThenRollsBack() {
        def deploy = project.task('deploy', type: DeployTask) {
            // Excluding the properties file keeps it from being applied as a manifest; its HOST
            // value fills {{HOST}} instead.
            exclude '*.properties'
            properties 'deploy.properties'
            followDeployment 'web'
        }
        def rollback = project.task('rollback', type: RollbackDeploymentTask) { deploymentName 'web' }
        // Both tasks depend only on determineLiveCluster, and run skips dependencies, so that task
        // is run by hand first.
        assert [deploy, rollback].every { it.taskDependencies.getDependencies(it)*.name == ['determineLiveCluster'] }

        run(project.tasks.determineLiveCluster)
        run(deploy)
        run(rollback)

        // apply is followed by rollout status for the followed deployment, under the context
        // chosen from the hosts file.
        assert log.contains('kubectl --context=green.test.clusters.example apply --record -f -\n' +
                '  | kind: Deployment\n  | metadata:\n  |   name: web\n  | spec:\n  |   image: team/web:7\n  |   host: web.test\n' +
                'kubectl --context=green.test.clusters.example rollout status deployment web\n')
        assert log.contains('kubectl --context=green.test.clusters.example rollout undo deployment web\n')
    }

    @Test
    void legacyDeployFillsInTheBuildNumber() {
        project.persgroep.kubernetesContext = 'blue'
        run(project.task('deploy', type: nl.zenritix.tasks.kubernetes.DeployTask) { exclude '*.properties' })

        assert log.contains('kubectl --context=blue apply --record -f -\n  | kind: Deployment')
        assert log.contains('  |   image: team/web:7\n  |   host: {{HOST}}\n')
    }

    @Test
    void runsAJobPrintsItsLogAndDeletesIt() {
        // Here the job image is listed as pushed and the job succeeds; the next test leaves it out
        // and the job fails.
        new File(state, 'pushed').text = 'team/job:7\n'
        run(runJobTask())

        // The third word of each kubectl line is the verb, after kubectl and --context: create,
        // get, logs, get again, delete.
        assert log.readLines().findAll { it.startsWith('kubectl') }*.split(' ')*.getAt(2) ==
                ['create', 'get', 'logs', 'get', 'delete']
        assert log.contains('  |   image: team/job:7')
        // The job's folder under state is gone, which shows the delete ran.
        assert !new File(state, 'jobs/migrate').exists()
    }

    /**
     * The timeout bounds the test in case waiting on the job status never ends.
     */
    @Test(timeout = 60000L)
    void runJobFailsWhenTheJobDidNotSucceedOrItsYamlIsMissing() {
        def failed = failure(runJobTask())
        assert failed instanceof GradleException && failed.message == 'Running migrations on test failed!'
        // The job is deleted even when it failed.
        assert !new File(state, 'jobs/migrate').exists()

        def missing = failure(runJobTask('missing.yaml'))
        // A missing definition file fails with its file name in the message.
        assert missing instanceof GradleException && missing.message.contains('missing.yaml')
    }
}

/*
 * Runs the docker, docker-compose and endpoint-tester tasks in a project with the base plugin,
 * build number 7 and an empty compose file. It checks the command lines and piped input written to
 * the log. Pushed tags and the network gateway are read from files in the state folder as well.
 * Refusals are checked in two places. At configuration time, shouldFail catches the
 * GradleException directly. At run time, failure returns the root cause.
 */
package nl.zenritix.base.tasks

import nl.zenritix.PluginTestCase
import nl.zenritix.base.tasks.docker.BuildImageBasedOnLocalUserTask
import nl.zenritix.base.tasks.docker.PushImagesTask
import nl.zenritix.base.tasks.docker_compose.BuildTask
import nl.zenritix.base.tasks.docker_compose.DownTask
import nl.zenritix.base.tasks.docker_compose.RunTask
import nl.zenritix.base.tasks.docker_compose.StopTask
import nl.zenritix.base.tasks.docker_compose.UpTask
import nl.zenritix.base.tasks.http_endpoint_tester.EndPointTestTask
import org.gradle.api.GradleException
import org.junit.Before
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class DockerTasksTest extends PluginTestCase {

    @Before
    void setUp() {
        project(temp.newFolder(), 'nl.zenritix.base')
        // The build number becomes the second tag pushed next to latest, as the push assertion
        // below shows.
        project.persgroep.buildNumber = '7'
        project.file('docker-compose.yml').text = 'services: {}'
    }

    @Test
    void buildsImageForLocalUserAndPushesItAsLatestAndBuildNumber() {
        // The uid and gid are taken from the host so the expected build args match the local user
        // the task reads.
        def uid = ['id', '-u'].execute().text.trim()
        def gid = ['id', '-g'].execute().text.trim()
        run(project.task('buildImage', type: BuildImageBasedOnLocalUserTask) {
            fromImage 'debian:bookworm'
            tag 'team/app:latest'
        })
        run(project.task('push', type: PushImagesTask) { images 'team/app' })

        // The trailing "-" means the Dockerfile is piped on stdin; the log shows piped input as
        // lines prefixed with "  | ".
        assert log.contains("docker build -t team/app:latest --pull --build-arg USER_ID=${uid} --build-arg GROUP_ID=${gid} -\n")
        assert log.contains('  | FROM debian:bookworm')
        // Pushing team/app pushes two tags in this order: latest, then the build number 7.
        assert new File(state, 'pushed').readLines() == ['team/app:latest', 'team/app:7']
    }

    @Test
    void pushRefusesAnImageNameWithATag() {
        def task = project.task('push', type: PushImagesTask)
        // team/web:1 carries a tag, so the call throws. Because images is still empty afterwards,
        // the valid team/app given in the same call was not kept either.
        def error = shouldFail(GradleException) { task.images('team/app', 'team/web:1') }

        assert error.message.contains('team/web:1')
        assert task.images.empty
    }

    @Test
    void dockerComposeBuildDownRunStop() {
        run(project.task('build', type: BuildTask) {
            dockerComposeFile = 'docker-compose.yml'
            buildArg 'ENV', 'prod'
            service 'web'
        })
        run(project.task('down', type: DownTask) { removeImages = true })
        run(project.task('run', type: RunTask) {
            service = 'web'
            user = 'app'
            environment 'A=1'
            command 'ls', '-l'
        })
        run(project.task('stop', type: StopTask) { service = 'web' })

        // Each task gives one line. The -f flag appears only when dockerComposeFile is set, build
        // args appear as KEY=value, removeImages becomes "--rmi all" along with volume and orphan
        // removal, and run always adds --rm.
        assert log.readLines().findAll { it.startsWith('docker-compose') } == [
                'docker-compose -f docker-compose.yml build --pull --build-arg ENV=prod web',
                'docker-compose down --rmi all --volumes --remove-orphans',
                'docker-compose run --rm --user=app -e A=1 web ls -l',
                'docker-compose stop web']
    }

    @Test
    void dockerComposeRunRefusesAMissingService() {
        def error = failure(project.task('run', type: RunTask) { command 'ls' })

        assert error instanceof GradleException && error.message.contains('service was not set')
        // No log file exists at all, which shows the missing-service check happens before any
        // command runs.
        assert !new File(state, 'log').exists()
    }

    @Test
    void dockerComposeUpPassesTheNetworkGatewayAsDockerHostIP() {
        // The network must exist first because up looks up its gateway, which the state's networks
        // folder holds.
        run(project.tasks.EnsureDockerNetworkExists)
        run(project.task('up', type: UpTask) {
            dockerComposeFile 'docker-compose.yml'
            abortOnContainerExit true
            service 'web'
        })

        def gateway = new File(state, 'networks/dpes').text.trim()
        // The gateway is passed as a DOCKER_HOST_IP environment line shown under the command, not
        // as an argument.
        assert log.contains("docker-compose -f docker-compose.yml up --abort-on-container-exit web\n  DOCKER_HOST_IP=${gateway}\n")
    }

    @Test
    void endpointTesterReadsTheSpecFromAFileOrAUrl() {
        project.file('spec.json').text = '[{"path": "/"}]'
        run(project.task('fromFile', type: EndPointTestTask) {
            sourceFile 'spec.json'
            endpointHost 'localhost'
            protocol 'https'
        })
        run(project.task('fromUrl', type: EndPointTestTask) {
            sourceUrl project.file('spec.json').toURI().toString()
            endpointHost 'localhost'
        })

        // Splitting before each line that starts with docker run gives one chunk per run, each
        // with its piped spec.
        def runs = log.split('(?m)^(?=docker run)').findAll { it.startsWith('docker run') }
        // With https the host gets port 443 appended.
        assert runs[0].contains('-e ENDPOINT_HOST=localhost:443 -e PROTOCOL=https persgroeponlineservices/http-endpoint-tester\n  | [{"path": "/"}]')
        // With no protocol set, the task defaults to http and port 80.
        assert runs[1].contains('-e ENDPOINT_HOST=localhost:80 -e PROTOCOL=http persgroeponlineservices/http-endpoint-tester\n  | [{"path": "/"}]')
    }

    @Test
    void endpointTesterRefusesBothSourcesAndAnEmptySpec() {
        def task = project.task('test', type: EndPointTestTask) { sourceFile 'spec.json' }
        // Setting sourceUrl after sourceFile throws immediately, while the empty spec fails only
        // once the task runs.
        def both = shouldFail(GradleException) { task.sourceUrl('http://localhost/spec.json') }
        project.file('spec.json').text = ''
        def empty = failure(task)

        assert both.message == 'Setting both sourceUrl and sourceFile is not allowed'
        assert empty.message == 'Could not load json path file for endpoint tester'
    }
}

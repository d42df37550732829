/*
 * Checks what the base plugin adds to a project: its extension default, its tasks, how clean and
 * install are wired, and the commands behind the network and registry-login tasks. Dependencies
 * are read from each task's resolved dependency set. That means tasks created inside a test appear
 * there only if the plugin picks them up by name.
 */
package nl.zenritix.base

import nl.zenritix.PluginTestCase
import org.junit.Test

class GradlePluginTest extends PluginTestCase {

    /**
     * Resolves the named task's dependency containers and returns the names of the tasks it
     * depends on.
     */
    private Set<String> dependencies(String name) {
        def task = project.tasks.getByName(name)
        task.taskDependencies.getDependencies(task)*.name as Set
    }

    @Test
    void appliesExtensionAndTasks() {
        project(temp.newFolder(), 'nl.zenritix.base')
        assert project.persgroep.kubernetesBaseFolder == 'deployment/kubernetes'
        assert ['clean', 'install', 'prepareFolders', 'EnsureDockerNetworkExists', 'loginToECR',
                'determineLiveCluster'].every { project.tasks.findByName(it) }
    }

    @Test
    void cleanPreparesFoldersAndRunsOtherCleanTasksButIdea() {
        project(temp.newFolder(), 'nl.zenritix.base')
        project.persgroep.prepareFolders = project.files('build/a/b', 'build/c')
        // cleanDocker joins clean but cleanIdea does not, so clean picks up other clean tasks by
        // name and leaves that one out.
        ['cleanDocker', 'cleanIdea'].each { project.task(it) }

        assert dependencies('clean') == ['prepareFolders', 'cleanDocker'] as Set
        run(project.tasks.prepareFolders)
        assert project.file('build/a/b').directory && project.file('build/c').directory
    }

    @Test
    void installRunsCleanNetworkAndDependencyInstalls() {
        project(temp.newFolder(), 'nl.zenritix.base')
        // Only installNpmDependencies is expected under install; installNothing stays out even
        // though it has the same prefix.
        ['installNpmDependencies', 'installNothing'].each { project.task(it) }

        assert dependencies('install') == ['clean', 'EnsureDockerNetworkExists', 'installNpmDependencies'] as Set
    }

    @Test
    void ensureDockerNetworkCreatesItOnlyWhenMissing() {
        project(temp.newFolder(), 'nl.zenritix.base')
        run(project.tasks.EnsureDockerNetworkExists)
        run(project.tasks.EnsureDockerNetworkExists)

        // On the first run the inspect fails, so a create follows. On the second run the inspect
        // succeeds, so nothing is created.
        assert log.readLines().findAll { it.startsWith('docker network') } == [
                'docker network inspect dpes', 'docker network create dpes',
                'docker network inspect dpes']
    }

    @Test
    void loginToECRRunsTheLoginCommandThatAwsPrints() {
        project(temp.newFolder(), 'nl.zenritix.base')
        run(project.tasks.loginToECR)

        // Multi-line mode lets ^ and $ match a single log line; the pattern expects the password
        // as one token and a twelve-digit registry host.
        assert log =~ /(?m)^docker login -u AWS -p \S+ https:\/\/\d{12}\.dkr\.ecr\.eu-west-1\.amazonaws\.com$/
    }
}

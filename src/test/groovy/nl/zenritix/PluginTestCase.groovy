/*
 * Shared by the tests: a Gradle project in a temporary folder built by ProjectBuilder, a way to run
 * a task's actions as Gradle does, and the log of the stand-ins in stubs/bin.
 */
package nl.zenritix

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder

abstract class PluginTestCase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    File state = new File(System.getenv('ZENRITIX_STUBS_STATE'))
    Project project

    @Before
    void cleanState() {
        state.deleteDir()
        state.mkdirs()
    }

    Project project(File dir, String... plugins) {
        project = ProjectBuilder.builder().withProjectDir(dir).build()
        plugins.each { project.apply plugin: it }
        project
    }

    def <T extends Task> T run(T task) {
        task.actions.each { it.execute(task) }
        task
    }

    /** Runs the task and returns the root cause of its failure, or null. */
    Throwable failure(Task task) {
        try {
            run(task)
            return null
        } catch (Throwable e) {
            while (e.cause && e.cause != e) {
                e = e.cause
            }
            return e
        }
    }

    String getLog() {
        new File(state, 'log').text
    }
}

/*
 * Each test starts from a work repository holding one empty commit with the version plugin
 * applied, and reads results back through the git helper. The bump test runs its task chain in
 * reverse dependency order, because run skips dependencies. The publish test targets a second bare
 * repository that stands for the library.
 */
package nl.zenritix.version

import nl.zenritix.PluginTestCase
import nl.zenritix.version.git.tasks.CreateNewLibraryVersion
import org.gradle.api.GradleException
import org.junit.Before
import org.junit.Test

/**
 * Runs the git jobs on real git: a working repository whose origin is a local bare repository.
 */
class GitTasksTest extends PluginTestCase {

    File origin
    File work

    /**
     * -C runs git in the given repository whatever the working directory. Output is read before
     * waitFor, and a non-zero exit fails the test.
     */
    private String git(File dir, String... args) {
        def process = (['git', '-C', dir.absolutePath] + args.toList()).execute()
        def output = process.text
        assert process.waitFor() == 0
        output
    }

    @Before
    void setUp() {
        origin = temp.newFolder('origin.git')
        git(origin, 'init', '-q', '--bare')
        work = temp.newFolder('work')
        git(work, 'init', '-q')
        git(work, 'config', 'user.name', 'Tester')
        // An author name and email are needed before commits can be made; the publish test later
        // expects the name "Tester" on the library commit.
        git(work, 'config', 'user.email', 'tester@localhost')
        git(work, 'remote', 'add', 'origin', origin.absolutePath)
        // An empty commit gives HEAD something that can be tagged.
        git(work, 'commit', '-q', '--allow-empty', '-m', 'first')
        project(work, 'nl.zenritix.version')
    }

    private List<String> tags(File dir) {
        git(dir, 'tag', '-l').readLines()
    }

    @Test
    void refreshTagsReplacesLocalTagsWithTheOriginOnes() {
        git(work, 'tag', '1.0.0')
        git(work, 'push', '-q', 'origin', '1.0.0')
        git(work, 'tag', 'local-only')
        // local-only exists only in work and is gone afterwards, so refreshing deletes local tags
        // before taking the origin's.
        run(project.tasks.refreshTags)

        assert tags(work) == ['1.0.0']
    }

    @Test
    void getHighestVersionSkipsOtherTagsAndIsZeroWithoutTags() {
        run(project.tasks.getHighestVersion)
        // With no tags at all the result is the empty version 0.0.0.
        assert project.tasks.getHighestVersion.version.toString() == '0.0.0'

        ['0.9.0', '0.10.0', 'release-1', '1.0'].each { git(work, 'tag', it) }
        run(project.tasks.getHighestVersion)
        // release-1 and 1.0 are not three numbers, so they are skipped; 0.10.0 beats 0.9.0 because
        // parts compare by number.
        assert project.tasks.getHighestVersion.version.toString() == '0.10.0'
    }

    @Test
    void checkUntaggedRefusesATaggedHead() {
        git(work, 'tag', '1.0.0')
        run(project.tasks.getHighestVersion)
        // getHighestVersion runs first because checkUntagged depends on it. HEAD carries 1.0.0, so
        // the check fails, and after a new commit it passes.
        assert failure(project.tasks.checkUntagged) instanceof GradleException

        git(work, 'commit', '-q', '--allow-empty', '-m', 'second')
        run(project.tasks.checkUntagged)
    }

    @Test
    void bumpTagsTheNextVersionAndPushesIt() {
        def chain = ['bumpMinor', 'checkUntagged', 'getHighestVersion', 'refreshTags']
        // Every task in the chain except the last must depend only on the name that follows it.
        chain.init().eachWithIndex { name, i ->
            def task = project.tasks.getByName(name)
            assert task.taskDependencies.getDependencies(task)*.name == [chain[i + 1]]
        }
        assert ['bump', 'bumpMinor', 'bumpMajor'].collect { project.tasks.getByName(it).level.name() } ==
                ['PATCH', 'MINOR', 'MAJOR']

        git(work, 'tag', '1.2.3')
        git(work, 'push', '-q', 'origin', '1.2.3')
        git(work, 'commit', '-q', '--allow-empty', '-m', 'second')
        // Runs refreshTags, getHighestVersion, checkUntagged and then bumpMinor; 1.2.3 bumped at
        // the minor level gives 1.3.0.
        chain.reverse().each { run(project.tasks.getByName(it)) }

        assert tags(origin) == ['1.2.3', '1.3.0']
        // The new tag in origin points at the new HEAD commit of work.
        assert git(origin, 'rev-parse', '1.3.0') == git(work, 'rev-parse', 'HEAD')
    }

    @Test
    void publishesFilesAsANewLibraryVersionOnlyWhenTheyChanged() {
        def library = temp.newFolder('library.git')
        git(library, 'init', '-q', '--bare')
        project.file('dist').mkdirs()
        project.file('dist/lib.php').text = '<?php // 1'
        def publish = { String tag ->
            run(project.task("publish$tag", type: CreateNewLibraryVersion) {
                srcFiles = project.files('dist')
                targetDir = project.file('build/library')
                delegate.tag = tag
                gitRepo = library.absolutePath
            })
        }

        publish('1.0.0')
        // The files match those published as 1.0.0, so no 1.0.1 tag is created.
        publish('1.0.1')
        project.file('dist/lib.php').text = '<?php // 2'
        publish('1.0.2')

        assert tags(library) == ['1.0.0', '1.0.2']
        assert git(library, 'show', '1.0.2:lib.php') == '<?php // 2'
        // The library commit carries the work repository's author and the subject of its HEAD
        // commit, "first".
        assert git(library, 'log', '-1', '--format=%an %s', '1.0.2').trim() == 'Tester first'
    }
}

/*
 * Publishes built files into a separate git repository. It clones or refreshes that repository in
 * targetDir, wipes its contents, and copies srcFiles in. Only when the copy leaves changes does it
 * commit, tag and push. The git field set by prepareRepository is shared by the later steps, so
 * the steps must run in that order.
 */
package nl.zenritix.version.git.tasks

import org.ajoberstar.grgit.Grgit
import org.gradle.api.DefaultTask
import org.gradle.api.file.FileCollection
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction

class CreateNewLibraryVersion extends DefaultTask {

    @Input
    FileCollection srcFiles
    @Input
    File targetDir
    @Input
    String tag
    @Input
    String gitRepo

    Grgit git

    def prepareRepository() {
        if (targetDir.exists()) {
            project.logger.info("Pulling ${gitRepo}")
            git = Grgit.open(dir: targetDir)
            // The hard reset drops leftover local edits, so the pull starts from a clean working
            // tree.
            git.reset(commit: 'HEAD', mode: 'hard')
            git.pull()
        }
        else {
            project.logger.info("Cloning ${gitRepo} into ${targetDir.absolutePath}")
            git = Grgit.clone(dir: targetDir, uri: gitRepo)
        }
        project.logger.info(git.status().toString())
    }

    def cleanFolder() {
        project.delete(
                project.fileTree(targetDir.absolutePath) {
                    // Keeping .git and README.md leaves the checkout usable while every other file
                    // is replaced by the copy.
                    exclude '.git', 'README.md'
                }
        )
    }

    def copyNewVersion() {
        project.copy {
            from srcFiles
            into targetDir
        }
    }

    def commit() {
        // Retrieve author/committer info for the project
        def rootGit = Grgit.open(dir: project.projectDir)
        git.add(patterns: ['.'])
        git.commit(
                message: rootGit.head().shortMessage,
                author: rootGit.head().author,
                committer: rootGit.head().author
        )
        rootGit.close()
    }

    def tag() {
        git.tag.add(name: tag)
    }

    def push() {
        git.push(all: true, tags: true)
    }

    @TaskAction
    def createVersion() {
        try {
            prepareRepository()
            cleanFolder()
            copyNewVersion()
            // A clean status means the copied files match the last commit, so nothing is tagged or
            // pushed.
            if (!git.status().isClean()) {
                commit()
                tag()
                push()
            }
            else {
                println "No changes detected! Not publishing new library version."
            }
        }
        finally {
            git?.close()
        }
    }
}

/*
 * Wraps three git commands run through Project.exec, each capturing the command's standard output
 * in a fresh in-memory buffer that is returned to the caller.
 */
package nl.zenritix.version.git.functions

import org.gradle.api.Project

class TagFunctions {

    Project project

    TagFunctions(Project project) {
        this.project = project
    }

    ByteArrayOutputStream listTags() {
        def availableTags = new ByteArrayOutputStream()
        project.exec {
            // git tag -l prints one tag name per line, a form xargs can split into arguments.
            commandLine 'git', 'tag', '-l'
            standardOutput = availableTags
        }
        return availableTags
    }

    ByteArrayOutputStream deleteTags(ByteArrayInputStream tagsToDelete) {
        def deletedTags = new ByteArrayOutputStream()
        project.exec {
            // xargs reads tag names from standardInput and passes them to git tag -d, and exec
            // fails on a nonzero exit by default.
            commandLine 'xargs', 'git', 'tag', '-d'
            standardInput = tagsToDelete
            standardOutput = deletedTags
        }
        return deletedTags
    }

    ByteArrayOutputStream importTags(){
        def importedTags = new ByteArrayOutputStream()
        project.exec {
            commandLine 'git', 'fetch', '-t'
            standardOutput = importedTags
        }
        return importedTags
    }

}

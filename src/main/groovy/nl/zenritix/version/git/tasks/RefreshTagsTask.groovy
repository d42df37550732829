/*
 * Gradle task that captures the tag listing, feeds those same bytes to the delete step, then
 * imports tags again, printing each step's result.
 */
package nl.zenritix.version.git.tasks

import nl.zenritix.version.git.functions.TagFunctions

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Task to re-import the Git tags: the listed tags are deleted and then imported again.
 *
 */
class RefreshTagsTask extends DefaultTask {

    @TaskAction
    def refresh() {
        // List the existing tags.
        def tagFunctions = new TagFunctions(project)
        // Listing must run before deletion, since its output is what deleteTags reads.
        def tagsToDelete = tagFunctions.listTags()
        println tagsToDelete

        // Delete the listed tags.
        def deletedTags = tagFunctions.deleteTags(new ByteArrayInputStream(tagsToDelete.toByteArray()))
        println deletedTags

        // Re-import tags.
        def importedTags = tagFunctions.importTags()
        println importedTags
    }
}

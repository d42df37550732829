/*
 * Gradle task that parses each trimmed line of the tag listing as a Version, skips lines whose
 * parsing throws, and stores the largest in version; Version.empty is added to the candidates so
 * an empty list still yields a value.
 */
package nl.zenritix.version.git.tasks

import nl.zenritix.version.git.functions.TagFunctions
import nl.zenritix.version.model.Version

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Retrieves the highest {@link nl.zenritix.version.model.Version} as a task and exposes it as the {@code version} property.
 *
 */
class GetHighestVersionTask extends DefaultTask {

    /**
     * The highest version.
     */
    Version version = Version.empty

    /**
     * Finds the highest git tag version; this becomes the current version.
     */
    @TaskAction
    def getHighestVersion() {
        // List version tags; tags that are no valid version are skipped.
        def tagFunctions = new TagFunctions(project)
        def versions = tagFunctions.listTags().toString().readLines()*.trim().collect {
            try {
                new Version(it)
            } catch(Exception e) {
                // A null marks an unparsable line, and the trailing minus null removes all of
                // them.
                null
            }
        } - null
        println "Found versions: $versions"

        // Get current version; highest
        version = (versions + Version.empty).max()
        println "Current version is $version."
    }
}

/*
 * Holds the settings set in the build script's persgroep block; only kubernetesBaseFolder has a
 * default.
 */
package nl.zenritix.base

import org.gradle.api.file.FileCollection

class PersgroepPluginExtension {
    String buildNumber
    String targetEnvironment
    String dockerNamespace
    String kubernetesContext
    String kubernetesBaseFolder = "deployment/kubernetes"
    String githubOAuthToken
    FileCollection prepareFolders
}

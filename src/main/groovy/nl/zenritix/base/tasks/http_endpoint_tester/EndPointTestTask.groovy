/*
 * Gradle task that runs the http-endpoint-tester Docker image against a configured host and feeds
 * it a JSON endpoint spec on standard input. The spec comes from either a local file or a URL
 * fetched with curl, and the sourceUrl and sourceFile methods throw if the other source is already
 * set. Host, port, domain and protocol reach the container as environment variables, and the port
 * defaults from the protocol when unset.
 */
package nl.zenritix.base.tasks.http_endpoint_tester

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

/**
 * Runs the http_endpoint_tester from sourceUrl or sourceFile
 */
class EndPointTestTask extends DefaultTask {

    /**
     * SourceUrl should point to a json file in the docker http-endpoint-tester format
      */
    String sourceUrl

    /**
     * SourceFile should point to a json file in the docker http-endpoint-tester format
     */
    String sourceFile

    String endpointHost
    Integer endpointPort
    String endpointDomain
    String protocol = "http"

    /**
     * Throws if sourceFile is already set, so only one spec source can be configured through these
     * calls.
     */
    def sourceUrl(String sourceUrl) {
        if (sourceFile) {
            throw new GradleException("Setting both sourceUrl and sourceFile is not allowed")
        }
        this.sourceUrl = sourceUrl
    }

    def sourceFile(String sourceFile) {
        if (sourceUrl) {
            throw new GradleException("Setting both sourceUrl and sourceFile is not allowed")
        }
        this.sourceFile = sourceFile
    }

    def endpointHost(String endpointHost) {
        return this.endpointHost = endpointHost
    }

    def endpointPort(Integer endpointPort) {
        return this.endpointPort = endpointPort
    }

    def endpointDomain(String endpointDomain) {
        return this.endpointDomain = endpointDomain
    }

    def protocol(String protocol) {
        return this.protocol = protocol
    }

    @TaskAction
    def test() {
        // Port defaults to 80 for http and 443 for https. Any other protocol with no port leaves
        // it null, giving ENDPOINT_HOST=host:null.
        if (!endpointPort && protocol == "http") endpointPort = 80 else if (!endpointPort && protocol == "https") endpointPort = 443

        project.exec {
            executable "docker"
            args "run", "--rm", "-i", "--network=host"
            args "-e", "ENDPOINT_HOST=${endpointHost}:${endpointPort}"
            args "-e", "PROTOCOL=${protocol}"
            if (endpointDomain)args "-e", "SITE_URI=${endpointDomain}"
            args "persgroeponlineservices/http-endpoint-tester"
            // The spec is loaded here, so any curl fetch runs before docker starts.
            standardInput new ByteArrayInputStream(getJsonEndpointSpec().getBytes())
        }
    }

    String getJsonEndpointSpec() {
        String json = ''
        if (sourceFile) {
            json = project.file(sourceFile).text
        } else if (sourceUrl) {
            def curlOutput = new ByteArrayOutputStream()

            project.exec {
                executable "curl"
                args "-Ss", sourceUrl
                standardOutput curlOutput
            }

            json = curlOutput.toString()
        }

        // An empty file, empty curl output, or no source at all fails the build here.
        if (!json) {
            throw new GradleException("Could not load json path file for endpoint tester")
        }

        return json
    }
}

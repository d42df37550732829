/*
 * Regenerates protobuf output by running a Docker image, configured through the task's input
 * properties. The compile action clears the target directory first. It then builds an image whose
 * user matches the caller's uid and gid. Last, it runs that image with the source, stub and target
 * directories mounted and passes it output flags and the proto file list. getProtoFiles yields
 * paths relative to the container's /pb mount, so it must agree with the volume layout built in
 * compile.
 */
package nl.zenritix.protobuf.tasks

import groovy.io.FileType
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.TaskAction
import nl.zenritix.protobuf.model.Language

class Compile extends DefaultTask {

    @Input
    File sourceDir = new File("${project.projectDir.absolutePath}/src/main/protobuf")

    @Input
    File targetDir = new File("${project.projectDir.absolutePath}/build/src")

    @Input
    Set<Language> languages

    @Input
    Boolean grpc = false

    @Input
    Map<String, File> stubs = [:]

    /**
     * Strips each directory's absolute prefix, e.g. /p/src/main/protobuf/a/b.proto becomes
     * a/b.proto, and a stub keyed common yields common/x.proto.
     */
    String[] getProtoFiles() {
        def list = []
        sourceDir.eachFileRecurse(FileType.FILES) { file ->
            list << file.absolutePath - "${sourceDir.absolutePath}/"
        }
        // stub files are listed relative to the mount point /pb/<key>
        stubs.each { stub ->
            stub.value.eachFileRecurse(FileType.FILES) { file ->
                list << "${stub.key}/" + (file.absolutePath - "${stub.value.absolutePath}/")
            }
        }
        list as String[]
    }

    def prepareTargetDir() {
        // Deleting before recreating drops outputs left by earlier runs.
        project.delete targetDir
        project.mkdir targetDir
    }

    def prepareImage() {
        def userId = new ByteArrayOutputStream()
        def groupId = new ByteArrayOutputStream()
        // Captured id output ends with a newline, hence the trim before use in the Dockerfile.
        project.exec {
            executable 'id'
            args '-u'
            standardOutput userId
        }
        project.exec {
            executable 'id'
            args '-g'
            standardOutput groupId
        }
        // image runs as the current user so generated files are owned by them
        def dockerFile = new ByteArrayInputStream("""
            FROM registry.example/base-image:grpc-proto-generator
            RUN addgroup --gid ${groupId.toString().trim()} user
            RUN adduser -H -S -u ${userId.toString().trim()} -G user user
            USER user
        """.bytes)
        project.exec {
            executable 'docker'
            args 'build', '-t', 'grpc-proto-generator', '--pull'
            // The '-' makes docker read the Dockerfile from standard input, so no build context is
            // sent.
            args '-'
            standardInput dockerFile
        }
    }

    @TaskAction
    def compile() {
        prepareTargetDir()
        prepareImage()
        project.exec {
            executable 'docker'
            args 'run'
            args '--volume', "${sourceDir.absolutePath}:/pb"
            // Stub mounts nest inside /pb, matching the key prefixes that getProtoFiles adds.
            stubs.each {
                args '--volume', "${it.value.absolutePath}:/pb/${it.key}"
            }
            args '--volume', "${targetDir.absolutePath}:/build"
            args 'grpc-proto-generator'
            if (languages.contains(Language.PHP)) {
                args '--php_out=/build'
                args '--plugin=protoc-gen-grpc_php=/usr/bin/grpc_php_plugin'
            }
            if (languages.contains(Language.PYTHON)) {
                args '--python_out=/build'
                args '--plugin=protoc-gen-grpc_python=/usr/bin/grpc_python_plugin'
            }
            // Each --grpc_<language>_out relies on the protoc-gen-grpc_<language> plugin flag
            // added by a language branch above.
            if (grpc) {
                languages.each { args "--grpc_${it.name().toLowerCase()}_out=/build" }
            }
            // Proto files are passed relative to /pb, so they resolve against this include path.
            args '--proto_path=/pb'
            getProtoFiles().each { file ->
                args file
            }
        }
    }
}

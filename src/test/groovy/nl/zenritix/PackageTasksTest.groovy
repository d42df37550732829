/*
 * Checks the packaging and protobuf tasks by running their actions in a fresh project that has the
 * php, python and protobuf plugins applied. Each test then reads back what the task produced. The
 * composer and pip tests parse or search the generated composer.json and setup.py. The refusal
 * test compares the root cause of a failing action. The compile test checks the docker build and
 * docker run command lines that the Compile task logs.
 */
package nl.zenritix

import groovy.json.JsonSlurper
import nl.zenritix.php.model.ComposerJson
import nl.zenritix.php.tasks.CreateComposerPackage
import nl.zenritix.protobuf.model.Language
import nl.zenritix.protobuf.tasks.Compile
import nl.zenritix.python.model.SetupPy
import nl.zenritix.python.tasks.CreatePipPackage
import org.junit.Before
import org.junit.Test

class PackageTasksTest extends PluginTestCase {

    @Before
    void setUp() {
        // Each test gets a new temporary folder, so a composer.json, setup.py or build folder left
        // by one test never reaches the next.
        project(temp.newFolder(), 'nl.zenritix.php', 'nl.zenritix.python', 'nl.zenritix.protobuf')
    }

    @Test
    void writesComposerJson() {
        run(project.task('composer', type: CreateComposerPackage) {
            composerJson = new ComposerJson(name: 'team/lib', require: [php: '>=7.0'])
            targetDir = project.projectDir
        })

        def json = new JsonSlurper().parse(project.file('composer.json'))
        assert json.name == 'team/lib' && json.require == [php: '>=7.0']
        // Only name and require were set above, so this authors entry must come from defaults
        // outside the test.
        assert json.authors == [[email: 'development@company.example', name: 'Development', role: 'Company',
                                 homepage: 'http://www.company.example']]
    }

    @Test
    void writesSetupPy() {
        def setupPy = new SetupPy(name: 'lib', version: '1.2.3')
        setupPy.setPackages('lib', 'lib.sub')
        run(project.task('pip', type: CreatePipPackage) {
            // Inside the configure closure a bare setupPy resolves to the local variable, so
            // "setupPy = setupPy" would assign the variable to itself; delegate reaches the task's
            // property instead.
            delegate.setupPy = setupPy
            targetDir = project.projectDir
        })

        def source = project.file('setup.py').text
        // The expected text fixes the layout of setup.py: one argument per line, with continuation
        // lines indented six spaces so they line up under the opening "setup(".
        assert source.contains("setup(name='lib',\n      version='1.2.3',")
        assert source.contains("packages=['lib','lib.sub'],\n      zip_safe=False)")
    }

    @Test
    void packagesRefuseATargetThatIsNoFolder() {
        def file = project.file('file.txt')
        file.text = ''
        // failure unwraps to the innermost cause, so the message compared below is the task's own
        // exception rather than Gradle's wrapper around it.
        def composer = failure(project.task('composer', type: CreateComposerPackage) {
            composerJson = new ComposerJson()
            targetDir = file
        })
        def pip = failure(project.task('pip', type: CreatePipPackage) {
            setupPy = new SetupPy()
            // The composer case uses an existing plain file and the pip case a path that does not
            // exist, so between them both kinds of non-folder target are covered.
            targetDir = project.file('missing')
        })

        assert composer.message == "Composer package target is not a directory: ${file.absolutePath}"
        assert pip.message.startsWith('Pip package target is not a directory')
    }

    @Test
    void compilesProtoFilesInTheGeneratorImage() {
        project.file('src/main/protobuf/api').mkdirs()
        project.file('src/main/protobuf/api/a.proto').text = 'syntax = "proto3";'
        project.file('common').mkdirs()
        project.file('common/c.proto').text = 'syntax = "proto3";'
        // A leftover file in the output folder; the last assertion expects build/src to be empty
        // after the task runs, so the task must clear it.
        project.file('build/src/old.php').with { parentFile.mkdirs(); text = '' }
        run(project.task('compile', type: Compile) {
            languages = [Language.PHP, Language.PYTHON] as Set
            grpc = true
            // Each stubs entry maps a name to a folder; the expected run command mounts that
            // folder at /pb/<name> and lists its proto files after those found under
            // src/main/protobuf.
            stubs = [common: project.file('common')]
        })

        // The uid is read from the host's "id -u", so it matches the adduser line the task writes
        // into the Dockerfile it pipes to docker build.
        def uid = ['id', '-u'].execute().text.trim()
        assert log.contains("docker build -t grpc-proto-generator --pull -\n")
        assert log.contains("  |             RUN adduser -H -S -u ${uid} -G user user\n")
        // The expected argument order is: the language outputs, then the grpc plugin path for each
        // language, then the grpc outputs, then the proto path, and last the files named relative
        // to /pb.
        assert log.contains("docker run --volume ${project.file('src/main/protobuf')}:/pb --volume ${project.file('common')}:/pb/common " +
                "--volume ${project.file('build/src')}:/build grpc-proto-generator --php_out=/build --plugin=protoc-gen-grpc_php=/usr/bin/grpc_php_plugin " +
                "--python_out=/build --plugin=protoc-gen-grpc_python=/usr/bin/grpc_python_plugin " +
                "--grpc_php_out=/build --grpc_python_out=/build --proto_path=/pb api/a.proto common/c.proto\n")
        assert project.file('build/src').list() == [] as String[]
    }
}

/*
 * Checks Version parsing, ordering by number and bumping at each level.
 */
package nl.zenritix.version

import nl.zenritix.version.model.Version
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class VersionTest {

    @Test
    void parsesOnlyMajorMinorPatch() {
        assert new Version('1.20.3').toString() == '1.20.3'
        // A missing part, a prefix, a suffix and a plain word all fail to parse.
        ['1.2', 'v1.2.3', '1.2.3-rc1', 'release', ''].each { text ->
            shouldFail { new Version(text) }
        }
    }

    @Test
    void ordersByNumber() {
        // Comparing by number puts 1.10.0 above 1.9.12, which comparing as text would not.
        assert ['1.9.0', '1.10.0', '0.12.1', '1.9.12'].collect { new Version(it) }.max().toString() == '1.10.0'
        assert new Version('2.0.0') > new Version('1.99.99')
        assert Version.empty.toString() == '0.0.0'
    }

    @Test
    void bumpsEachLevel() {
        def version = new Version('1.2.3')
        assert version.bump(Version.Levels.PATCH).toString() == '1.2.4'
        // Bumping a level resets the levels below it: from 1.2.3, a minor bump gives 1.3.0 and a
        // major bump gives 2.0.0.
        assert version.bump(Version.Levels.MINOR).toString() == '1.3.0'
        assert version.bump(Version.Levels.MAJOR).toString() == '2.0.0'
    }
}

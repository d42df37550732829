/*
 * A MAJOR.MINOR.PATCH version read from a git tag. Versions compare by number, so 1.10.0 is above
 * 1.9.0, and bump gives the next version on a level.
 */
package nl.zenritix.version.model

import groovy.transform.CompileStatic

// Compiled statically: Gradle's older Groovy runtime cannot read properties of objects compiled by
// Groovy 3 dynamically.
@CompileStatic
class Version implements Comparable<Version> {

    enum Levels { MAJOR, MINOR, PATCH }

    static final Version empty = new Version(0, 0, 0)

    final int major
    final int minor
    final int patch

    Version(int major, int minor, int patch) {
        this.major = major
        this.minor = minor
        this.patch = patch
    }

    /**
     * Throws on any text that is not three dot-separated numbers, such as a tag that is no version.
     */
    Version(String text) {
        def matcher = text =~ /^(\d+)\.(\d+)\.(\d+)$/
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a version: ${text}")
        }
        this.major = matcher.group(1) as int
        this.minor = matcher.group(2) as int
        this.patch = matcher.group(3) as int
    }

    Version bump(Levels level) {
        switch (level) {
            case Levels.MAJOR: return new Version(major + 1, 0, 0)
            case Levels.MINOR: return new Version(major, minor + 1, 0)
            default: return new Version(major, minor, patch + 1)
        }
    }

    @Override
    int compareTo(Version other) {
        return major <=> other.major ?: minor <=> other.minor ?: patch <=> other.patch
    }

    @Override
    String toString() {
        return "${major}.${minor}.${patch}"
    }
}

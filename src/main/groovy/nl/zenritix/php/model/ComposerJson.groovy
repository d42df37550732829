/*
 * Models a composer.json with preset license, type, author and psr-0 autoload, and renders it as
 * pretty-printed JSON through toJson; callers set name, description, homepage and require.
 */
package nl.zenritix.php.model

import groovy.json.JsonBuilder

/**
 * Represents a PHP composer.json
 *
 */
class ComposerJson {
    String name
    String license = 'proprietary'
    String type = 'project'
    String description
    String homepage

    /**
     * Each instance starts with one Author holding the preset contact values, and replacing the
     * list changes the authors output.
     */
    List<Author> authors = [new Author()]
    Map<String, Map<String, String>> autoload = [ 'psr-0' : ['src/' : '.']]

    Map<String, String> require

    class Author {
        String email = 'development@company.example'
        String name = 'Development'
        String role = 'Company'
        String homepage = 'http://www.company.example'
    }

    String toJson() {
        // Authors become plain maps so only their four fields are written; unset fields such as
        // require appear as JSON null. The getters are called, since Gradle's older Groovy runtime
        // cannot read properties of a Groovy 3 object dynamically.
        return new JsonBuilder(
                name: name,
                license: license,
                type: type,
                description: description,
                homepage: homepage,
                authors: authors.collect { author ->
                    [
                            email: author.getEmail(),
                            name: author.getName(),
                            role: author.getRole(),
                            homepage: author.getHomepage(),
                    ]
                },
                autoload: autoload,
                require: require
        ).toPrettyString()
    }
}

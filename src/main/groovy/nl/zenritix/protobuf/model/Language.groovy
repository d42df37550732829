/*
 * The languages the protobuf Compile task can generate code for.
 */
package nl.zenritix.protobuf.model

enum Language {
    PHP, PYTHON
}

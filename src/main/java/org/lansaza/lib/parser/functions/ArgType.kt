/*
 * The three kinds of argument a documented function can list.
 */
package org.lansaza.lib.parser.functions

/**
 * What a documented function's argument takes.
 */
enum class ArgType {
    COLOR,
    OPTION,
    NUMBER
}

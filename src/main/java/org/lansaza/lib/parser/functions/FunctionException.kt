package org.lansaza.lib.parser.functions

/**
 * A function's arguments can't be used; the formula that called it fails with this message.
 */
class FunctionException(message: String) : Exception(message)

/*
 * Two flags for a search and replace: MATCH_CASE and REGEXP.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Options of a search and replace
 */
public enum TextReplaceOptions implements OptionLabel {
    MATCH_CASE,
    REGEXP
}

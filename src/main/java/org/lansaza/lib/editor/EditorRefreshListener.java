/*
 * Declares one no-argument refresh callback for implementations to define.
 */
package org.lansaza.lib.editor;

public interface EditorRefreshListener {

    void refresh();

}

package org.lansaza.lib.editor;

/**
 * An editor screen that may take the back press for itself, e.g. to close a search first.
 */
public interface EditorDialogHost {

    /**
     * @return true when the back press was handled here and the screen stays
     */
    boolean onBackPressed();
}

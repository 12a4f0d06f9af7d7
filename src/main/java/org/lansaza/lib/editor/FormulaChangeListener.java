/*
 * Receives the full formula text after each change, from EditorView.
 */
package org.lansaza.lib.editor;

/**
 * Told each time the formula being edited changes.
 */
public interface FormulaChangeListener {

    void onFormulaChanged(String formula);
}

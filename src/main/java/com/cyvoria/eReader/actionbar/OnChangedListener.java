package com.cyvoria.eReader.actionbar;

/**
 * Told when a SlipButton is switched: the name it was registered under and its new state.
 */
public interface OnChangedListener {
    void OnChanged(String strName, boolean checkState);
}

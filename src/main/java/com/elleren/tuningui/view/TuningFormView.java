package com.elleren.tuningui.view;

import com.elleren.tuningui.panel.TuningMarker;

/**
 * Contract for a tuning form: recolouring it after a change, switching editing on or off, binding a
 * TuningMarker and greying it out.
 */
public interface TuningFormView {

    void updateValueRange();

    void setEditable(boolean shouldEdit);

    boolean isSelecting();

    void setModel(TuningMarker data);

    boolean supportsSelection();

    void setGrayscale(boolean overlay);

    void invalidate();
}

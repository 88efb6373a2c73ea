package com.elleren.tuningui.view;

import com.elleren.tuningui.panel.TuningMarker;

/**
 * Contract for a tuning form: showing it, switching editing on or off, binding a TuningMarker and
 * showing a loading state.
 */
public interface TuningFormView {

    void show();

    void setEditable(boolean shouldEdit);

    boolean isEditable();

    void setFormData(TuningMarker data);

    boolean hasData();

    void setLoading(boolean show);

    void invalidate();
}

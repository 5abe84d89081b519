// Stand-in for ML Kit's ImageLabeler, which no registry here serves.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public interface ImageLabeler {
    Task<List<ImageLabel>> process(InputImage image);

    /** Releases the client. No model is loaded here, so there is nothing to free. */
    default void close() {
    }
}

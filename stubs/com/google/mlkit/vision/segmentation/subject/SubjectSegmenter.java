// Stand-in for ML Kit's SubjectSegmenter, which no registry here serves.
package com.google.mlkit.vision.segmentation.subject;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface SubjectSegmenter {
    Task<SubjectSegmentationResult> process(InputImage image);

    /** Releases the client. No model is loaded here, so there is nothing to free. */
    default void close() {
    }
}

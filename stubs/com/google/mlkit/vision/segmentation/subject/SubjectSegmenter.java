// Stand-in for ML Kit's SubjectSegmenter, which no registry here serves.
package com.google.mlkit.vision.segmentation.subject;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface SubjectSegmenter {
    Task<SubjectSegmentationResult> process(InputImage image);
}

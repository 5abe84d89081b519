// Stand-in for ML Kit's SubjectSegmentation, which no registry here serves. No segmentation model
// runs on these machines, so every image fails and the caller falls back to its own cut-out.
package com.google.mlkit.vision.segmentation.subject;

import com.google.android.gms.tasks.Tasks;

public final class SubjectSegmentation {
    private SubjectSegmentation() {
    }

    public static SubjectSegmenter getClient(SubjectSegmenterOptions options) {
        return image -> Tasks.forException(new IllegalStateException("no subject segmentation model"));
    }
}

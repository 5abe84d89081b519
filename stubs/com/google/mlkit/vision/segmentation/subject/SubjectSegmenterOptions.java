// Stand-in for ML Kit's SubjectSegmenterOptions, which no registry here serves.
package com.google.mlkit.vision.segmentation.subject;

public class SubjectSegmenterOptions {
    private SubjectSegmenterOptions() {
    }

    public static class Builder {
        public Builder enableForegroundBitmap() {
            return this;
        }

        public SubjectSegmenterOptions build() {
            return new SubjectSegmenterOptions();
        }
    }
}

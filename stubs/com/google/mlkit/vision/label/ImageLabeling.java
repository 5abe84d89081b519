// Stand-in for ML Kit's ImageLabeling, which no registry here serves. No labelling model runs on
// these machines, so every image succeeds with no labels.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

import java.util.List;

public final class ImageLabeling {
    private ImageLabeling() {
    }

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        return image -> Tasks.forResult(List.of());
    }
}

package app.picture;

import android.util.Log;

import picture.entity.LocalMedia;
import picture.listener.OnResultCallback;
import picture.loader.ImageEngine;
import picture.loader.ImageEngineProvider;

import java.util.List;

public class PictureProvider implements ImageEngineProvider {
    /**
     * TAG
     */
    private static final String TAG = "t";


    @Override
    public ImageEngine getImageLoader() {
        return GlideImageLoader.getInstance();
    }

    @Override
    public OnResultCallback<LocalMedia> getResultCallback() {
        return new OnResultCallback<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                android.util.Log.i(TAG, "onResult:" + result.size());
            }

            @Override
            public void onCancel() {
                android.util.Log.i(TAG, "PictureSelector onCancel");
            }
        };
    }
}

/*
 * Supplies the picture selector with its engine and a default result listener: createEngine
 * returns the shared GlideImageLoader singleton, and the listener only logs the result count or a
 * cancel under tag "t".
 */
package app.picture;

import android.util.Log;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.engine.PictureSelectorEngine;

import java.util.List;

public class PictureProvider implements PictureSelectorEngine {
    /**
     * TAG
     */
    private static final String TAG = "t";


    @Override
    public ImageEngine createEngine() {
        return GlideImageLoader.getInstance();
    }

    @Override
    public OnResultCallbackListener<LocalMedia> getResultCallbackListener() {
        return new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {
                // Only the number of picked items is logged; the list itself is not kept.
                android.util.Log.i(TAG, "onResult:" + result.size());
            }

            @Override
            public void onCancel() {
                android.util.Log.i(TAG, "PictureSelector onCancel");
            }
        };
    }
}

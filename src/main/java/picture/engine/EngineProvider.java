/*
 * Contract for supplying the picture selector engine and the Context it should use.
 */
package picture.engine;

import android.content.Context;

import com.luck.picture.lib.engine.PictureSelectorEngine;

public interface EngineProvider {

    PictureSelectorEngine getImageEngine();

    Context getContext();

}

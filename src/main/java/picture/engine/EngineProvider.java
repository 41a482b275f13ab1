package picture.engine;

import android.content.Context;

import picture.loader.ImageEngineProvider;

public interface EngineProvider {

    ImageEngineProvider getImageEngine();

    Context getContext();

}

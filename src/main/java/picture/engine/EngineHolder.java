/*
 * Process-wide holder that forwards picture engine and Context lookups to a provider set at
 * runtime; until setProvider is called, both lookups return null instead of failing.
 */
package picture.engine;

import android.content.Context;

import com.luck.picture.lib.engine.PictureSelectorEngine;

public class EngineHolder implements EngineProvider {

    public static EngineHolder instance;
    /**
     * Set by setProvider; each forward returns null while it is null.
     */
    public EngineProvider provider;

    public static EngineHolder getInstance() {
        if (instance == null) {
            synchronized (EngineHolder.class) {
                if (instance == null) {
                    instance = new EngineHolder();
                }
            }
        }
        return instance;
    }

    @Override
    public PictureSelectorEngine getImageEngine() {
        if (provider == null) {
            return null;
        }
        return provider.getImageEngine();
    }

    @Override
    public Context getContext() {
        if (provider == null) {
            return null;
        }
        return provider.getContext();
    }

    public EngineProvider getProvider() {
        return provider;
    }

    public void setProvider(EngineProvider provider) {
        this.provider = provider;
    }
}

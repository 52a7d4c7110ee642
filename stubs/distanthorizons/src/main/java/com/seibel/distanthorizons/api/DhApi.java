package com.seibel.distanthorizons.api;

/**
 * Stand-in for Distant Horizons' API, not the renderer: only what the mod reaches by reflection.
 * The rendering flag starts on, and each change it is told of prints one line.
 */
public final class DhApi {

    private DhApi() {}

    /** Typed Object: the mod reads these fields by reflection and nothing else. */
    public static final class Delayed {

        public static Object configs = new Configs();

        public static Object renderProxy = new RenderProxy();

        private Delayed() {}
    }

    public static final class Configs {

        private final Graphics graphics = new Graphics();

        public Graphics graphics() {
            return graphics;
        }
    }

    public static final class Graphics {

        private final ConfigValue renderingEnabled = new ConfigValue();

        public ConfigValue renderingEnabled() {
            return renderingEnabled;
        }
    }

    public static final class ConfigValue {

        private Boolean value = true;

        public Boolean get() {
            return value;
        }

        public void set(Boolean value) {
            this.value = value;
            System.out.println("[DH stand-in] renderingEnabled set to " + value);
        }
    }

    public static final class RenderProxy {

        public void clearRenderDataCache() {
            System.out.println("[DH stand-in] render data cache cleared");
        }
    }
}

package dev.soltevex.dhdimensiontoggle;

import dev.soltevex.dhycutoff.YCutoffHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client-side helper to control Distant Horizons' rendering based on the player's Y coordinate
 * in the Overworld only.
 */
@Mod.EventBusSubscriber(modid = DHDimensionToggle.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
@Mod(DHDimensionToggle.MODID)
public class DHDimensionToggle {

    /** The mod ID used for registration and logging. */
    public static final String MODID = "dh_y_cutoff";

    private static final Logger LOGGER = LogManager.getLogger(MODID);

    private static ResourceLocation lastDimension = null;
    private static ResourceLocation prevDimension;
    private static Boolean lastApplied;
    private static Boolean lastDesiredEnable;

    // Track diagnostic state to avoid per-tick spam.
    private static boolean loggedNoApiYet = false;
    private static boolean loggedApiReady = false;

    // Set when DH's API isn't ready yet (number of client ticks).
    private static int dhApiRetryTicks = 0;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent evt) {
        // ClientTickEvent fires at both START and END of each tick; handling only END runs the
        // check once per tick.
        if (evt.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();

        // Skip if not logged into a world.
        if (mc.f_91073_ == null) {
            // Clearing these makes the first tick in the next world always reach the apply step.
            // lastApplied is kept, so that call still returns early if the state matches the last
            // one written.
            prevDimension = null;
            lastDesiredEnable = null;
            return;
        }

        // Current level.
        ResourceLocation dim = mc.f_91073_.m_46472_().m_135782_();
        boolean desiredEnable = YCutoffHelper.shouldEnable(mc, dim);

        boolean needApply = false;
        // Apply on the first tick in a world, when the desired state flips, or on any dimension
        // change even if the state is unchanged.
        if (lastDesiredEnable == null) {
            needApply = true;
        } else {
            // Dimension change (e.g., nether/end) - apply immediately.
            if (desiredEnable != lastDesiredEnable || !dim.equals(prevDimension)) {
                needApply = true;
            }
        }

        // While DH's API isn't ready, apply again each time the retry countdown runs out.
        if (dhApiRetryTicks > 0 && --dhApiRetryTicks == 0) {
            needApply = true;
        }

        // Recorded whether or not the apply below succeeds, so a failed apply is attempted again
        // only at the next state or dimension change, or after the retry countdown.
        prevDimension = dim;
        lastDesiredEnable = desiredEnable;

        if (!needApply) return;

        applyDhRenderingEnabled(desiredEnable, dim);
    }

    /**
     * Sets the Distant Horizons graphics rendering flag through reflection. lastApplied holds the
     * last state written or found already in place; a request equal to it returns before any
     * reflection.
     */
    private static void applyDhRenderingEnabled(boolean enable, ResourceLocation dim) {
        // No-op if last apply had the same desired state.
        if (lastApplied != null && lastApplied == enable) {
            LOGGER.info("Dimension changed to {}, desired DH rendering={}, already applied.", dim, enable);
            return;
        }

        // Lookup DH API classes dynamically to support package differences.
        Object configs = getDhDelayedField("configs");
        Object renderProxy = getDhDelayedField("renderProxy");

        // configs is null when no DhApi$Delayed class loads or its field is not yet set.
        if (configs == null) {
            // If API is not ready yet, skip.
            if (!loggedNoApiYet) {
                loggedNoApiYet = true;
                LOGGER.warn("DH API not available yet (configs is null). Will keep retrying.");
            }
            dhApiRetryTicks = 40; // ~2 seconds if tick runs at 20 TPS
            return;
        }

        // Logged once per game session, since the flag is static.
        if (!loggedApiReady) {
            loggedApiReady = true;
            LOGGER.info("DH API detected. Will control DH rendering via API (no config-file edits).");
        }

        try {
            // configs.graphics().<renderingEnabled-ish>.set(enable)
            Object graphicsCfg = invokeNoArg(configs, "graphics");
            if (graphicsCfg == null) {
                LOGGER.warn("DH configs.graphics() not found; cannot toggle rendering.");
                return;
            }

            // Some versions may name this differently; try a couple candidates.
            Object renderingEnabledValue =
                    invokeNoArg(graphicsCfg, "renderingEnabled",
                            "enableRendering",
                            "renderEnabled");

            if (renderingEnabledValue == null) {
                // Try to be more dynamic: scan methods that look like toggles.
                renderingEnabledValue = findRenderEnabledValueDynamically(graphicsCfg);
            }

            if (renderingEnabledValue == null) {
                LOGGER.warn("Could not find DH graphics 'rendering enabled' config value.");
                return;
            }

            // Read current
            Object current = invokeNoArg(renderingEnabledValue, "get", "getValue");
            Boolean currentBool = extractBoolean(current);
            if (currentBool != null && currentBool == enable) {
                // Recording the state found here lets later calls with the same state skip all
                // reflection.
                lastApplied = enable;
                LOGGER.info("Dimension changed to {}, DH rendering already {}.", dim, enable);
                return;
            }

            // Write desired
            boolean set = invokeSetOneArg(renderingEnabledValue, enable, "set", "setValue");
            if (!set) {
                LOGGER.warn("Failed to call DH config value setter for renderingEnabled.");
                return;
            }

            // Clear render cache after the value changed.
            if (renderProxy != null) {
                invokeNoArg(renderProxy, "clearRenderDataCache", "clearCache", "invalidate");
            }

            lastApplied = enable;
            LOGGER.info("Dimension changed to {}, set DH renderingEnabled={} via API.", dim, enable);

        } catch (Throwable t) {
            LOGGER.error("Failed toggling DH rendering via API (safe to ignore, but mod won't work): {}", t.toString());
        }
    }

    // --- DH API reflection helpers ---

    private static Object getDhDelayedField(String fieldName) {
        // Try a few known package names.
        String[] candidates = new String[] {
                "com.seibel.distanthorizons.api.DhApi$Delayed",
                "org.distanthorizons.api.DhApi$Delayed",
        };

        // Use the same classloader as our mod.
        ClassLoader cl = DHDimensionToggle.class.getClassLoader();

        // Returns the static field of the first candidate class that loads and has the field.
        // Loading with initialize=false defers static init until f.get reads the field.
        for (String cn : candidates) {
            try {
                Class<?> delayed = Class.forName(cn, false, cl);
                Field f;
                try {
                    // getField sees public fields, including inherited ones; getDeclaredField
                    // covers non-public fields declared on the class itself.
                    f = delayed.getField(fieldName);
                } catch (NoSuchFieldException nsf) {
                    f = delayed.getDeclaredField(fieldName);
                    f.setAccessible(true);
                }
                return f.get(null);
            } catch (ClassNotFoundException ignored) {
                // DH not present or different package.
            } catch (Throwable t) {
                // Ignore and try others.
            }
        }
        return null;
    }

    /**
     * Only public methods are found. Any failure moves on to the next name, and void methods and
     * null results both return null.
     */
    private static Object invokeNoArg(Object target, String... methodNames) {
        if (target == null) return null;
        for (String name : methodNames) {
            try {
                Method m = target.getClass().getMethod(name);
                return m.invoke(target);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * value must be a Boolean, because the primitive branch casts it. A non-boolean primitive
     * parameter throws and is skipped. Returns true on the first invocation that does not throw.
     */
    private static boolean invokeSetOneArg(Object target, Object value, String... methodNames) {
        if (target == null) return false;
        for (String mName : methodNames) {
            // Try the named setters first.
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(mName) || m.getParameterCount() != 1) continue;
                try {
                    Class<?> p = m.getParameterTypes()[0];
                    if (p.isPrimitive()) {
                        // boolean primitive
                        m.invoke(target, (Boolean) value);
                    } else if (p.isInstance(value) || p == Object.class) {
                        m.invoke(target, value);
                    } else if (p == Boolean.class) {
                        m.invoke(target, value);
                    } else {
                        m.invoke(target, value);
                    }
                    return true;
                } catch (Throwable ignored) {}
            }
        }

        // Fallback: any single-arg set* method.
        for (Method m : target.getClass().getMethods()) {
            if (m.getParameterCount() != 1) continue;
            String n = m.getName().toLowerCase();
            if (!n.startsWith("set")) continue;
            try {
                Class<?> p = m.getParameterTypes()[0];
                if (p == boolean.class) {
                    m.invoke(target, (Boolean) value);
                    return true;
                }
                m.invoke(target, value);
                return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * An exception from any invoked method ends the whole scan with null, not just that candidate.
     */
    private static Object findRenderEnabledValueDynamically(Object graphicsCfg) {
        try {
            for (Method m : graphicsCfg.getClass().getMethods()) {
                if (m.getParameterCount() != 0) continue;
                String n = m.getName().toLowerCase();
                if (!n.contains("render")) continue;
                if (!(n.contains("enable") || n.contains("enabled"))) continue;

                Object candidate = m.invoke(graphicsCfg);
                if (candidate == null) continue;

                // If it has get/set, treat as config value.
                if (invokeNoArg(candidate, "get", "getValue") != null &&
                        (hasOneArgMethod(candidate, "set") || hasOneArgMethod(candidate, "setValue"))) {
                    LOGGER.info("Using DH graphics config method '{}' as rendering toggle.", m.getName());
                    return candidate;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean hasOneArgMethod(Object target, String name) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) return true;
        }
        return false;
    }

    /**
     * Unwraps at most one level; anything else yields null.
     */
    private static Boolean extractBoolean(Object current) {
        if (current == null) return null;
        if (current instanceof Boolean b) return b;

        // Possible wrappers: something.payload(), something.value()
        Object payload = invokeNoArg(current, "payload", "getPayload", "value", "getValue");
        if (payload instanceof Boolean b) return b;
        return null;
    }
}

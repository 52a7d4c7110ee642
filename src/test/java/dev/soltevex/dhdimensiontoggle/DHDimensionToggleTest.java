package dev.soltevex.dhdimensiontoggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.DhApi;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.common.Mod;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DHDimensionToggleTest {

    private static final String WRITTEN = "[DH stand-in]";
    private static final String OFF = "renderingEnabled set to false";
    private static final String ON = "renderingEnabled set to true";
    private static final String CLEARED = "render data cache cleared";

    @BeforeEach
    void start() throws Exception {
        Game.start();
    }

    @Test
    void forgeFindsTheModAndRegistersItsClientTickHandler() throws Exception {
        String modsToml = Game.modsToml();
        assertTrue(modsToml.contains("modId = \"" + DHDimensionToggle.MODID + "\""));
        assertEquals(DHDimensionToggle.MODID, DHDimensionToggle.class.getAnnotation(Mod.class).value());
        // Main.load returns only static @SubscribeEvent methods of a client, FORGE-bus subscriber
        // whose modid matches mods.toml. Its handler set ignores the repeat registration.
        assertEquals(List.of(DHDimensionToggle.class.getMethod("onClientTick", TickEvent.ClientTickEvent.class)),
                Main.load(modsToml, DHDimensionToggle.class));
    }

    @Test
    void overworldRenderingIsOffAtOrAboveTheCutoff() throws Exception {
        assertTrue(Game.renderingEnabled().get());
        // Y 100 is below the cutoff and the flag is already on, so nothing is written.
        assertFalse(Game.tick("minecraft:overworld 100").contains(WRITTEN));
        // Y 320 equals the cutoff and already counts as above it.
        String off = Game.tick("minecraft:overworld 320");
        assertTrue(off.contains(OFF) && off.contains(CLEARED));
        // Still above the cutoff with the flag off, so no second write.
        assertFalse(Game.tick("minecraft:overworld 400").contains(WRITTEN));
        // Any Y below 320, here 319.9, turns rendering back on with another clear.
        String on = Game.tick("minecraft:overworld 319.9");
        assertTrue(on.contains(ON) && on.contains(CLEARED));
        Game.tick("leave");
        assertTrue(Game.tick("minecraft:overworld 330").contains(OFF));
        assertFalse(Game.renderingEnabled().get());

        // The flag is set true from outside after the mod last wrote false. At Y 100 the mod
        // writes nothing, since the flag already matches.
        Game.renderingEnabled().set(true);
        assertFalse(Game.tick("minecraft:overworld 100").contains(WRITTEN));
    }

    @Test
    void otherDimensionsKeepRenderingOnAtAnyY() throws Exception {
        Game.tick("minecraft:overworld 330");
        // The Nether at the same Y turns the flag back on, because the cutoff is applied only in
        // the Overworld.
        assertTrue(Game.tick("minecraft:the_nether 330").contains(ON));
        // The End at Y 1000 writes nothing, since the flag is already on.
        assertFalse(Game.tick("minecraft:the_end 1000").contains(WRITTEN));
        assertTrue(Game.renderingEnabled().get());
    }

    @Test
    void apiNotReadyWarnsOnceThenAppliesAtTheNextChangeOrWhenTheRetryTicksRunOut() throws Exception {
        Game.tick("minecraft:overworld 330");
        Object configs = DhApi.Delayed.configs;
        // A null configs field makes the API unavailable to the mod.
        DhApi.Delayed.configs = null;
        // The Nether needs rendering on, but with no API the tick only warns.
        String first = Game.tick("minecraft:the_nether 330");
        assertTrue(first.contains("DH API not available yet") && !first.contains(WRITTEN));
        Game.tick("minecraft:overworld 330");
        String second = Game.tick("minecraft:the_nether 330");
        // The warning is not repeated, and still nothing is written.
        assertFalse(second.contains("DH API not available yet") || second.contains(WRITTEN));

        DhApi.Delayed.configs = configs;
        // Staying in the Nether with the API back is not a change, so the pending true is not
        // written yet.
        assertFalse(Game.tick("minecraft:the_nether 100").contains(WRITTEN));
        // Moving to the End is a change, and the flag is written on.
        assertTrue(Game.tick("minecraft:the_end 100").contains(ON));

        DhApi.Delayed.configs = null;
        Game.tick("leave");
        Game.tick("minecraft:overworld 330");
        DhApi.Delayed.configs = configs;
        StringBuilder retried = new StringBuilder();
        // No change follows, so only repeated ticks can apply the pending false. Forty ticks are
        // enough for it to be written.
        for (int tick = 0; tick < 40; tick++) retried.append(Game.tick("minecraft:overworld 330"));
        assertTrue(retried.toString().contains(OFF));
    }

    // Other shapes of the API that the mod looks for.
    static class Flag {
        boolean on = true;
        /**
         * The getter returns a boxed Boolean, while the setter below takes a primitive boolean.
         */
        public Boolean getValue() { return on; }
        public void setValue(boolean on) { this.on = on; }
    }
    static class Graphics { final Flag flag = new Flag(); }
    static class EnableRendering extends Graphics { public Flag enableRendering() { return flag; } }
    static class RenderEnabled extends Graphics { public Flag renderEnabled() { return flag; } }
    /**
     * This getter name matches neither of the other two.
     */
    static class FoundByScan extends Graphics { public Flag lodRenderingEnabledSetting() { return flag; } }
    static class Configs {
        final Graphics graphics;
        Configs(Graphics graphics) { this.graphics = graphics; }
        public Graphics graphics() { return graphics; }
    }
    /**
     * Counts cache clears, so a test can check there was exactly one.
     */
    static class Proxy { int cleared; }
    static class ClearCache extends Proxy { public void clearCache() { cleared++; } }
    static class Invalidate extends Proxy { public void invalidate() { cleared++; } }

    @Test
    void otherApiNamesAndAPrimitiveSetterAreFound() throws Exception {
        Object[][] shapes = {
                { new EnableRendering(), new ClearCache() },
                { new RenderEnabled(), new Invalidate() },
                { new FoundByScan(), new ClearCache() },
        };
        for (Object[] shape : shapes) {
            Game.start();
            Graphics graphics = (Graphics) shape[0];
            DhApi.Delayed.configs = new Configs(graphics);
            DhApi.Delayed.renderProxy = shape[1];
            Game.tick("minecraft:overworld 330");
            // The class name becomes the failure message, so a failure shows which shape broke.
            assertFalse(graphics.flag.on, shape[0].getClass().getSimpleName());
            assertEquals(1, ((Proxy) shape[1]).cleared, shape[1].getClass().getSimpleName());
        }
    }
}

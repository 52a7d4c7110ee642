/*
 * Calls YCutoffHelper.shouldEnable directly for an Overworld player at a chosen Y, and checks how
 * the JSON config sets the cutoff and which side of it is enabled. Game.writeConfig gives each
 * write a modification time no earlier write had, so each edit can be told apart from the last.
 */
package dev.soltevex.dhycutoff;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.soltevex.dhdimensiontoggle.Game;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class YCutoffHelperTest {

    private static boolean enabledAt(double y) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the player is replaced. The level field of the shared client is left as it was.
        mc.player = new LocalPlayer(y);
        return YCutoffHelper.shouldEnable(mc, new ResourceLocation("minecraft:overworld"));
    }

    @Test
    void configIsWrittenWhenMissingAndReadAgainWhenEdited() throws Exception {
        Game.writeConfig("{\"cutoffY\": 100, \"disableAbove\": false}");
        // With disableAbove false, Y equal to the cutoff is enabled and anything below it is not.
        assertTrue(enabledAt(100));
        assertFalse(enabledAt(99));

        Files.delete(Game.CONFIG);
        // Once the file is gone, the result matches cutoff 320 with disableAbove true, not the 100
        // and false read before.
        assertTrue(enabledAt(319.9));
        assertFalse(enabledAt(320));
        assertTrue(Files.exists(Game.CONFIG));
    }

    @Test
    void missingOrUnreadableKeysKeepTheirEarlierValue() throws Exception {
        Game.writeConfig("{\"cutoffY\": -64, \"disableAbove\": true}");
        // With disableAbove true, -64.5 is below the cutoff and stays enabled, while -64 is at it
        // and is disabled.
        assertTrue(enabledAt(-64.5));
        assertFalse(enabledAt(-64));

        Game.writeConfig("{\"disableAbove\": false}");
        // Without cutoffY, -64 is kept, and disableAbove flips to false.
        assertTrue(enabledAt(-64));
        assertFalse(enabledAt(-64.5));

        Game.writeConfig("{\"cutoffY\": \"high\", \"disableAbove\": maybe}");
        // A string cutoff and a non-JSON boolean are both ignored, so -64 and false still hold.
        assertTrue(enabledAt(-64));
        assertFalse(enabledAt(-64.5));
    }
}

package dev.soltevex.dhdimensiontoggle;

import com.seibel.distanthorizons.api.DhApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import net.minecraft.client.main.Main;

/** Test helper: the host stand-in with this mod loaded. Tests run in target/ (see pom.xml). */
public final class Game {

    public static final Path CONFIG = Paths.get("config", "dh_y_cutoff.json");

    private static long configWrites = 0;

    private Game() {}

    public static String modsToml() throws IOException {
        try (InputStream in = Game.class.getResourceAsStream("/META-INF/mods.toml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The mod's state is static, so each test starts here: the default config, a new stand-in
     * renderer with rendering on, the mod loaded and just joined in the Overworld at Y 64.
     */
    public static void start() throws Exception {
        writeConfig("{\"cutoffY\": 320, \"disableAbove\": true}");
        DhApi.Delayed.configs = new DhApi.Configs();
        DhApi.Delayed.renderProxy = new DhApi.RenderProxy();
        Main.load(modsToml(), DHDimensionToggle.class);
        tick("leave");
        tick("minecraft:overworld 64");
    }

    /** Writes the config with a modification time that no earlier write had. */
    public static void writeConfig(String json) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
        Files.setLastModifiedTime(CONFIG, FileTime.fromMillis(++configWrites * 1000));
    }

    /** One host tick; returns what it printed, the mod's log and the stand-in renderer's lines. */
    public static String tick(String line) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Main.tick(line);
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    public static DhApi.ConfigValue renderingEnabled() {
        return ((DhApi.Configs) DhApi.Delayed.configs).graphics().renderingEnabled();
    }
}

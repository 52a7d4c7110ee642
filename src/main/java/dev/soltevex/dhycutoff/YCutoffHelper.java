/*
 * Decides whether rendering should be on, from the local player's height in the overworld only,
 * with any other dimension or any failed lookup answering true. The cutoff and its direction come
 * from a small JSON file that is created with defaults if absent and re-read only when its
 * modification time changes. The player field and height method are found by reflection once and
 * cached in volatile statics for later calls.
 */
package dev.soltevex.dhycutoff;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** Small helper with cached reflection. */
public final class YCutoffHelper {

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private static final Path CONFIG_PATH = Paths.get("config", "dh_y_cutoff.json");

    private static volatile boolean loaded = false;
    private static volatile long lastMtime = -1L;

    private static volatile int cutoffY = 320;
    /**
     * True enables rendering only below cutoffY; false enables it only at or above it.
     */
    private static volatile boolean disableAbove = true; // DH disabled when y >= cutoff

    private static volatile Field cachedMinecraftPlayerField = null; // Minecraft.player
    private static volatile Method cachedGetYMethod = null;          // LocalPlayer.getY()

    private YCutoffHelper() {}

    private static void loadConfigIfNeeded() {
        try {
            if (!Files.exists(CONFIG_PATH)) {
                Files.createDirectories(CONFIG_PATH.getParent());
                String def = "{\n" +
                        "  \"cutoffY\": 320,\n" +
                        "  \"disableAbove\": true\n" +
                        "}\n";
                Files.writeString(CONFIG_PATH, def, StandardCharsets.UTF_8);
            }

            // Reading fails here or later leave lastMtime unchanged, so the next call tries the
            // file again while the earlier values stay in force.
            long m = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
            if (loaded && m == lastMtime) return;

            String s = Files.readString(CONFIG_PATH, StandardCharsets.UTF_8);
            cutoffY = parseInt(s, "cutoffY", cutoffY);
            disableAbove = parseBool(s, "disableAbove", disableAbove);

            loaded = true;
            lastMtime = m;
        } catch (Exception e) {
            loaded = true;
        }
    }

    /**
     * Uses the first occurrence of the quoted key and takes the run of digits and minus signs
     * after the colon, so "cutoffY": 64.5 yields 64 and an unparsable run such as "6-4" falls back
     * to def.
     */
    private static int parseInt(String json, String key, int def) {
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return def;
        int colon = json.indexOf(':', k);
        if (colon < 0) return def;

        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;

        int s = i;
        while (i < json.length() && (Character.isDigit(json.charAt(i)) || json.charAt(i) == '-')) i++;
        if (s == i) return def;

        try { return Integer.parseInt(json.substring(s, i)); } catch (NumberFormatException e) { return def; }
    }

    private static boolean parseBool(String json, String key, boolean def) {
        int k = json.indexOf("\"" + key + "\"");
        if (k < 0) return def;
        int colon = json.indexOf(':', k);
        if (colon < 0) return def;

        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) i++;

        // compare 4 chars
        if (json.regionMatches(true, i, "true", 0, 4)) return true;
        // Case-insensitive, so TRUE or False are accepted; anything else keeps def.
        if (json.regionMatches(true, i, "false", 0, 5)) return false;
        return def;
    }

    /**
     * The first argument may be either the client instance or the local player itself.
     */
    public static boolean shouldEnable(Object minecraft, Object dimensionResourceKeyLocation) {
        if (dimensionResourceKeyLocation == null) return true;

        String dim = String.valueOf(dimensionResourceKeyLocation);
        // The key is matched by its "namespace:path" text form.
        if (!"minecraft:overworld".equals(dim)) return true;

        Object player = resolveLocalPlayer(minecraft);
        if (player == null) return true;

        loadConfigIfNeeded();

        Double py = getPlayerY(player);
        if (py == null) return true;

        // With disableAbove true and cutoffY 320, a height of 319.9 enables rendering and 320.0
        // disables it.
        return disableAbove ? (py < cutoffY) : (py >= cutoffY);
    }

    private static Object resolveLocalPlayer(Object minecraft) {
        if (minecraft == null) return null;

        String cn = minecraft.getClass().getName();
        // Walks the superclass chain by name, so subclasses of the player class are accepted too.
        if (cn.equals("net.minecraft.client.player.LocalPlayer") || isSubclassOf(minecraft.getClass(), "net.minecraft.client.player.LocalPlayer")) {
            return minecraft;
        }
        if (!(cn.equals("net.minecraft.client.Minecraft") || cn.endsWith(".Minecraft"))) {
            return null;
        }

        try {
            Field f = cachedMinecraftPlayerField;
            if (f == null) {
                Class<?> localPlayer = Class.forName("net.minecraft.client.player.LocalPlayer");
                // Takes the first declared field whose type can hold the player and caches it for
                // all later calls.
                for (Field field : minecraft.getClass().getDeclaredFields()) {
                    if (localPlayer.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        cachedMinecraftPlayerField = field;
                        f = field;
                        break;
                    }
                }
            }
            if (f == null) return null;
            return f.get(minecraft);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean isSubclassOf(Class<?> c, String name) {
        for (Class<?> x = c; x != null; x = x.getSuperclass()) {
            if (name.equals(x.getName())) return true;
        }
        return false;
    }

    private static Double getPlayerY(Object player) {
        try {
            Method m = cachedGetYMethod;
            if (m == null) {
                // Looked up once on the first player's runtime class and reused for later player
                // objects.
                m = player.getClass().getMethod("m_20186_");
                m.setAccessible(true);
                cachedGetYMethod = m;
            }
            Object o = m.invoke(player);
            // A result that is not a Double yields null, which makes shouldEnable return true.
            return (o instanceof Double) ? (Double) o : null;
        } catch (Throwable t) {
            return null;
        }
    }
}

package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stand-in for the Forge client, not the game: loads the mod jars of a mods folder (argument, by
 * default "mods" in the working directory) in one class loader as Forge does, then runs one client
 * tick for each line of standard input: "<dimension> <y>" puts the player there, "leave" leaves
 * the world.
 */
public final class Main {

    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");

    private static final Set<Method> HANDLERS = new LinkedHashSet<>();

    private Main() {}

    public static void main(String[] args) throws Exception {
        List<Path> jars;
        try (Stream<Path> files = Files.list(Paths.get(args.length > 0 ? args[0] : "mods"))) {
            jars = files.filter(p -> p.toString().endsWith(".jar")).sorted().toList();
        }
        List<URL> urls = new ArrayList<>();
        for (Path jar : jars) urls.add(jar.toUri().toURL());
        ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), Main.class.getClassLoader());

        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                JarEntry toml = file.getJarEntry("META-INF/mods.toml");
                if (toml == null) continue;
                String modsToml;
                try (InputStream in = file.getInputStream(toml)) {
                    modsToml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                    String name = e.nextElement().getName();
                    if (!name.endsWith(".class")) continue;
                    String className = name.substring(0, name.length() - 6).replace('/', '.');
                    load(modsToml, Class.forName(className, false, loader));
                }
            }
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                tick(line.trim());
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                System.err.println("Expected '<dimension> <y>' or 'leave', got: " + line);
            }
        }
    }

    /**
     * What Forge does with one class of a mod file: constructs it when its @Mod value is the file's
     * modId, and registers its static @SubscribeEvent methods when it is a client, FORGE-bus
     * subscriber of that mod. Returns the methods registered.
     */
    public static List<Method> load(String modsToml, Class<?> c) throws ReflectiveOperationException {
        Matcher id = MOD_ID.matcher(modsToml);
        if (!id.find()) return List.of();
        String modId = id.group(1);

        Mod mod = c.getAnnotation(Mod.class);
        if (mod != null && mod.value().equals(modId)) c.getConstructor().newInstance();

        Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
        if (sub == null || !sub.modid().equals(modId) || sub.bus() != Mod.EventBusSubscriber.Bus.FORGE
                || !Arrays.asList(sub.value()).contains(Dist.CLIENT)) {
            return List.of();
        }
        List<Method> registered = new ArrayList<>();
        for (Method m : c.getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers())
                    && m.getParameterCount() == 1) {
                registered.add(m);
            }
        }
        HANDLERS.addAll(registered);
        return registered;
    }

    /** One client tick: moves the player as the line says, then posts START and END. */
    public static void tick(String line) throws ReflectiveOperationException {
        Minecraft mc = Minecraft.m_91087_();
        if (line.equals("leave")) {
            mc.f_91073_ = null;
            mc.player = null;
        } else {
            String[] parts = line.split("\\s+");
            double y = Double.parseDouble(parts[1]);
            mc.f_91073_ = new ClientLevel(new ResourceKey(new ResourceLocation(parts[0])));
            mc.player = new LocalPlayer(y);
        }
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static void post(Object event) throws ReflectiveOperationException {
        for (Method m : HANDLERS) {
            if (m.getParameterTypes()[0].isInstance(event)) m.invoke(null, event);
        }
    }
}

package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

/** Stand-in for Minecraft's client: only what the mod calls. The host main sets both fields. */
public class Minecraft {

    private static final Minecraft INSTANCE = new Minecraft();

    /** The client level, null outside a world. */
    public ClientLevel f_91073_;

    /** Found by the mod through its type, not its name. */
    public LocalPlayer player;

    public static Minecraft m_91087_() {
        return INSTANCE;
    }
}

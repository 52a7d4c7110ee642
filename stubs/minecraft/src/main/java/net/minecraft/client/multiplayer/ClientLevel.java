package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's client level: only its dimension key, read with m_46472_(). */
public record ClientLevel(ResourceKey m_46472_) {}

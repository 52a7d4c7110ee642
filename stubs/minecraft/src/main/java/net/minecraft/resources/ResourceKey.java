package net.minecraft.resources;

/** Stand-in for Minecraft's resource key: only its location, read with m_135782_(). */
public record ResourceKey(ResourceLocation m_135782_) {}

package net.minecraft.client.player;

/** Stand-in for Minecraft's client player: only its Y, read with m_20186_(). */
public record LocalPlayer(double m_20186_) {}

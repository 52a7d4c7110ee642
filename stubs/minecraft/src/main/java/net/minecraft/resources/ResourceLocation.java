package net.minecraft.resources;

/** Stand-in for Minecraft's resource location: equal by value, printed as "namespace:path". */
public record ResourceLocation(String id) {

    @Override
    public String toString() {
        return id;
    }
}

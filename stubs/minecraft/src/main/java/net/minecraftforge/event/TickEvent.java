package net.minecraftforge.event;

/** Stand-in for Forge's tick events: only the client tick and its phase. */
public class TickEvent {

    public enum Phase {
        START,
        END
    }

    public static class ClientTickEvent {

        public final Phase phase;

        public ClientTickEvent(Phase phase) {
            this.phase = phase;
        }
    }
}

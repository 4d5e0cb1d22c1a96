package fr.synonia.nrj.models.events;

/** A cast session is connecting (true) or done connecting (false). */
public class CastConnectingEvent {
    private final boolean connecting;

    public CastConnectingEvent(boolean connecting) {
        this.connecting = connecting;
    }

    public boolean isConnecting() {
        return connecting;
    }
}

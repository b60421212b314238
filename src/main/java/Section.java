/**
 * A section read by loadLevel: two mode bytes and its markers.
 */
final class Section {
    
    public byte mode;
    public byte modeArg;
    public Marker[] markers;
}

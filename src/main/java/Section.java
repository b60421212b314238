final class Section {
    
    public byte kind;
    public byte flags;
    public Marker[] markers;
}

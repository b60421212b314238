final class ObjectGroup {
    
    public byte kind;
    public byte flags;
    public String label;
    public DataRecord[] spawns;
}

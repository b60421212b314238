final class DataRecord {
    public byte kind;
    public byte flags;
    public byte size;
    public String label;
}

final class Cell {

    public byte kind;
    public byte flags;
    public byte variant;
    public byte pivot;
    public byte layer;
}

/**
 * Five byte fields that loadLevel fills, in order, for one row of a level.
 */
final class Cell {

    public byte kind;
    public byte flags;
    public byte next;
    public byte mode;
    public byte modeArg;
}

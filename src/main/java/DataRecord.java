/**
 * Plain holder of three byte fields and a text label, with no methods.
 */
final class DataRecord {
    public byte mode;
    public byte modeArg;
    public byte healthDelta;
    public String label;
}

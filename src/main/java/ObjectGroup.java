/**
 * A labelled group read by loadLevel, holding its list of option records.
 */
final class ObjectGroup {
    
    public byte mode;
    public byte modeArg;
    public String label;
    public DataRecord[] options;
}

/**
 * Plain holder of public byte settings and one message string for an actor, with no behaviour.
 */
final class Actor {

    public byte mode;
    public byte modeArg;
    public byte altMode;
    public byte altModeArg;
    public byte healthDelta;
    public byte altHealthDelta;
    public byte gameMode;
    public byte difficulty;
    public byte variant;
    public String message;
}

/**
 * One entry of a section: two bytes and a UTF-8 label.
 */
final class Marker {

    public byte kind;
    public byte variant;
    public String label;
}

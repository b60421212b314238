/**
 * Empty placeholder class.
 */
final class Placeholder {
    /**
     * Has no fields or behaviour; construction does nothing.
     */
    public Placeholder() {
    }
}

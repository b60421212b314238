/**
 * Six text fields for one person-like record, each null until assigned.
 */
final class TextRecord {

    public String name;
    public String age;
    public String zodiac;
    public String starSign;
    public String birthday;
    public String phone;
}

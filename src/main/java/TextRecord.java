final class TextRecord {

    public String title;
    public String subtitle;
    public String author;
    public String summary;
    public String url;
    public String notes;
}

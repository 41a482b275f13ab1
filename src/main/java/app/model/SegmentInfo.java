package app.model;

public class SegmentInfo {
    public int width;
    public int height;
    public String text;
    public String url;

    /**
     * The position argument is ignored; only text and the size are kept.
     */
    public SegmentInfo(int position, String text, int width, int height) {
        this.text = text;
        this.url = text;
        this.width = width;
        this.height = height;
    }
}

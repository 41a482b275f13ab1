package app.model;

public class SegmentInfo {
    public int startIndex;
    public int endIndex;
    public String text;
    public String url;

    /**
     * The position argument is ignored; only text and both bounds are kept.
     */
    public SegmentInfo(int position, String text, int startPosition, int endPosition) {
        this.text = text;
        this.url = text;
        this.startIndex = startPosition;
        this.endIndex = endPosition;
    }
}

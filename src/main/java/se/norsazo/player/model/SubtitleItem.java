package se.norsazo.player.model;

/** A subtitle track: language name, language code and its index in the text renderer. */
public class SubtitleItem {

    private final String language;
    private final String code;
    private final int index;

    public SubtitleItem(String language, String code, int index) {
        this.language = language;
        this.code = code;
        this.index = index;
    }

    public String getLanguage() {
        return language;
    }

    public String getCode() {
        return code;
    }

    public int getIndex() {
        return index;
    }
}

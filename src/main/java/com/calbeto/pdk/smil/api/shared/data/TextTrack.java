/*
 * Immutable value describing one text track: the constructor sets all eight fields once, getters
 * expose them unchanged, and equals and hashCode compare the same eight fields, so two tracks
 * built from equal arguments are interchangeable as map keys or set members.
 */
package com.calbeto.pdk.smil.api.shared.data;

import java.net.URL;

public class TextTrack {
    private final String language;
    private final int index;
    private final String title;
    private final String name;
    /**
     * Because this field shares its name with the java.net.URL type, a bare URL in an expression
     * in this class means the field, while in a declaration it still means the type.
     */
    private final URL URL;
    private final String MIMEType;
    private final boolean embedded;
    private final boolean closedCaptions;

    /**
     * No argument is checked, so any reference argument may be null; equals and hashCode accept
     * null fields.
     */
    public TextTrack(String language,
                     int index,
                     String title,
                     String name,
                     URL URL,
                     String MIMEType,
                     boolean embedded,
                     boolean closedCaptions) {
        this.language = language;
        this.index = index;
        this.title = title;
        this.name = name;
        this.URL = URL;
        this.MIMEType = MIMEType;
        this.embedded = embedded;
        this.closedCaptions = closedCaptions;
    }

    public String getLanguage() {
        return language;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    public URL getURL() {
        return URL;
    }

    public String getMIMEType() {
        return MIMEType;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isClosedCaptions() {
        return closedCaptions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextTrack textTrack = (TextTrack) o;

        // The primitive fields are compared first because they are cheap.
        if (index != textTrack.index) return false;
        if (embedded != textTrack.embedded) return false;
        if (closedCaptions != textTrack.closedCaptions) return false;
        // Two null values count as equal here, while one null and one non-null do not.
        if (language != null ? !language.equals(textTrack.language) : textTrack.language != null) return false;
        if (title != null ? !title.equals(textTrack.title) : textTrack.title != null) return false;
        if (name != null ? !name.equals(textTrack.name) : textTrack.name != null) return false;
        if (URL != null ? !URL.equals(textTrack.URL) : textTrack.URL != null) return false;
        return MIMEType != null ? MIMEType.equals(textTrack.MIMEType) : textTrack.MIMEType == null;
    }

    @Override
    public int hashCode() {
        // Each field is folded in with a factor of 31, null counting as 0; for example, with every
        // reference null, index 2, embedded true and closedCaptions false, the result steps 0, 2,
        // 62, 1922, 59582, 1847042, 57258303, 1775007393.
        int result = language != null ? language.hashCode() : 0;
        result = 31 * result + index;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (URL != null ? URL.hashCode() : 0);
        result = 31 * result + (MIMEType != null ? MIMEType.hashCode() : 0);
        // A true flag adds 1 and a false one adds 0.
        result = 31 * result + (embedded ? 1 : 0);
        result = 31 * result + (closedCaptions ? 1 : 0);
        return result;
    }
}

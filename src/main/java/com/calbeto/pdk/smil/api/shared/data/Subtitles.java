/*
 * Describes one subtitle track.
 */
package com.calbeto.pdk.smil.api.shared.data;

public class Subtitles {

    public String URL;
    public String language;
    public String MIMEType;
    public String name;
    public boolean embedded;
    public boolean videoTrack;

    public void initialize(final String src, final String lang, final String type) {
            initialize(src, lang, type, false, false);
    }

    /**
     * A language that Languages does not recognise is replaced by "en" before the display name is
     * looked up. The three-argument overload sets both flags to false.
     */
    public void initialize(String src, String lang, String type, boolean embed, boolean asVideoTrack) {
            boolean found = Languages.getInstance().exists(lang);
            if (!found) {
                    lang = "en";
            }
            URL = src;
            language = lang;
            if (language != null) {
                    name = Languages.getInstance().getName(language);
            }
            MIMEType = type;
            embedded = embed;
            videoTrack = asVideoTrack;
    }

}

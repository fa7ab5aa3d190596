/*
 * Recursive-descent pull parse that fills one Playlist as it goes. parse checks the smil root and
 * hands head and body children to readHead and readBody; readBody calls readSeq, and readSeq calls
 * readMedia for each media element. Each level loops on nextTag until its own end tag, and
 * anything it does not recognise goes to skip. The meta base set in readHead is shared state that
 * addClip reads later. Any malformed element throws out of parse, and SelectorParser turns that
 * into onFail.
 */
package com.calbeto.pdk.renderer.parsers;

import android.util.Xml;

import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Meta;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.pdk.smil.api.shared.data.SmilUriUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Reads a SMIL release with Android's XmlPullParser:
 * <pre>
 * &lt;smil&gt;
 *   &lt;head&gt;&lt;meta name="base" content="http://host/media/"/&gt;&lt;/head&gt;   (optional)
 *   &lt;body&gt;&lt;seq&gt;
 *     &lt;video src="ad.mp4" dur="15000ms" guid="ad1" isAd="true"/&gt;
 *     &lt;video src="main.mp4" title=".." abstract=".." dur="60000" clipBegin="0" clipEnd="60000" guid="g1"&gt;
 *       &lt;param name="rating" value="PG"/&gt;
 *     &lt;/video&gt;
 *   &lt;/seq&gt;&lt;/body&gt;
 * &lt;/smil&gt;
 * </pre>
 * Each video, audio or ref element of the seq becomes one BaseClip and one Clip, in order.
 * Relative src values resolve against the meta base, or the release URL when there is none.
 * dur is "NNNN" or "NNNNms"; clipBegin / clipEnd in that form set the clip times, other forms are
 * kept as raw text only. Other elements are skipped.
 */
public class SmilPlaylistParser implements IPlaylistParser {

    /**
     * Must match the whole trimmed value, because matches is used and not find. "15000ms" gives
     * group 1 "15000", while "15s" or "1.5" fails.
     */
    private static final Pattern MILLIS = Pattern.compile("(\\d+)(ms)?");
    private final SmilUriUtil smilUriUtil = new SmilUriUtil();

    @Inject
    public SmilPlaylistParser() {
    }

    @Override
    public Playlist parse(final String xml, final String releaseUrl) throws Exception {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns local names, so a prefixed element still compares
        // equal to names such as video or seq.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "smil");

        final Playlist playlist = new Playlist();
        playlist.setReleaseURL(releaseUrl);
        boolean hasSeq = false;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("head".equals(parser.getName())) {
                readHead(parser, playlist, releaseUrl);
            } else if ("body".equals(parser.getName())) {
                // Several body elements are allowed; one containing a seq is enough, and clips
                // from all of them collect in the same playlist.
                hasSeq |= readBody(parser, playlist, releaseUrl);
            } else {
                skip(parser);
            }
        }
        // A seq with no media elements fails here too, so an empty playlist is never returned.
        if (!hasSeq || playlist.getClips().isEmpty()) {
            throw new ParseException("SMIL without media in <body><seq>", 0);
        }
        return playlist;
    }

    private void readHead(final XmlPullParser parser, final Playlist playlist, final String releaseUrl) throws Exception {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("meta".equals(parser.getName())) {
                final String name = parser.getAttributeValue(null, "name");
                final String content = parser.getAttributeValue(null, "content");
                playlist.addMetaTag(new Meta(name, content));
                // Clips copy the base when they are added, so it is set before the body is read.
                if ("base".equals(name) && content != null) {
                    playlist.setMetaBase(absolute(releaseUrl, content));
                }
            }
            skip(parser);
        }
    }

    private boolean readBody(final XmlPullParser parser, final Playlist playlist, final String releaseUrl) throws Exception {
        boolean hasSeq = false;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("seq".equals(parser.getName())) {
                hasSeq = true;
                readSeq(parser, playlist, releaseUrl);
            } else {
                skip(parser);
            }
        }
        return hasSeq;
    }

    private void readSeq(final XmlPullParser parser, final Playlist playlist, final String releaseUrl) throws Exception {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            final String name = parser.getName();
            if ("video".equals(name) || "audio".equals(name) || "ref".equals(name)) {
                readMedia(parser, playlist, releaseUrl);
            } else {
                skip(parser);
            }
        }
    }

    private void readMedia(final XmlPullParser parser, final Playlist playlist, final String releaseUrl) throws Exception {
        final String src = parser.getAttributeValue(null, "src");
        if (src == null || src.isEmpty()) {
            // A media element without src aborts the whole parse rather than being dropped.
            throw new ParseException(String.format("<%s> without src at line %d", parser.getName(), parser.getLineNumber()), 0);
        }
        final BaseClip baseClip = new BaseClip();
        baseClip.setGuid(parser.getAttributeValue(null, "guid"));
        baseClip.setTitle(parser.getAttributeValue(null, "title"));
        baseClip.setDescription(parser.getAttributeValue(null, "abstract"));
        // Any case of "true" marks an ad; a missing isAd gives false, since equalsIgnoreCase(null)
        // is false.
        baseClip.setAd("true".equalsIgnoreCase(parser.getAttributeValue(null, "isAd")));

        final String dur = parser.getAttributeValue(null, "dur");
        baseClip.getRawData().dur = dur;
        if (dur != null) {
            final int length = millis(dur);
            // Unlike clipBegin and clipEnd, a malformed dur is an error. For example, dur="15s"
            // makes millis return -1, and the parse fails.
            if (length < 0) {
                throw new ParseException(String.format("dur \"%s\" at line %d is not NNNN or NNNNms", dur, parser.getLineNumber()), 0);
            }
            baseClip.setReleaseLength(length);
            baseClip.setTrueLength(length);
        }
        baseClip.getRawData().clipBegin = parser.getAttributeValue(null, "clipBegin");
        baseClip.getRawData().clipEnd = parser.getAttributeValue(null, "clipEnd");
        // A missing or non-NNNN value becomes -1 here while its text stays in raw data. For
        // example, clipBegin="00:00:10" gives -1.
        baseClip.setClipBegin(millis(baseClip.getRawData().clipBegin));
        baseClip.setClipEnd(millis(baseClip.getRawData().clipEnd));

        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("param".equals(parser.getName())) {
                baseClip.getMoreInfo().put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
            }
            skip(parser);
        }

        final Clip clip = new Clip();
        clip.setBaseClip(baseClip);
        clip.setTitle(baseClip.getTitle());
        // A missing clipBegin (-1) starts at 0, and a missing clipEnd falls back to the release
        // length. With dur 60000 and neither attribute set, the clip runs 0..60000 with length
        // 60000. With clipBegin 5000 and clipEnd 2000, the end is raised to 5000 and the length is
        // 0.
        final int start = Math.max(baseClip.getClipBegin(), 0);
        final int end = baseClip.getClipEnd() >= 0 ? baseClip.getClipEnd() : baseClip.getReleaseLength();
        clip.setStartTime(start);
        clip.setEndTime(Math.max(end, start));
        clip.setLength(Math.max(end - start, 0));
        playlist.addClip(clip);

        // addClip gave the base clip the meta base; without one, resolve against the release URL.
        final String url = playlist.getMetaBase() == null ? absolute(releaseUrl, src) : src;
        // The same URL goes on both the BaseClip and the Clip; with a meta base present, src is
        // stored exactly as written.
        baseClip.setURL(url);
        clip.setURL(url);
    }

    private String absolute(final String releaseUrl, final String url) throws IOException {
        // Absolute values pass through untouched. Only relative ones build URLs from releaseUrl,
        // so a malformed release URL throws MalformedURLException only in that case.
        if (!smilUriUtil.isRelative(url)) {
            return url;
        }
        return new URL(new URL(releaseUrl), url).toExternalForm();
    }

    /**
     * "NNNN" or "NNNNms" in milliseconds; -1 for null or any other form.
     */
    private int millis(final String value) {
        if (value == null) {
            return -1;
        }
        final Matcher matcher = MILLIS.matcher(value.trim());
        return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    /**
     * Skips the element the parser is on, with everything in it.
     */
    private void skip(final XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at depth 1 for the current start tag. Each nested start adds one and each end
        // subtracts one, so the loop stops on the matching end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // A truncated document ends inside an element; throwing here stops the loop,
                    // since next keeps returning END_DOCUMENT.
                    throw new XmlPullParserException("unexpected end of document", parser, null);
            }
        }
    }
}

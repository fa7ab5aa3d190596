/*
 * Parses small SMIL sequences and checks the chapter content builder: ad clips produce no content,
 * the remaining clips are laid end to end on the playback timeline while keeping their media
 * ranges, and a clip with an unusable URL makes the whole build fail through the player exception
 * listener.
 */
package com.calbeto.pdk.chapters.impl.core;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.error.api.PlayerException;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.renderer.parsers.SmilPlaylistParser;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChapterContentBuilderDefaultImplTest {
    /**
     * The relative src a.mp4 is expected to resolve against the release SMIL address into this
     * URL.
     */
    static final String MEDIA = "http://localhost/media/a.mp4";

    private final HasPlayerExceptionListenerDefaultImpl errors = new HasPlayerExceptionListenerDefaultImpl();
    private final ChapterContentBuilderDefaultImpl builder = new ChapterContentBuilderDefaultImpl(errors);

    /**
     * Wraps the given clip elements in a minimal SMIL body, so each test writes only the seq
     * contents.
     */
    static List<BaseClip> parse(final String seq) throws Exception {
        return new SmilPlaylistParser().parse("<smil><body><seq>" + seq + "</seq></body></smil>",
                "http://localhost/media/release.smil").getBaseClips();
    }

    /** Content at media 10-40 s, an ad, content at media 60-90 s. */
    static List<BaseClip> twoContentsAroundAnAd() throws Exception {
        // Clip times use three notations: milliseconds, a clock value and seconds. So 00:01:00 is
        // 60000 and 90s is 90000.
        return parse("<video src='a.mp4' dur='120000ms' clipBegin='10000ms' clipEnd='40000ms' guid='g1'/>"
                + "<video src='ad.mp4' dur='15000ms' isAd='true' guid='ad1'/>"
                + "<video src='a.mp4' dur='120000ms' clipBegin='00:01:00' clipEnd='90s' guid='g1'/>");
    }

    @Test
    public void adsLeaveNoContentAndContentsAreBackToBack() throws Exception {
        URL media = new URL(MEDIA);
        // First clip: playback 0-30000 from media 10000-40000. The second starts where the first
        // ends, at 30000-60000 from media 60000-90000, and its index 2 skips the ad at index 1.
        assertEquals(Arrays.asList(
                new Content(0, 30000, 10000, 40000, 0, media, false),
                new Content(30000, 60000, 60000, 90000, 2, media, false)),
                builder.build(twoContentsAroundAnAd()));
    }

    @Test
    public void aMalformedUrlFiresOnePlayerExceptionAndBuildsNothing() throws Exception {
        final List<PlayerException> heard = new ArrayList<PlayerException>();
        errors.addValueChangeHandler(new ValueChangeHandler<PlayerException>() {
            @Override
            public void onValueChange(final ValueChangeEvent<PlayerException> event) {
                heard.add(event.getValue());
            }
        });

        // The first clip is valid, yet the result is empty, and only one exception fires for the
        // bad scheme.
        assertTrue(builder.build(parse("<video src='a.mp4' dur='1000'/><video src='bogus://host/b.mp4' dur='1000'/>")).isEmpty());
        assertEquals(1, heard.size());
    }
}

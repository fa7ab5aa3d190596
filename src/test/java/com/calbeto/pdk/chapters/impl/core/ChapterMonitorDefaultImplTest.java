/*
 * Drives the chapter monitor and its content sequencer with chapters built from the shared
 * two-contents-around-an-ad playlist, mapping between playback time and media time. The handler
 * added in setUp records the SMIL index of each chapter change it hears, so the tests can see that
 * each chapter entered is reported once, whether by update or by seek. Other tests cover
 * overlapping tracks, clips without times and a rejected playlist.
 */
package com.calbeto.pdk.chapters.impl.core;

import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.chapters.api.data.ChapterChange;
import com.calbeto.pdk.contentsequencer.api.data.Content;
import com.calbeto.pdk.contentsequencer.api.data.Sequence;
import com.calbeto.pdk.contentsequencer.api.data.Track;
import com.calbeto.pdk.contentsequencer.impl.core.ContentSequencerDefaultImpl;
import com.calbeto.pdk.error.impl.HasPlayerExceptionListenerDefaultImpl;
import com.calbeto.pdk.state.impl.shared.HasPlaylistInfoDefaultImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ChapterMonitorDefaultImplTest {
    private final ChapterContentBuilderDefaultImpl builder = new ChapterContentBuilderDefaultImpl(new HasPlayerExceptionListenerDefaultImpl());
    private final ContentSequencerDefaultImpl sequencer = new ContentSequencerDefaultImpl();
    private final List<Integer> heard = new ArrayList<Integer>();
    private ChapterMonitorDefaultImpl monitor;

    @Before
    public void setUp() {
        monitor = new ChapterMonitorDefaultImpl(sequencer, new HasPlaylistInfoDefaultImpl());
        monitor.getSeekHandler().addValueChangeHandler(new ValueChangeHandler<ChapterChange>() {
            @Override
            public void onValueChange(final ValueChangeEvent<ChapterChange> event) {
                heard.add(event.getValue().getContent().getSmilIndex());
            }
        });
    }

    @Test
    public void updateAndSeekAcrossTheBoundaryReportTheChapterWithItsSmilIndex() throws Exception {
        // chapters: 0-30 s = media 10-40 s (smil 0), 30-60 s = media 60-90 s (smil 2, after the ad)
        assertEquals(10000, monitor.play(builder.build(ChapterContentBuilderDefaultImplTest.twoContentsAroundAnAd())).getChangedAtPosition());
        monitor.update(10000);
        // 39900 is still inside media 10000-40000, so smil 0 is not recorded a second time.
        monitor.update(39900);
        assertEquals("[0]", heard.toString());
        // Media 40100 is past the first chapter's clipEnd of 40000, and the chapter with smil
        // index 2 is reported.
        monitor.update(40100);
        assertEquals("[0, 2]", heard.toString());

        // Seek takes playback time. 5000 into chapter 0 is media 10000 + 5000 = 15000. 45000 is
        // 15000 into chapter 2, so 60000 + 15000 = 75000.
        assertEquals(15000, monitor.seek(5000).getChangedAtPosition());
        assertEquals(75000, monitor.seek(45000).getChangedAtPosition());
        // 50000 stays in chapter 2 (media 60000 + 20000), so no new index is heard and the list
        // holds four entries.
        assertEquals(80000, monitor.seek(50000).getChangedAtPosition());
        assertEquals("[0, 2, 0, 2]", heard.toString());
        // Reverse mapping: media 65000 is 5000 into chapter 2, which starts at playback 30000.
        assertEquals(35000, monitor.getPlaybackPosition(65000));
    }

    @Test
    public void theSequencerFindsAsNewOnlyContentThatIsNotCurrent() throws Exception {
        monitor.play(builder.build(ChapterContentBuilderDefaultImplTest.twoContentsAroundAnAd()));
        monitor.update(10000);

        // Playback 5000 falls in content 0, already current after update(10000), so nothing new is
        // found.
        assertTrue(sequencer.findNewContentAtPosition(5000).isEmpty());
        assertEquals(2, sequencer.findNewContentAtPosition(45000).iterator().next().getSmilIndex());
    }

    @Test
    public void contentStillPlayingStaysCurrentWhenOtherContentStarts() throws Exception {
        // two tracks: 0-10 s and 5-15 s
        final Track first = new Track();
        first.addContent(new Content(0, 10000, 0, 10000, 0, new URL("http://media.invalid/a.mp4"), false));
        final Track second = new Track();
        second.addContent(new Content(5000, 15000, 0, 10000, 1, new URL("http://media.invalid/b.mp4"), false));
        final Sequence sequence = new Sequence();
        sequence.addTrack(first);
        sequence.addTrack(second);
        sequencer.setSequence(sequence);

        // Seeking to 1000 finds only the first track's content.
        assertEquals(1, sequencer.seek(1000).getContents().size());
        // At 5000 the second track's content starts and is the only one reported, while the first
        // stays current alongside it.
        assertEquals(1, sequencer.update(5000).getContents().size());
        assertEquals(2, sequencer.getCurrentContent().size());
        // Going back to 1000 reports nothing, because that content is already current.
        assertTrue(sequencer.update(1000).getContents().isEmpty());
    }

    @Test
    public void aClipWithoutTimesEndsAtItsDurUntilTheMediaLengthIsKnown() throws Exception {
        monitor.play(builder.build(ChapterContentBuilderDefaultImplTest.parse("<video src='a.mp4' dur='60000ms'/>")));
        try {
            // With no clipBegin or clipEnd the clip ends at its dur of 60000, so 62000 is out of
            // range.
            monitor.seek(62000);
            fail("seek past the end");
        } catch (IllegalArgumentException expected) {
        }

        // Once the media length is known the clip extends to 65000, and 62000 maps one to one
        // because the clip starts at media 0.
        monitor.updateDuration(65000);
        assertEquals(62000, monitor.seek(62000).getChangedAtPosition());
        assertEquals(65000, sequencer.getDuration());
    }

    @Test
    public void aClipEndingBeforeItBeginsIsRejectedAndThePreviousSequenceStays() throws Exception {
        monitor.play(builder.build(ChapterContentBuilderDefaultImplTest.twoContentsAroundAnAd()));
        try {
            // clipEnd 10000 comes before clipBegin 40000, so play throws.
            monitor.play(builder.build(ChapterContentBuilderDefaultImplTest.parse("<video src='a.mp4' dur='60000' clipBegin='40000' clipEnd='10000'/>")));
            fail("end before begin");
        } catch (IllegalArgumentException expected) {
        }
        // The earlier sequence of two 30000 ms chapters is still in place.
        assertEquals(60000, sequencer.getDuration());
    }
}

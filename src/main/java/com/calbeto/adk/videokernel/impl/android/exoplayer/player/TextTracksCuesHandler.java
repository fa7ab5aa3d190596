/*
 * Shows subtitle cues in a SubtitleLayout and switches the selected text track, running view and
 * player changes on the container view's thread through View.post. A track index of -1 means no
 * subtitles: the layout is hidden and no track is selected.
 */
package com.calbeto.adk.videokernel.impl.android.exoplayer.player;

import android.view.View;

import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;

import java.util.List;

public class TextTracksCuesHandler implements DemoPlayer.CaptionListener {
    private final SubtitleLayout subtitleLayout;
    private final View playerContainer;
    /**
     * Starts at 0, so any visibility update made before a selection shows the layout.
     */
    private int textTrackIdx;
    private DemoPlayer player;


    public TextTracksCuesHandler(SubtitleLayout subtitleLayout, View playerContainer) {
        this.subtitleLayout = subtitleLayout;
        this.playerContainer = playerContainer;
    }

    @Override
    public void onCues(List<Cue> cues) {
        subtitleLayout.setCues(cues);
    }

    /**
     * setPlayer must be called before passing any index other than -1, because the posted task
     * selects the track on the player.
     */
    public void setTextTrackIdx(final int textTrackIndex) {
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                textTrackIdx = textTrackIndex;
                updateTextTrackVisibility();
                if (textTrackIndex != -1) {
                    // renderer type 2 is the text renderer
                    player.setSelectedTrack(2, textTrackIndex);
                }
            }
        });
    }

    public void hideTextTrack() {
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                subtitleLayout.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void showTextTrack() {
        playerContainer.post(new Runnable() {
            @Override
            public void run() {
                subtitleLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void updateTextTrackVisibility() {
        // The show and hide calls post again, so the visibility change lands on a later pass than
        // the caller's.
        if (textTrackIdx == -1) {
            hideTextTrack();
        } else {
            showTextTrack();
        }
    }

    public void setPlayer(DemoPlayer player) {
        this.player = player;
    }
}

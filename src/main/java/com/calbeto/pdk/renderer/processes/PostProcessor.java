package com.calbeto.pdk.renderer.processes;

import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.Clip;
import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;

import javax.inject.Inject;

/**
 * Last step of parsing, after any extension: numbers the base clips and checks the rules the rest
 * of the player relies on. Clip i stands for base clip i, so smilIndex i finds both; every clip URL
 * is absolute.
 */
public class PostProcessor {

    @Inject
    public PostProcessor() {
    }

    /**
     * @throws ParseException when clips and base clips do not pair up or a URL is not absolute
     */
    public void process(final Playlist playlist) throws ParseException {
        final List<Clip> clips = playlist.getClips();
        final List<BaseClip> baseClips = playlist.getBaseClips();
        if (clips.size() != baseClips.size()) {
            throw new ParseException(String.format("%d clips for %d base clips", clips.size(), baseClips.size()), 0);
        }
        for (int i = 0; i < clips.size(); i++) {
            final BaseClip baseClip = baseClips.get(i);
            if (clips.get(i).getBaseClip() != baseClip) {
                throw new ParseException("clip " + i + " does not stand for base clip " + i, i);
            }
            checkAbsolute(baseClip.getURL(), i);
            checkAbsolute(clips.get(i).getURL(), i);
            baseClip.setSmilIndex(i);
        }
    }

    private void checkAbsolute(final String url, final int index) throws ParseException {
        try {
            if (url == null || !new URI(url).isAbsolute()) {
                throw new ParseException("clip " + index + " has no absolute URL: " + url, index);
            }
            new URI(url).toURL();
        } catch (URISyntaxException | MalformedURLException | IllegalArgumentException e) {
            throw new ParseException("clip " + index + " has a malformed URL: " + url, index);
        }
    }
}

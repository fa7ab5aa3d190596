package com.calbeto.pdk.renderer;

import com.calbeto.pdk.renderer.parsers.IParseExtension;
import com.calbeto.pdk.renderer.parsers.IPlaylistParser;
import com.calbeto.pdk.renderer.processes.PostProcessor;
import com.calbeto.pdk.smil.api.shared.data.Playlist;
import com.calbeto.util.log.debug.Debug;

import java.util.List;

/**
 * Parses a release document with the playlist parser, runs each extension in list order (null
 * entries are skipped) and then the post processor. Runs on the caller's thread and calls back
 * exactly once before returning.
 */
public class SelectorParser implements ISelectorParser {

    private final IPlaylistParser playlistParser;
    private final List<IParseExtension> parseExtensions;
    private final PostProcessor postProcessor;

    public SelectorParser(final IPlaylistParser playlistParser, final List<IParseExtension> parseExtensions, final PostProcessor postProcessor) {
        this.playlistParser = playlistParser;
        this.parseExtensions = parseExtensions;
        this.postProcessor = postProcessor;
    }

    @Override
    public void parseAsync(final String xml, final String releaseUrl, final ICallback callback) {
        final Playlist playlist;
        try {
            playlist = playlistParser.parse(xml, releaseUrl);
            for (IParseExtension parseExtension : parseExtensions) {
                if (parseExtension != null) {
                    parseExtension.process(playlist);
                }
            }
            postProcessor.process(playlist);
        } catch (Exception e) {
            Debug.get().warn(String.format("%s could not parse %s: %s", getClass().getSimpleName(), releaseUrl, e));
            callback.onFail(null);
            return;
        }
        callback.onComplete(playlist);
    }
}

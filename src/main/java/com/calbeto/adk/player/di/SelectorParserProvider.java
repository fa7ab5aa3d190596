/*
 * Lazily builds one SelectorParser from the injected playlist parser, optional parse extension and
 * post-processor, then returns that same object on every later call.
 */
package com.calbeto.adk.player.di;

import com.google.inject.Inject;
import com.calbeto.pdk.renderer.ISelectorParser;
import com.calbeto.pdk.renderer.SelectorParser;
import com.calbeto.pdk.renderer.parsers.IParseExtension;
import com.calbeto.pdk.renderer.parsers.IPlaylistParser;
import com.calbeto.pdk.renderer.processes.PostProcessor;

import java.util.Arrays;

import javax.inject.Provider;

public class SelectorParserProvider implements Provider<ISelectorParser> {

    private ISelectorParser instance;

    @Inject
    IPlaylistParser playlistParser;

    @Inject(optional = true)
    IParseExtension parseExtension;

    @Inject
    PostProcessor postProcessor;

    @Override
    public ISelectorParser get() {

        if (instance == null) {
            // The extension list always has exactly one element, the parseExtension field, which
            // is still null when no IParseExtension binding exists.
            instance = new SelectorParser(playlistParser, Arrays.asList(parseExtension), postProcessor);
        }

        return instance;

    }
}

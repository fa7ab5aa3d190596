package com.calbeto.pdk.renderer.parsers;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * Optional step that may change a freshly parsed playlist before post processing. None is bound
 * by default.
 */
public interface IParseExtension {

    void process(Playlist playlist) throws Exception;
}

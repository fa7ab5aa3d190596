package com.calbeto.pdk.renderer;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

/**
 * Turns a release document into a Playlist and reports through the callback.
 */
public interface ISelectorParser {

    interface ICallback {

        void onComplete(Playlist playlist);

        /**
         * @param playlist null; a document that cannot be parsed yields no playlist.
         */
        void onFail(Playlist playlist);
    }

    /**
     * @param xml        the document
     * @param releaseUrl the URL it was fetched from; relative clip URLs resolve against it
     */
    void parseAsync(String xml, String releaseUrl, ICallback callback);
}

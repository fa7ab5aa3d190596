/*
 * Immutable result of a SMIL download task: the playlist, any throwable, a success flag and the
 * release URI, all set once in the constructor and read back through getters. The values are not
 * checked against each other; the success flag is stored as given.
 */
package com.calbeto.pdk.smil.service.impl.server;

import com.calbeto.pdk.smil.api.shared.data.Playlist;

import java.net.URI;

class DownloadSMILTaskPayload
{
  private final Playlist playlist;
  private final Throwable throwable;
  private final boolean taskSuccess;
  private final URI releaseURI;

  public DownloadSMILTaskPayload(Playlist playlist, Throwable throwable, boolean taskSuccess, URI releaseURI)
  {
    this.playlist = playlist;
    this.throwable = throwable;
    this.taskSuccess = taskSuccess;
    this.releaseURI = releaseURI;
  }

  public Playlist getPlaylist()
  {
    return playlist;
  }

  public Throwable getThrowable()
  {
    return throwable;
  }

  public boolean wasTaskSuccessful()
  {
    return taskSuccess;
  }

  public URI getReleaseURI()
  {
    return releaseURI;
  }
}

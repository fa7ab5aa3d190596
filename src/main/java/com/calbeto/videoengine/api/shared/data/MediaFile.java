/*
 * Mutable record for one media file, with paired getters and setters for its location, format,
 * profile, bit rate, frame size and default flag.
 */
package com.calbeto.videoengine.api.shared.data;

import java.net.URL;

public interface MediaFile {

    boolean getIsDefault();

    String getMimeType();

    String getProfile();

    URL getUrl();

    int getBitRate();

    int getHeight();

    int getWidth();

    void setBitRate(int bitRate);

    void setHeight(int height);

    void setIsDefault(boolean isDefault);

    void setMimeType(String mimeType);

    void setProfile(String profile);

    void setUrl(URL url);

    void setWidth(int width);
}

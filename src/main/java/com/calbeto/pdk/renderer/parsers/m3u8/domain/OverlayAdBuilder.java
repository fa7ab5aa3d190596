/*
 * Extends the companion image export with overlay fields: region becomes "overlayAd", and id, a
 * millisecond duration, stretchToFit and startTime are added. Duration "30", scalable "false" and
 * startTime "0" apply until setters change them; startTime has no setter here.
 */
package com.calbeto.pdk.renderer.parsers.m3u8.domain;

import com.calbeto.pdk.renderer.parsers.m3u8.domain.formatter.IFormatter;

import java.util.Map;

import javax.inject.Inject;

public class OverlayAdBuilder extends CompanionAdBuilder
{
    /**
     * Set by the constructor or later replaced through the injected setFormatter.
     */
    IFormatter formatter;
    public OverlayAdBuilder(IFormatter formatter)
    {
        this.formatter = formatter;
    }
    private String duration = "30";
    private String scalable = "false";
    private String startTime = "0";

    @Override
    public Map<String, String> fillExportImage()
    {
        Map<String, String> image = super.fillExportImage();
        // Replaces the region the superclass set from id, because addImageValue uses put.
        addImageValue(image, "region", "overlayAd");
        addImageValue(image, "id", id);
        // Appending "000" to the formatter's output turns, for example, "15" into "15000"; the
        // value is never empty, so this key is always written.
        addImageValue(image, "duration", formatter.removeDecimalFormat(this.duration)+"000");
        addImageValue(image, "stretchToFit", scalable);
        addImageValue(image, "startTime", startTime);
        return image;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public void setScalable(String scalable)
    {
        this.scalable = scalable;
    }

    @Inject
    public void setFormatter(IFormatter formatter)
    {
        this.formatter = formatter;
    }
}

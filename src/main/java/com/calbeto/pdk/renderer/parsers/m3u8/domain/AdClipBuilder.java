/*
 * Builds the exported BaseClip for an ad. The clip is marked as an ad and not skippable, and the
 * raw data gets begin and end with an "ms" suffix. The click-through goes into moreInfo, and every
 * tracking URL is packed into one trackingURLs string of "type;url," entries. The result then goes
 * to fillClipCommon. Each URL passes through escapeUrlCommas, since commas separate the entries.
 */
package com.calbeto.pdk.renderer.parsers.m3u8.domain;

import com.calbeto.pdk.renderer.parsers.m3u8.enums.TrackingEvent;
import com.calbeto.pdk.renderer.util.StringUtil;
import com.calbeto.pdk.smil.api.shared.data.BaseClip;
import com.calbeto.pdk.smil.api.shared.data.BaseClipRaw;
import com.calbeto.util.log.debug.Debug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdClipBuilder extends ABaseClipBuilder
{
    /**
     * Marks every builder of this type as an ad from the start.
     */
    public AdClipBuilder()
    {
        setAd(true);
    }
    
    public StringUtil stringUtil = new StringUtil();
    
    @Override
    public BaseClip fillExportClip()
    {
        BaseClip adClip = new BaseClip();
        adClip.setAd(true);
        BaseClipRaw raw = new BaseClipRaw();
        raw.noSkip = "true";
        adClip.setRawData(raw);
        // Raw data is attached before fillClipCommon runs, because its image step writes into it.
        raw.setClipBegin(getBegin()+"ms");
        raw.setClipEnd(getEnd()+"ms");
        
        raw.moreInfo = new HashMap<String, String>();
        raw.moreInfo.put("href", stringUtil.escapeUrlCommas(getClickThrough()));
        
        //tracking stuff
        raw.trackingURLs = "";
        String clickTracking = stringUtil.escapeUrlCommas(getClickTracking());
        // Without a click-through, click tracking becomes a "click;" entry in the string; with
        // one, it is stored beside the href under moreInfo "tracking".
        if (getClickThrough().isEmpty())
        {//add the click tracking as a full click to track
            raw.trackingURLs += ("click;"+clickTracking+",");
        }
        else
        {//add the click tracking as moreInfo tracking
            raw.moreInfo.put("tracking", clickTracking);
        }
        raw.trackingURLs += makeTrackingEventStr();
        
        return super.fillClipCommon(adClip);
    }

    /**
     * Order is tracking events, ad-break events, impressions as "start;", then custom clicks as
     * "click;", each ending in a comma; impression u1 and custom click u2 give
     * "start;u1,click;u2,".
     */
    private String makeTrackingEventStr()
    {
        StringBuilder sb = new StringBuilder();
        addTrackingEvents(sb, getTrackingEvents());
        addTrackingEvents(sb, getTrackingAdBreaks());
        for (String impressionUrl : getImpressionURLs())
        {
            sb.append("start;");
            sb.append(stringUtil.escapeUrlCommas(impressionUrl));
            sb.append(",");
        }
        for (String clickCustom : getClickCustoms())
        {
            sb.append("click;");
            sb.append(stringUtil.escapeUrlCommas(clickCustom));
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Each line is parsed into keys; EVENT is lower-cased and mapped through TrackingEvent, and a
     * known event writes its PDK value, ";", the escaped URL and ",". An unknown event is logged
     * and left out.
     */
    private void addTrackingEvents(StringBuilder sb, List<String> trackingEvents)
    {
        for (String trackingEvent : trackingEvents)
        {
            Map<String, String> values = parseUtil.makeKeyValueMap(trackingEvent);
            TrackingEvent event = TrackingEvent.getForVastType(values.get("EVENT").toLowerCase());
            if (event != null)
            {
                sb.append(event.getPdkValue());
                sb.append(";");
                sb.append(stringUtil.escapeUrlCommas(values.get("URL")));
                sb.append(",");
            }
            else
                Debug.get().log("M3U8 Adclip parser does not recognize tracking event "+values.get("EVENT"));
        }
    }
}

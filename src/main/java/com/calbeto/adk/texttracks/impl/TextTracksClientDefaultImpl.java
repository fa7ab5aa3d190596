/*
 * Keeps the selected text track and a remembered language and captions preference across releases.
 * A listener on the customer event bus builds a language-to-tracks map from the video
 * implementation on the first PRE_PLAYING_CLIP after each LOADING_RELEASE, then reapplies the
 * remembered language. Index and language selections update the current track and the remembered
 * fields. A real change is pushed to both HasTextTracks targets and announced with a
 * TextTrackSwitchedEvent. onResume reapplies the remembered language without an event, and destroy
 * removes the bus listener.
 */
package com.calbeto.adk.texttracks.impl;

import com.calbeto.adk.lifecycle.Lifecycle;
import com.calbeto.adk.player.event.api.data.TextTrackSwitchedEvent;
import com.calbeto.adk.player.event.dispatcher.api.CustomerEventBusState;
import com.calbeto.adk.player.event.dispatcher.api.data.CustomerEventBusStateChange;
import com.calbeto.adk.texttracks.api.HasTextTracks;
import com.calbeto.adk.texttracks.api.TextTracksClient;
import com.calbeto.event.HandlerRegistration;
import com.calbeto.event.ValueChangeEvent;
import com.calbeto.event.ValueChangeHandler;
import com.calbeto.pdk.eventbus.api.CanFireEvents;
import com.calbeto.pdk.smil.api.shared.data.TextTrack;
import com.calbeto.util.log.debug.Debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

public class TextTracksClientDefaultImpl implements TextTracksClient, Lifecycle {

    /**
     * Null until the first PRE_PLAYING_CLIP, so index selection is rejected before then.
     */
    private TextTrack[] textTracks;
    /**
     * Null means text tracks are off.
     */
    private TextTrack currentTextTrack;
    private final List<HandlerRegistration> handlerRegistrations = new ArrayList<HandlerRegistration>();
    /**
     * Starts false, so the first PRE_PLAYING_CLIP builds the map even without a prior
     * LOADING_RELEASE; later clips of the same release do not rebuild it.
     */
    private boolean loaded;
    /**
     * Keys are track languages matched exactly, so "en" and "EN" are different keys.
     */
    private Map<String, List<TextTrack>> languageToTextTracks;

    /**
     * Survives release changes and is retried at each new release and on resume; null means no
     * language is remembered.
     */
    private String persistedLanguage;
    private boolean persistedCaptionsSelected;
    private final HasTextTracks hasTextTracksProxy;
    private final CanFireEvents canFireCustomerEvents;
    private final CustomerEventBusState customerEventBusState;
    private final HasTextTracks hasTextTracksVideoImplementation;

    @Inject
    public TextTracksClientDefaultImpl(HasTextTracks hasTextTracksProxy, @Named("CanFireCustomerEvents") CanFireEvents canFireCustomerEvents,
                                  CustomerEventBusState customerEventBusState, @Named("hasTextTracksVideoImplementation") HasTextTracks hasTextTracksVideoImplementation) {
        this.hasTextTracksProxy = hasTextTracksProxy;
        this.canFireCustomerEvents = canFireCustomerEvents;
        this.customerEventBusState = customerEventBusState;
        this.hasTextTracksVideoImplementation = hasTextTracksVideoImplementation;
        // Kept so destroy can remove the handler.
        handlerRegistrations.add(customerEventBusState.getStateChangeHandlers().addValueChangeHandler(
                new ValueChangeHandler<CustomerEventBusStateChange>() {
                    @Override
                    public void onValueChange(ValueChangeEvent<CustomerEventBusStateChange> valueChangeEvent) {
                        switch (valueChangeEvent.getValue().getState()) {
                            case LOADING_RELEASE:
                                loaded = false;
                                break;
                            case PRE_PLAYING_CLIP:
                                if (!loaded) {
                                    loaded = true;
                                    customerEventBusStateChangeHandler(valueChangeEvent.getValue());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
        ));


    }

    private void customerEventBusStateChangeHandler(CustomerEventBusStateChange customerEventBusStateChange) {
        //set current text track info to none
        currentTextTrack = null;
        textTracks = hasTextTracksVideoImplementation.getTextTracks();
        languageToTextTracks = new HashMap<String, List<TextTrack>>();
        // List order follows the array, e.g. tracks [en cc, es cc, en plain] give {en: [t0, t2],
        // es: [t1]}, and that order decides the fallback in language selection.
        for(TextTrack t : textTracks) {
            if (languageToTextTracks.get(t.getLanguage()) == null) {
                languageToTextTracks.put(t.getLanguage(), new ArrayList<TextTrack>());
            }
            languageToTextTracks.get(t.getLanguage()).add(t);
        }
        // If the remembered language is absent in this release, the call only logs; tracks stay
        // off and the language stays remembered for the next release.
        if (persistedLanguage != null) {
            setTextTrackByLanguage(persistedLanguage, persistedCaptionsSelected);
        }
    }

    public void setTextTrackByIndex(int trackIdx) {
        // Accepts -1 as off and 0 to length-1 as array positions; the position itself is passed to
        // both targets.
        if (textTracks == null || trackIdx >= textTracks.length || trackIdx < -1) {
            Debug.get().warn("Bad text track index " + trackIdx + ", ignoring.", this.getClass().getSimpleName());
            return;
        }

        // turn off text tracks has no effect on closed captions.
        // so don't change the policy
        persistedCaptionsSelected = (trackIdx == -1 ? persistedCaptionsSelected : textTracks[trackIdx].isClosedCaptions());
        TextTrack oldTrack = currentTextTrack;
        currentTextTrack = (trackIdx == -1 ? null : textTracks[trackIdx]);
        // The remembered fields are updated before the same-track check, so re-selecting the
        // current track still refreshes them; -1 clears the language but keeps the captions flag.
        persistedLanguage = (trackIdx == -1 ? null : textTracks[trackIdx].getLanguage());
        // A reference comparison; asking for -1 while already off finds both null and returns
        // without an event.
        if (currentTextTrack == oldTrack) {
            Debug.get().warn("The same track selected, ignoring.", this.getClass().getSimpleName());
            return;
        }

        hasTextTracksProxy.setTextTrackByIndex(trackIdx);
        hasTextTracksVideoImplementation.setTextTrackByIndex(trackIdx);
        fireTextTrackSwitchEvent(oldTrack, currentTextTrack);
    }

    @Override
    public void setTextTrackByLanguage(String language) {
        setTextTrackByLanguage(language, false);
    }


    @Override
    public void setTextTrackByLanguage(String language, boolean requestsClosedCaptions) {
        setTextTrackByLanguageInternal(language, requestsClosedCaptions, true);
    }

    private void setTextTrackByLanguageInternal(String language, boolean requestsClosedCaptions, boolean fireEvent) {
        // A null or blank language means turn tracks off.
        if (language == null || language.trim().isEmpty()) {
            // Already off: only the remembered fields change, and nothing is pushed or fired.
            if (currentTextTrack == null) {
                Debug.get().warn("The same track selected, ignoring.", this.getClass().getSimpleName());
                // A language persisted but not found in this release is still cleared.
                persistedLanguage = null;
                persistedCaptionsSelected = requestsClosedCaptions;
                return;
            }
            TextTrack oldTrack = currentTextTrack;
            currentTextTrack = null;
            persistedLanguage = null;
            persistedCaptionsSelected = requestsClosedCaptions;
            // -1 is the same value as TextTracksUtil.TEXT_TRACKS_OFF.
            hasTextTracksProxy.setTextTrackByIndex(-1);
            hasTextTracksVideoImplementation.setTextTrackByIndex(-1);
            fireTextTrackSwitchEvent(oldTrack, currentTextTrack);
            return;
        }
        // tracks are only known once a clip is about to play
        List<TextTrack> matchingLanguageTracks = languageToTextTracks == null ? null : languageToTextTracks.get(language);

        // Before the first PRE_PLAYING_CLIP the map is null, so the request ends here and the
        // remembered fields are not updated.
        if (matchingLanguageTracks == null || matchingLanguageTracks.isEmpty()) {
            Debug.get().warn("Requested language is not available " + language + ", ignoring", this.getClass().getSimpleName());
            return;
        }

        //Select the first track in the list we have with closed captions boolean that matches what the caller asks.
        //If no tracks match with that, just take the first one in the list.
        TextTrack textTrackToUse = null;
        // With en = [t0 cc, t2 plain], asking for captions picks t0 and asking without picks t2.
        for (TextTrack tt : matchingLanguageTracks) {
            if (tt.isClosedCaptions() == requestsClosedCaptions) {
                textTrackToUse = tt;
                break;
            }
        }
        // The captions preference is stored as requested even when the fallback track below does
        // not match it.
        persistedCaptionsSelected = requestsClosedCaptions;
        if (textTrackToUse == null) {
            textTrackToUse = matchingLanguageTracks.get(0);
            Debug.get().warn("Requested language is not available with captions " + language + ", using any available text track for selected language", this.getClass().getSimpleName());
        }

        TextTrack oldTrack = currentTextTrack;
        currentTextTrack = textTrackToUse;
        persistedLanguage = currentTextTrack.getLanguage();
        if (currentTextTrack == oldTrack) {
            Debug.get().warn("The same text track selected, ignoring.", this.getClass().getSimpleName());
            return;
        }
        // Uses the track's own getIndex(), not its position in the language list.
        hasTextTracksProxy.setTextTrackByIndex(textTrackToUse.getIndex());
        hasTextTracksVideoImplementation.setTextTrackByIndex(textTrackToUse.getIndex());
        if(fireEvent) {
            //no event when the persisted track is re-applied on resume
            fireTextTrackSwitchEvent(oldTrack, currentTextTrack);
        }
    }

    private void fireTextTrackSwitchEvent(TextTrack oldTrack, TextTrack newTrack) {
        canFireCustomerEvents.fireEvent(new TextTrackSwitchedEvent(oldTrack, newTrack));
    }

    @Override
    public Lifecycle getLifecycle() {
        // This object serves as its own lifecycle.
        return this;
    }

    @Override
    public void destroy() {
        // Removing from the head until the list is empty makes a second destroy call do nothing.
        while (!handlerRegistrations.isEmpty()) {
            handlerRegistrations.remove(0).removeHandler();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
        // Clearing first makes the remembered language count as a change, so it is pushed to both
        // targets again; with no remembered language, the blank branch finds tracks off and only
        // resets the remembered fields.
        currentTextTrack = null;
        setTextTrackByLanguageInternal(persistedLanguage, persistedCaptionsSelected, false);
    }
}

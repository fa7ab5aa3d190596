/*
 * Defines the transition table that HLSPlaybackbackState drives, starting in RESTING: each state
 * lists the inputs it accepts and the state each input leads to. A first load from RESTING builds
 * the view before preparing, while a reload from PLAYING or from a preparing, waiting, seeking or
 * starting state passes through UNLOADING and LOADING and skips building. Both routes then prepare
 * media, mask, either wait and seek to the offset or wait for playback, then remove the mask and
 * reach PLAYING. DESTROY_REQUEST leads to DESTROYING from every other state, and DESTROYING
 * accepts no input.
 */
package com.calbeto.adk.videokernel.impl.android.hls.state;

import com.calbeto.state.dsl.StateMachine;

import java.net.URL;

class HLSStateMachine extends StateMachine<HLSStateMachine.State, HLSStateMachine.Input, HLSStateMachine.Data> {

    /**
     * Snapshot passed to the transition callbacks with each input; the playback state fills every
     * field except on destroy, where only input is set.
     */
    protected static class Data {
        Input input;
        URL mediaURI;
        int loadMediaOffset;
        int currentPosition;
        boolean startRequested;
    }

    protected enum State {
        RESTING,
        BUILDING_WITH_OFFSET,
        BUILDING_WITH_NO_OFFSET,
        LOADING,
        PREPARING_OFFSET_SEEK,
        PREPARING_NO_OFFSET_PLAYBACK,
        WAITING_TO_SEEK,
        SEEKING_TO_OFFSET,
        STARTING_PLAYBACK_FROM_NO_OFFSET,
        MASKING_OFFSET_SEEK,
        MASKING_NO_OFFSET_PLAYBACK,
        REMOVING_MASK,
        PLAYING,
        UNLOADING,
        LOADING_AFTER_RESTING,
        DESTROYING,
    }

    protected enum Input {
        LOAD_REQUEST,
        START_REQUEST_WITH_OFFSET,
        START_REQUEST_WITH_NO_OFFSET,
        BUILD_COMPLETED,
        SHOW_COMPLETED,
        HIDE_COMPLETED,
        DESTROY_REQUEST,
        UPDATE_CURRENT_POSITION,
        UPDATE_PLAYBACK_STARTED,
        UPDATE_MEDIA_LOADED,
        SHOW_REQUEST,
        HIDE_REQUEST
    }

    protected HLSStateMachine() {
        init(State.RESTING);

        define(State.RESTING)
                .when(Input.LOAD_REQUEST).change(State.LOADING_AFTER_RESTING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        // Repeated load requests stay in this state, and each replaces the cached URI and offset.
        define(State.LOADING_AFTER_RESTING)
                .when(Input.START_REQUEST_WITH_OFFSET).change(State.BUILDING_WITH_OFFSET)
                .when(Input.START_REQUEST_WITH_NO_OFFSET).change(State.BUILDING_WITH_NO_OFFSET)
                .when(Input.LOAD_REQUEST).change(State.LOADING_AFTER_RESTING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.BUILDING_WITH_OFFSET)
                .when(Input.BUILD_COMPLETED).change(State.PREPARING_OFFSET_SEEK)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.BUILDING_WITH_NO_OFFSET)
                .when(Input.BUILD_COMPLETED).change(State.PREPARING_NO_OFFSET_PLAYBACK)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        // LOADING is reached only from UNLOADING, after building has happened, so a start here
        // goes straight to preparing.
        define(State.LOADING)
                .when(Input.START_REQUEST_WITH_OFFSET).change(State.PREPARING_OFFSET_SEEK)
                .when(Input.START_REQUEST_WITH_NO_OFFSET).change(State.PREPARING_NO_OFFSET_PLAYBACK)
                .when(Input.LOAD_REQUEST).change(State.LOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        // A load request during preparation, waiting, seeking, starting or playing leads to
        // UNLOADING first rather than straight to loading.
        define(State.PREPARING_OFFSET_SEEK)
                .when(Input.UPDATE_MEDIA_LOADED).change(State.MASKING_OFFSET_SEEK)
                .when(Input.LOAD_REQUEST).change(State.UNLOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.PREPARING_NO_OFFSET_PLAYBACK)
                .when(Input.UPDATE_MEDIA_LOADED).change(State.MASKING_NO_OFFSET_PLAYBACK)
                .when(Input.LOAD_REQUEST).change(State.UNLOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.MASKING_OFFSET_SEEK)
                .when(Input.HIDE_COMPLETED).change(State.WAITING_TO_SEEK)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.MASKING_NO_OFFSET_PLAYBACK)
                .when(Input.HIDE_COMPLETED).change(State.STARTING_PLAYBACK_FROM_NO_OFFSET)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        // The offset path waits for playback to start, then seeks, then leaves only on a position
        // update that onStateExit accepts.
        define(State.WAITING_TO_SEEK)
                .when(Input.UPDATE_PLAYBACK_STARTED).change(State.SEEKING_TO_OFFSET)
                .when(Input.LOAD_REQUEST).change(State.UNLOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.SEEKING_TO_OFFSET)
                .when(Input.UPDATE_CURRENT_POSITION).change(State.REMOVING_MASK)
                .when(Input.LOAD_REQUEST).change(State.UNLOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.STARTING_PLAYBACK_FROM_NO_OFFSET)
                .when(Input.UPDATE_PLAYBACK_STARTED).change(State.REMOVING_MASK)
                .when(Input.LOAD_REQUEST).change(State.UNLOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.REMOVING_MASK)
                .when(Input.SHOW_COMPLETED).change(State.PLAYING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        define(State.PLAYING)
                .when(Input.LOAD_REQUEST).change(State.UNLOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        // Hide completion after unloading goes to LOADING rather than RESTING.
        define(State.UNLOADING)
                .when(Input.HIDE_COMPLETED).change(State.LOADING)
                .when(Input.DESTROY_REQUEST).change(State.DESTROYING)
                .end();

        // DESTROYING defines no transitions.
        define(State.DESTROYING)
                .end();
    }
}

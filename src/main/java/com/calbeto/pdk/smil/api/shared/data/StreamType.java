/*
 * Stream type names as plain string constants, the kind of value stored through
 * Clip.setStreamType. Because they are strings, not an enum, they must be compared with equals,
 * and any unlisted string is accepted without checks.
 */
package com.calbeto.pdk.smil.api.shared.data;

public class StreamType {
	public static final String UNKNOWN = "unknown";
	public static final String FLASH_VIDEO_UNKNOWN = "flashVideoUnknown";
	public static final String FLASH_VIDEO_UNKNOWN_MP4 = "flashVideoUnknownMP4";
	public static final String FLASH_VIDEO_PROGRESSIVE = "flashVideoProgressive";
	public static final String FLASH_VIDEO_STREAMING = "flashVideoStreaming";
	public static final String FLASH_VIDEO_STREAMING_MP4 = "flashVideoStreamingMP4";
	public static final String WINDOWS_MEDIA = "windowsMedia";
	public static final String MOVE_NETWORKS = "moveNetworks";
	public static final String MP3 = "mp3";
	public static final String MP3_STREAMING = "mp3Streaming";
	public static final String EMPTY = "empty";
}

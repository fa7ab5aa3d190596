/*
 * Downloads an HLS master playlist and drops every variant whose BANDWIDTH is above maxBitrate,
 * while recording the highest bandwidth seen. Each trimmed line goes through the per-line filter.
 * That filter carries skipNextLine across calls so the URI line after a rejected stream tag is
 * dropped as well. When writeFile is set, the kept lines go to a world-readable temp file in the
 * app's files directory, available from getOutputFile. Otherwise that file stays null and only
 * getHighestBitrate is useful. Its state is never reset, so each instance suits a single filter
 * call.
 */
package com.calbeto.adk.videokernel.impl.android.ntv.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class HlsPlaylistFilter {
    private final URL mediaUri;
    private final int maxBitrate;
    private int highestBitrate = 0;
    private File outputFile;
    private final Context context;
    private final String KEY_STREAM_INF = "#EXT-X-STREAM-INF";
    private final String KEY_BANDWIDTH = "BANDWIDTH";
    private boolean skipNextLine = false;
    private final boolean writeFile;

    public HlsPlaylistFilter(URL mediaUri, int maxBitrate, Context context, boolean writeFile) {
        this.mediaUri = mediaUri;
        this.maxBitrate = maxBitrate;
        this.context = context;
        this.writeFile = writeFile;
    }

    public void filter() throws IOException  {
        URL playlistUrl = new URL(mediaUri.toString());
        URLConnection connection = playlistUrl.openConnection();
        BufferedReader in = new BufferedReader(
                new InputStreamReader(
                        connection.getInputStream()));

        StringBuilder response = new StringBuilder();
        String inputLine;

        try {
            while ((inputLine = in.readLine()) != null) {
                // Lines are trimmed before they are tested and kept. Each kept line ends with a
                // single '\n', whatever line ending the server used.
                inputLine = inputLine.trim();
                if (!filter(inputLine)) {
                    response.append(inputLine);
                    response.append('\n');
                }
            }
        } finally {
            in.close();
        }

        if (!writeFile) {
            return;
        }

        File outputDir = context.getFilesDir();
        // A new uniquely named file is created for every call that writes. Earlier files are not
        // deleted here.
        outputFile = File.createTempFile("playlist", null, outputDir);
        // Passing false for ownerOnly makes the file readable by every app, while the default
        // write permission stays with the owner.
        outputFile.setReadable(true, false);
        BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
        writer.write(response.toString());
        writer.flush();
        writer.close();
    }

    /**
     * Returns true if line should be filtered
     */
    private boolean filter(String line) {
        if (skipNextLine) {
            skipNextLine = false;
            return true;
        }

        // The tag match ignores case. For example, with a maxBitrate of 2000000, the line
        // "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1280x720" raises highestBitrate to
        // 3000000. That line and the URI line after it are then both dropped.
        if (line.toUpperCase().startsWith(KEY_STREAM_INF)) {
            int bandwidth = Integer.parseInt(parseArguments(line).get(KEY_BANDWIDTH));

            if (bandwidth > highestBitrate) {
                highestBitrate = bandwidth;
            }

            if (bandwidth > maxBitrate) {
                skipNextLine = true;
                return true;
            }
        }

        return false;
    }

    private Map<String, String> parseArguments(String line) {
        Map<String, String> arguments = new HashMap<String, String>();
        // Everything after the first colon is split on commas. A quoted value that contains commas
        // gets cut: CODECS="a,b" yields the key CODECS with the value "a, and a piece b" that has
        // no '=' and is skipped. Keys are case-sensitive, and values keep any quotes.
        String args = line.substring(line.indexOf(':') + 1);
        StringTokenizer tokenizer = new StringTokenizer(args, ",");

        while (tokenizer.hasMoreTokens()) {
            String argument = tokenizer.nextToken();
            if (!argument.contains("=")) {
                continue;
            }
            String key = argument.substring(0, argument.indexOf('='));
            String value = argument.substring(argument.indexOf('=') + 1);
            arguments.put(key, value);
        }

        return arguments;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public int getHighestBitrate() {
        return highestBitrate;
    }
}

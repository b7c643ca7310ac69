package com.MileLix;

/**
 * The status of a Shoutcast stream, as its /7.html page gives it. empty() is one shared
 * instance that stands for "no status", and callers compare it with ==.
 */
public class ShoutcastMetadata {

    /**
     * All fields of this instance stay 0 and its name "". The fields are public, so a write to it
     * would show in every later empty() result.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String streamName = "";

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }

    /**
     * Parses a /7.html page: HTML tags are dropped, and the text left is
     * "current listeners,status (1 = online),peak,max,unique listeners,bitrate,stream name".
     * The name is the rest of the text, so it may hold commas, and may be missing. Returns null
     * when the first six values are not all whole numbers.
     */
    public static ShoutcastMetadata parse(String body) {
        // The limit of 7 keeps commas in the name: "<b>3,1,10,100,8,128,Jazz, Blues</b>" gives
        // values[6] = "Jazz, Blues".
        String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // An empty or tag-only body splits into one element, so it returns null here.
        if (values.length < 6) {
            return null;
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(values[0].trim());
            metadata.online = Integer.parseInt(values[1].trim());
            metadata.peakListeners = Integer.parseInt(values[2].trim());
            metadata.maxListeners = Integer.parseInt(values[3].trim());
            metadata.uniqueListeners = Integer.parseInt(values[4].trim());
            metadata.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Exactly six parts, as in "3,1,10,100,8,128", leave the name "".
        if (values.length == 7) {
            metadata.streamName = values[6].trim();
        }
        return metadata;
    }
}

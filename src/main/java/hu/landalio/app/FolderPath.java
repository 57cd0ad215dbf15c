package hu.landalio.app;

/**
 * Subfolder paths below the app's folder, such as "Rock/Album".
 */
final class FolderPath {
    /**
     * Longest segment accepted, in characters.
     */
    static final int SEGMENT_LIMIT = 60;

    /**
     * Trims every segment, drops empty ones and joins the rest with "/". A segment that is "." or
     * "..", holds a reserved filename character or a control character, or is longer than
     * SEGMENT_LIMIT is refused with an IllegalArgumentException.
     */
    static String normalize(String folder) {
        StringBuilder path = new StringBuilder();
        for (String part : (folder == null ? "" : folder).split("[/\\\\]")) {
            String segment = part.trim();
            if (segment.isEmpty()) continue;
            if (segment.equals(".") || segment.equals("..") || segment.length() > SEGMENT_LIMIT)
                throw new IllegalArgumentException("Invalid folder name: " + segment);
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if (c < 0x20 || c == 0x7f || "\"*:<>?|".indexOf(c) >= 0)
                    throw new IllegalArgumentException("Invalid folder name: " + segment);
            }
            if (path.length() > 0) path.append('/');
            path.append(segment);
        }
        return path.toString();
    }

    /**
     * The path without its last segment: "Rock/Album" gives "Rock", and "Rock" gives "".
     */
    static String parent(String folder) {
        String normalized = normalize(folder);
        int slash = normalized.lastIndexOf('/');
        return slash < 0 ? "" : normalized.substring(0, slash);
    }
}

package com.syroren._internals.utility;

/**
 * What the whole SDK shares: the app, the open user's region and the work queue.
 */
public class HMRContext {
    public static long appId;
    /**
     * Set by HMR.open and cleared by HMR.close.
     */
    public static Region region;
    public static final DispatchQueue work = new DispatchQueue("hmr-work");

    /**
     * A region written as "area/type/name".
     */
    public static class Region {
        public final String area;
        public final String type;
        public final String name;

        public Region(String region) {
            // The limit 3 keeps further slashes in the name: "a/b/c/d" gives area a, type b, name
            // "c/d"; "a" gives empty type and name.
            String[] parts = region.split("/", 3);
            area = parts[0];
            type = parts.length > 1 ? parts[1] : "";
            name = parts.length > 2 ? parts[2] : "";
        }

        /**
         * The text before the first '/', or the whole text when there is none.
         */
        public static String getArea(String region) {
            // Example: "a/b" gives "a".
            int slash = region.indexOf('/');
            return slash < 0 ? region : region.substring(0, slash);
        }

        @Override
        public String toString() {
            return area + "/" + type + "/" + name;
        }
    }
}

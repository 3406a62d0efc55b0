package hz.webapi;

/**
 * Resource IDs.
 */
public final class R {

    private R() {
        // Prevent instantiation
    }

    /**
     * Resource IDs of Strings.
     */
    public static final class string {

        public static final int app_name = 2131427358;

        // Prevent instantiation
        private string() {
        }
    }

}

package android.support.v4.app;

/**
 * Lives in the support library's package to reach the fragment id it keeps package-private.
 */
public class EmbarkFragmentBackdoor {
    /**
     * Only the field changes; no fragment manager or transaction is involved.
     */
    public static void setFragmentId(Fragment fragment, int id) {
        fragment.mFragmentId = id;
    }
}

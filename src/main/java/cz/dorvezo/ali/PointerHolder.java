package cz.dorvezo.ali;

/**
 * Abstract base class for all PointerHolders. The held native object is
 * released when the holder is finalized.
 */

public abstract class PointerHolder {
    private long _pointer = 0;
    private int _type = 0;
    private Object _owner = 0;

    public static class ReadOnlyException extends IllegalArgumentException {
        private static final long serialVersionUID = 5618194214831028101L;

        protected ReadOnlyException(String error) {
            super(error);
        }
    }

    /**
     * Release errors are logged and swallowed, a failing log is ignored too, and super.finalize()
     * always runs.
     */
    protected void finalize() throws Throwable {
        try {
            release();
        } catch (Throwable x) {
            try {
                AndroidUtil.log("ali::PointerHolder", "release failed: "
                        + x.toString());
            } catch (Throwable y) {
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * May be called from finalize() on the finalizer thread.
     */
    public abstract void release();
}

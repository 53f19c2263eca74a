package com.torletro.spark.directory;

/**
 * class CLDLException
 *
 */
public class CLDLException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * constructor of CLDLException
     *
     * @param description description
     */
    public CLDLException(String description) {
        // Base for directory errors; the description becomes the exception message.
        super(description);
    }

    /**
     * class CLDLNoSuchObjectException
     *
     */
    public static class CLDLNoSuchObjectException extends CLDLException {

        /**
         * constructor of CLDLNoSuchObjectException
         *
         * @param description description
         */
        public CLDLNoSuchObjectException(String description) {
            // Thrown by browse when no sub handler prefix matches the id.
            super(description);
        }
    }
}

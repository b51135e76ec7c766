package com.galvovio.Task.Support.CoreSupport;

/**
 * Constants needed for this library to work.
 * 
 */
public interface ConstantsIF
        extends MIMETypeConstantsIF {

    /**
     * The default encoding has the same value as ASCII, not UTF8.
     */
    public static final String DEFAULT_CHAR_ENCODING = "US-ASCII";

    public static final String UTF8                  = "UTF-8";

    public static final String ASCII                 = "US-ASCII";

} // ConstantsIF

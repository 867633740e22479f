/*
 * Integer result codes for uploads and other server calls, with a message table indexed by code.
 * Codes 3, 5 and 6 share the message "Server-side error".
 */
package edu.pelralio.mcw.smartme.Data;

public class UploadResult {

    public static final int SUCCESS = 0;
    public static final int ERROR_EXT = 1;
    public static final int ERROR_EMAIL = 2;
    public static final int ERROR_DIR = 3;
    public static final int ERROR_EXISTS = 4;
    public static final int ERROR_TRANS = 5;
    public static final int ERROR_LOG = 6;
    public static final int ERROR_UNREACH = 7;
    public static final int ERROR_RESPONSE = 8;
    public static final int ERROR_ADDRESS = 9;

    /**
     * Each index must match the constant with that value, so results[code] works only for codes 0
     * to 9.
     */
    public static final String[] results = {
            "Success", // 0
            "Invalid extension", // 1
            "Invalid email address", // 2
            "Server-side error", // 3
            "File already uploaded", // 4
            "Server-side error", // 5
            "Server-side error", // 6
            "Server unreachable", // 7
            "Response error", // 8
            "Address error" // 9
    };

}

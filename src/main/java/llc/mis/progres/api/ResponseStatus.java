/*
 * Groups the integer status codes an ApiResponse can carry into success, error and unauthorized
 * sets, and answers membership by a linear scan over the matching array. One code can be in two
 * sets: 401 counts as both an error and unauthorized, while 403 counts only as unauthorized.
 */
package llc.mis.progres.api;

public class ResponseStatus {

    public static final int CODE_OK = 200;
    public static final int CODE_AUTHORIZED = 201;
    public static final int CODE_WRONG_PARAMS = 422;
    public static final int CODE_TIMEOUT = 777;
    public static final int CODE_NO_CONNECTION = 666;
    public static final int CODE_UNKNOWN_ERROR = 999;
    public static final int CODE_UNAUTHORIZED = 401;
    public static final int CODE_FORBIDDEN = 403;
    public static final int CODE_LOCKED = 410;
    public static final int CODE_BAD_CONNECTION = 998;

    public static final int[] SUCCESS_CODES = {CODE_OK, CODE_AUTHORIZED};
    /**
     * CODE_FORBIDDEN is not in this list, so isError(403) is false while isUnauthorized(403) is
     * true.
     */
    public static final int[] ERROR_CODES = {CODE_WRONG_PARAMS, CODE_TIMEOUT, CODE_NO_CONNECTION, CODE_UNKNOWN_ERROR, CODE_UNAUTHORIZED, CODE_BAD_CONNECTION, CODE_LOCKED};
    public static final int[] UNAUTHORIZED_CODES = {CODE_UNAUTHORIZED, CODE_FORBIDDEN};

    public static boolean isSuccess(int code){
        return arrayContainsValue(SUCCESS_CODES, code);
    }

    public static boolean isUnauthorized(int code){
        return arrayContainsValue(UNAUTHORIZED_CODES, code);
    }

    public static boolean isError(int code){
        return arrayContainsValue(ERROR_CODES, code);
    }

    public static boolean isErrorOrNoConnection(int code) {
        // CODE_NO_CONNECTION is already in ERROR_CODES, so for every code this gives the same
        // answer as isError.
        return isError(code) || code == CODE_NO_CONNECTION;
    }

    /**
     * A linear scan, which suits arrays of two to seven entries; it returns true at the first
     * match.
     */
    private static boolean arrayContainsValue(int[] array, int value){
        for (int i = 0; i < array.length; i++) {
            if(array[i] == value){
                return true;
            }
        }
        return false;
    }
}

/*
 * Single-method listener that receives the finished ApiResponse of a request.
 */
package llc.mis.progres.api;

public interface ApiRequestCallback {
    void onApiRequestResult(ApiResponse response);
}

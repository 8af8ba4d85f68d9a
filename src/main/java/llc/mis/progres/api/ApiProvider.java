/*
 * Declares the network operations an implementation provides: JSON requests answered through an
 * ApiRequestCallback, and downloads of files and images saved under a file name.
 */
package llc.mis.progres.api;

import org.json.JSONObject;

public interface ApiProvider {
    void makeJsonRequest(int requestType, String url, JSONObject data, String token, ApiRequestCallback callback);
    void makeJsonRequest(int requestType, String url, JSONObject data, String token, Object extra, ApiRequestCallback callback);
    void loadFile(int requestType, String url, String fileName);
    void loadImage(int requestType, String url, String fileName);
}

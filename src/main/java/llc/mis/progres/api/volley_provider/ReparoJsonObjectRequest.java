/*
 * Extends Volley's JsonObjectRequest to attach headers and turn off retries. Each call to
 * getHeaders adds X-Authentication-Token when a token was given, plus X-Request-Token, a JWT
 * signed with a key from FirebaseConfig that expires five seconds after it is made. Every instance
 * gets a SingleRetryPolicy with a 10-second timeout. Parsed responses store their HTTP status in
 * code.
 */
package llc.mis.progres.api.volley_provider;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import llc.mis.progres.services.FirebaseConfig;
import llc.mis.progres.util.RStringUtils;

import org.json.JSONObject;

public class ReparoJsonObjectRequest extends JsonObjectRequest {

    static String TAG = "ReparoJsonObjectRequest";

    String authToken;
    String requestToken = "YOUR_REQUEST_TOKEN";

    /**
     * Holds the status of the last response that reached parsing; it stays 0 when none did.
     */
    int code;

    public ReparoJsonObjectRequest(int method, String url, JSONObject jsonRequest, String authToken, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.authToken = authToken;
        // Gives each attempt 10000 ms and makes a timeout final, because SingleRetryPolicy
        // rethrows instead of retrying.
        setRetryPolicy(new SingleRetryPolicy(10000));
    }

    /**
     * Builds a fresh token on each call, with subject "secure_" plus the local time and an expiry
     * 5000 ms later. The token is valid only if the request reaches the server within those five
     * seconds.
     */
    private String generateRequestToken() {

        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // SimpleDateFormat reads SSSSSS as milliseconds padded to six digits, so 123 ms prints as
        // 000123. It uses the device's default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        final String strDate = dateFormat.format(date);
        String privateKey = FirebaseConfig.get(FirebaseConfig.JWT_KEY);
        String subject = "secure_" + strDate;
        Date expiration = new Date(System.currentTimeMillis() + 5*1000);

        // The key is the UTF-8 bytes of the config string; jjwt's Keys.hmacShaKeyFor throws
        // WeakKeyException below 32 bytes, and signWith picks the HMAC-SHA size from the key
        // length.
        SecretKey key = Keys.hmacShaKeyFor(privateKey.getBytes(StandardCharsets.UTF_8));

        return Jwts.builder()
                .setSubject(subject)
                .setExpiration(expiration)
                .signWith(key)
                .compact();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Stores the status before the base class parses the body, so it is recorded even when
        // parsing then fails.
        code = response.statusCode;
        return super.parseNetworkResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        if (!RStringUtils.isEmpty(authToken)) headers.put("X-Authentication-Token", authToken);
        headers.put("X-Request-Token", generateRequestToken());

        return headers;
    }
}

/*
 * Volley HurlStack that opens connections through NetCipher's getHttpsURLConnection rather than
 * the default URL connection. It then sets redirect following to the JVM-wide HttpURLConnection
 * default.
 */
package llc.mis.progres.api.volley_provider;

import com.android.volley.toolbox.HurlStack;

import info.guardianproject.netcipher.NetCipher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;

public class CustomHurlStack extends HurlStack {

    public CustomHurlStack() {
        super();
    }

    /**
     * HurlStack passes URLs through the rewriter and, for HTTPS, applies this socket factory after
     * createConnection returns.
     */
    public CustomHurlStack(UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
        super(urlRewriter, sslSocketFactory);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection httpURLConnection = NetCipher.getHttpsURLConnection(url);
        // Sets per-connection redirect following to the JVM-wide default, as HurlStack's own
        // createConnection does.
        httpURLConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return httpURLConnection;
    }
}

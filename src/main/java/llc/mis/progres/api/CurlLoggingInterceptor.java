package llc.mis.progres.api;

import java.io.IOException;

import llc.mis.progres.util.RLogger;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that logs each request as a curl command line, then sends it unchanged.
 * Only the method, headers and url are logged: the body is never read here, because an upload
 * body such as ProgressCountingBody would report its progress again if written twice.
 */
public class CurlLoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        StringBuilder curl = new StringBuilder("curl -X ").append(request.method());
        Headers headers = request.headers();
        for (int i = 0; i < headers.size(); i++) {
            curl.append(" -H \"").append(headers.name(i)).append(": ").append(headers.value(i)).append("\"");
        }
        curl.append(" \"").append(request.url()).append("\"");
        RLogger.log(curl.toString());
        return chain.proceed(request);
    }
}

/*
 * Volley retry policy that sets the timeout for a single attempt and turns any retry request into
 * immediate failure with the original error.
 */
package llc.mis.progres.api.volley_provider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;

public class SingleRetryPolicy extends DefaultRetryPolicy {
    public SingleRetryPolicy(int initialTimeoutMs) {
        // Passes one retry and a backoff of 1 to the parent, but retry below throws every time, so
        // only the timeout has an effect.
        super(initialTimeoutMs, 1, 1f);
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        // never retry, fail with the original error
        throw error;
    }
}

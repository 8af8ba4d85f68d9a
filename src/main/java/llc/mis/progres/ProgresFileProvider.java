/*
 * Subclasses the library file provider without changes, giving the app its own provider class.
 */
package llc.mis.progres;

import androidx.core.content.FileProvider;

public class ProgresFileProvider extends FileProvider {

    public ProgresFileProvider() {
    }
}

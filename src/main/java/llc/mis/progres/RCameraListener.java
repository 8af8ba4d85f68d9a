/*
 * Camera-screen callbacks: a photo file was taken, or the camera should close.
 */
package llc.mis.progres;

import java.io.File;

public interface RCameraListener {

    void onPictureTaken(File file);

    void closeCamera();

}

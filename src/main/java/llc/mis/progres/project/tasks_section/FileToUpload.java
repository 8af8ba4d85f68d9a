/*
 * Pairs a local file with the source tag used when uploading it.
 */
package llc.mis.progres.project.tasks_section;

import java.io.File;

public class FileToUpload {
    public File file;
    public String type;
}

// Stand-in for the app's backend, written from the app's calls (ApiManager.uploadFilesToTask /
// uploadFileToExpense): reads the multipart/form-data body OkHttp sends for an upload.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private Multipart() {
    }

    static final class Part {
        String name = "", filename, contentType;
        byte[] data;
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"?([^\";]*)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"|filename=([^;]*)", Pattern.CASE_INSENSITIVE);

    static List<Part> parse(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null || body == null) return parts;
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0) break;
            int end = indexOf(body, next, headersEnd + 4);
            if (end < 0) break;
            Part part = new Part();
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String header = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (header.equals("content-type")) {
                    part.contentType = value;
                } else if (header.equals("content-disposition")) {
                    Matcher m = NAME.matcher(value);
                    if (m.find()) part.name = m.group(1);
                    m = FILENAME.matcher(value);
                    if (m.find()) part.filename = m.group(1) != null ? m.group(1) : m.group(2).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headersEnd + 4, end);
            parts.add(part);
            pos = end + 2;
        }
        return parts;
    }

    /** The file name as sent (OkHttp writes '"' as %22 and line breaks as %0A/%0D), without any folder. */
    static String cleanName(String name) {
        if (name == null) return "file";
        name = name.replace("%22", "\"").replace("%0A", "").replace("%0D", "");
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        return name.isEmpty() || name.equals(".") || name.equals("..") ? "file" : name;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

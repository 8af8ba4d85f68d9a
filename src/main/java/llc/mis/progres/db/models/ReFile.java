/*
 * Describes a document attached to a work item or an expense, stored in the Room "files" table.
 * Two constructors read two JSON shapes. One is flat with snake_case keys, which ReExpense uses
 * for its documents array. The other has an id and camelCase attributes, and also picks a local
 * path for the download. Other members format the size, derive the extension, mark the file
 * archived and persist it, and supply sort options for file lists.
 */
package llc.mis.progres.db.models;

import android.content.res.Resources;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Comparator;

import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.util.DateTimeUtils;

import org.json.JSONObject;

@Entity(tableName = "files")
public class ReFile {

    @PrimaryKey
    @ColumnInfo public long id;

    @ColumnInfo public String fileName;
    @ColumnInfo public long size;
    @ColumnInfo public long authorId;
    @ColumnInfo public String createdAt;
    @ColumnInfo public String previewUrl;
    @ColumnInfo public String url;
    @ColumnInfo public String state;
    @ColumnInfo public String contentType;

    public boolean isTaskFile;
    @ColumnInfo public long taskId;
    @ColumnInfo public long spendingId;

    /**
     * Where the document sits on the device. ReExpense copies it from the holder's copy, and the
     * attributes constructor copies it from the stored row, so it survives a refresh.
     */
    @ColumnInfo public String localFilePath;

    /**
     * 1048576 bytes, the threshold above which sizes are shown in MB instead of KB.
     */
    public static final int MB = 1024 * 1024;

    public ReFile() {

    }

    /**
     * Reads the flat shape. Missing keys leave ids and size at 0 and strings at "", and
     * localFilePath stays null for callers to fill.
     */
    public ReFile(JSONObject j) {

        id = j.optLong("id");

        fileName = j.optString("filename");
        size = j.optLong("size");
        authorId = j.optLong("author_id");
        createdAt = j.optString("created_at");
        previewUrl = j.optString("preview_url");
        url = j.optString("url");
        state = j.optString("state");
        contentType = j.optString("content_type");
        taskId = j.optInt("task_id");
        spendingId = j.optInt("expense_id");
    }

    /**
     * Reads the shape whose fields sit in an attributes object, which must be present. previewUrl
     * and url both take the single "url" value.
     */
    public ReFile(JSONObject obj, boolean isOneFileLoad) {

        id = obj.optLong("id");

        JSONObject attrs = obj.optJSONObject("attributes");

        fileName = attrs.optString("filename");
        size = attrs.optLong("size");
        authorId = attrs.optLong("authorId");
        createdAt = attrs.optString("createdAt");
        previewUrl = attrs.optString("url");
        url = attrs.optString("url");
        state = attrs.optString("state");
        contentType = attrs.optString("contentType");
        taskId = attrs.optLong("workId");
        spendingId = attrs.optLong("expenseId");

        // A path already stored for this id is kept. Otherwise a path is built in the app's
        // external files directory from the last segment of fileName, so "scans/plan.pdf" becomes
        // "<external files dir>/plan.pdf". This makes the constructor run a database query.
        localFilePath = null;
        ReFile file = ReFile.loadById(id);
        if (file != null && file.localFilePath != null) {
            localFilePath = file.localFilePath;
        } else {
            File filesDir = ReparoApplication.getInstance().getExternalFilesDir(null);
            File localFile = new File(filesDir, new File(fileName).getName());
            localFilePath = localFile.getPath();
        }
    }

    /**
     * Sizes above 1 MB are shown in MB, others in KB, with up to two decimals. 1572864 gives "1.5
     * MB", exactly 1048576 gives "1024 KB", and 512 gives "0.5 KB". The decimal separator follows
     * the default locale.
     */
    public String getFileSizeMb() {

        if (size > MB) {
            return new DecimalFormat("#.##").format(((float)size) / ((float)MB)) + " MB";
        }

        return new DecimalFormat("#.##").format(((float)size) / 1024) + " KB";
    }

    public static String getFileSizeMb(long size) {

        if (size > MB) {
            return new DecimalFormat("#.##").format(((float)size) / ((float)MB)) + " MB";
        }

        return new DecimalFormat("#.##").format(((float)size) / 1024) + " KB";
    }

    /**
     * These are the state strings compared by isArchived and written by setArchieved.
     */
    public static class State {
        static String ACTIVE = "active";
        static String ARCHIVED = "archieved";
    }

    public void saveToDb() {
        ReparoApplication.getInstance().getDatabase().reFileDao().insert(this);
    }

    public static ReFile loadById(long id) {
        return ReparoApplication.getInstance().getDatabase().reFileDao().loadById(id);
    }

    /**
     * The text after the last dot is returned in upper case. "report.final.pdf" gives "PDF". A
     * name with no dot, or one ending in a dot such as "name.", gives "", because split drops
     * trailing empty parts.
     */
    public String getExtension() {
        String[] parts = fileName.split("\\.");

        if (parts != null && parts.length > 1) {
            return parts[parts.length - 1].toUpperCase();
        }

        return "";
    }

    public boolean isArchived() {
        if (state != null && state.equals(State.ARCHIVED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The change is persisted at once: the whole row is written again with the new state.
     */
    public void setArchieved() {
        state = State.ARCHIVED;
        saveToDb();
    }

    /**
     * Identity is the id alone, matching hashCode, so copies of one file from different sources
     * count as the same element.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof ReFile && ((ReFile) object).id == id;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * Sort option 0 is creation date and 1 is file name. An unknown type falls back to creation
     * date here, while getSortTypeName returns "".
     */
    public static Comparator getComparator(int type, int order) {
        switch (type) {
            case 0:
                return new ReFileComparatorCreatedAt(order);
            case 1:
                return new ReFileComparatorTitle(order);
            default:
                return new ReFileComparatorCreatedAt(order);
        }
    }

    public static String getSortTypeName(Resources res, int type) {

        switch (type) {
            case 0:
                return res.getString(R.string.creation_date);
            case 1:
                return res.getString(R.string.title);
            default:
                return "";
        }
    }

    /**
     * sortOrder 1 puts older files first, and any other value puts newer files first.
     */
    public static class ReFileComparatorCreatedAt implements Comparator<ReFile> {

        int sortOrder;

        public ReFileComparatorCreatedAt(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReFile file1, ReFile file2) {
            long ts1 = DateTimeUtils.createdAtToTimestamp(file1.createdAt);
            long ts2 = DateTimeUtils.createdAtToTimestamp(file2.createdAt);

            if (ts1 > ts2) {
                return sortOrder == 1 ? 1 : -1;
            } else if (ts1 < ts2) {
                return sortOrder == 1 ? -1 : 1;
            }
            return 0;
        }
    }

    /**
     * Only sortOrder 0 reverses the order: with it, "b.pdf" comes before "a.pdf", and any other
     * value keeps alphabetical order, ignoring case.
     */
    public static class ReFileComparatorTitle implements Comparator<ReFile> {

        int sortOrder;

        public ReFileComparatorTitle(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReFile file1, ReFile file2) {
            int result = file1.fileName.toLowerCase().compareTo(file2.fileName.toLowerCase());

            return sortOrder == 0 ? (-result) : result;
        }
    }
}

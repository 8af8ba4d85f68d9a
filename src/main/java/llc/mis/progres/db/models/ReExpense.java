/*
 * Models a spending entry in the Room "expenses" table, built either by Room or from a server JSON
 * object with an id and an attributes block. Parsing also saves each attached document as a file
 * row linked by spendingId. It records their ids in filesString, a comma-joined column that
 * loadFiles turns back into ReFile objects, because the files list itself is not stored. After
 * parsing, the object is passed to CurrentProjectHolder.updateExpense, and saveToDb later replaces
 * non-finite prices with 0 before the insert. State and category constants, a localized category
 * label, and numbered sort options with matching comparators support the list screens.
 */
package llc.mis.progres.db.models;

import android.content.res.Resources;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.RStringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@Entity(tableName = "expenses")
public class ReExpense {

    @PrimaryKey
    @ColumnInfo public long id;

    @ColumnInfo public String title;
    @ColumnInfo public float pricePlanned;
    @ColumnInfo public float priceActual;

    @ColumnInfo public long taskId;
    @ColumnInfo public long authorId;

    @ColumnInfo public boolean hasAttachments;

    @ColumnInfo public String createdAt;

    @ColumnInfo public String state;

    @ColumnInfo public String category;
    @ColumnInfo public String dueDate;

    @ColumnInfo public double quantity;
    @ColumnInfo public String measure;

    /**
     * Holds the ids of the attached files joined by commas: files with ids 12 and 15 give "12,15".
     * saveToDb rebuilds it from files every time, so edits to this string alone are overwritten.
     */
    @ColumnInfo public String filesString;

    /**
     * Not a column: after Room loads a row this list is empty until loadFiles or getDocs fills it.
     */
    @Ignore
    public ArrayList<ReFile> files = new ArrayList<>();


    public ReExpense() {

    }

    public ReExpense(JSONObject j) {

        id = j.optLong("id");

        JSONObject obj = j.optJSONObject("attributes");

        if(obj != null) {

            taskId = obj.optLong("workId");
            title = obj.optString("title");

            authorId = obj.optLong("authorId");
            state = obj.optString("state");
            // optDouble yields NaN when the key is absent or not numeric, so a missing price stays
            // NaN in memory until saveToDb turns it into 0.
            pricePlanned = (float)obj.optDouble("pricePlanned");
            priceActual = (float)obj.optDouble("priceActual");
            createdAt = obj.optString("createdAt");


            String category = obj.optString("category");
            // org.json's optString returns "" for a missing key and the text "null" for a JSON
            // null, and both are turned into "". The same applies to date and measure below.
            this.category = category.equals("null") || category.equals("") || category == null ? "" : category;
            String date = obj.optString("date");
            this.dueDate = date.equals("null") || date.equals("") || date == null ? "" : date;
            double quantity = obj.optDouble("quantity");
            this.quantity = quantity == 0 ? 0 : quantity;
            String measure = obj.optString("measure");
            this.measure = measure.equals("null") || measure.equals("") || measure == null ? "" : measure;

            hasAttachments = obj.optBoolean("hasAttachments");


            // The list is rebuilt from scratch on every parse, so a document no longer sent by the
            // server leaves the list. Its earlier row in the files table is not deleted here.
            files = new ArrayList<>();
            JSONArray filesJ = obj.optJSONArray("documents");

            if (filesJ != null) {
                for (int i = 0; i < filesJ.length(); ++i) {
                    JSONObject object = filesJ.optJSONObject(i);
                    if (object != null) {
                        ReFile file = new ReFile(object);
                        // The holder's copy of the same file, looked up by expense id and file id,
                        // supplies localFilePath, so a document already on the device keeps its
                        // path after a refresh. spendingId is then set to this expense's id
                        // whatever the JSON held.
                        ReFile localfile = CurrentProjectHolder.getInstance().getFile(id, file.id);

                        if (localfile != null) {
                            file.localFilePath = localfile.localFilePath;
                        }
                        file.spendingId = id;

                        // Each file row is written as soon as it is parsed, before the expense
                        // itself is stored or passed on.
                        file.saveToDb();
                        files.add(file);
                    }
                }
            }

            // filesString is built before updateExpense so that the object handed to the holder
            // carries ids that match its files list.
            saveFilesAsString();
            CurrentProjectHolder.getInstance().updateExpense(this);
        }
    }

    /**
     * Joins ids in list order with no trailing comma. A null or empty list gives "", which
     * loadFiles reads back as no files.
     */
    private void saveFilesAsString() {
        StringBuilder sb = new StringBuilder();

        if (files != null) {

            for (int i = 0; i < files.size(); i++) {
                if (i != 0) {
                    sb.append(",");
                }
                sb.append(files.get(i).id);
            }
        }
        filesString = sb.toString();
    }

    /**
     * Takes the rows in the files table whenever the query returns a list, even an empty one.
     * Updates filesString but does not save it.
     */
    public List<ReFile> getDocs() {
        List<ReFile> list = ReparoApplication.getInstance().getDatabase().reFileDao().loadByExpenseId(id);
        if (list != null) {
            files = (ArrayList<ReFile>) list;
            saveFilesAsString();
        }

        return files;
    }

    public ReTask getTask() {
        return ReTask.getById(taskId);
    }

    /**
     * Long.parseLong throws on anything but digits, so filesString must hold only ids in the form
     * saveFilesAsString writes. Each id costs one loadById query, and the list keeps the stored
     * order.
     */
    public void loadFiles() {
        if (!RStringUtils.isEmpty(filesString)) {
            files = new ArrayList<ReFile>();
            String[] ids = filesString.split(",");


            for (String id: ids) {
                ReFile file = ReFile.loadById(Long.parseLong(id));
                files.add(file);
            }


        } else {
            files = new ArrayList<ReFile>();
        }
    }

    /**
     * The order matters: filesString is first rebuilt from the current files, then infinite or NaN
     * prices become 0, and only then is the row inserted. For example, an expense parsed without
     * pricePlanned holds NaN and is stored with 0.
     */
    public void saveToDb() {

        saveFilesAsString();

        if (Float.isInfinite(priceActual) || Float.isNaN(priceActual)) {
            priceActual = 0;
        }

        if (Float.isInfinite(pricePlanned) || Float.isNaN(pricePlanned)) {
            pricePlanned = 0;
        }

        ReparoApplication.getInstance().getDatabase().reExpenseDao().insert(this);

    }

    public static final String STATUS_CREATED = "created";
    public static final String STATUS_COMPLETED = "completed";
    public static final String STATUS_ARCHIVED = "archieved";

    public static final String TYPE_DRAFT_WORK = "draft_materials";
    public static final String TYPE_FINISHING_WORK = "finishing_materials";
    public static final String TYPE_FURNITURE = "furniture";
    public static final String TYPE_PLUMBING = "plumbing";
    public static final String TYPE_ENERGY_SYSTEM = "energy_system";
    public static final String TYPE_COMMUNICATIONS = "communications";
    public static final String TYPE_SERVICE = "services";
    public static final String TYPE_OTHER_EX = "other";

    /**
     * An empty state counts as not completed. The match is exact and case-sensitive; the same
     * holds for isArchived with "archieved".
     */
    public boolean isCompleted() {
        if (RStringUtils.isEmpty(state)) {
            return false;
        }

        return state.equals(STATUS_COMPLETED);
    }

    public boolean isArchived() {
        if (RStringUtils.isEmpty(state)) {
            return false;
        }

        return state.equals(STATUS_ARCHIVED);
    }


    /**
     * An empty query matches every expense. Otherwise the test is a case-insensitive substring
     * match on title, so "pipe" matches "Copper Pipes".
     */
    public boolean containsValue(String value) {
        if (RStringUtils.isEmpty(value)) {
            return true;
        }

        return title.toLowerCase().contains(value.toLowerCase());
    }

    /**
     * Unknown codes, including the "" that parsing stores for a missing category, give "". cat
     * must be non-null, since a switch on a null String throws.
     */
    public static String getReadableCategory(String cat) {

        Resources res = ReparoApplication.getInstance().getResources();
        switch (cat) {
            case TYPE_DRAFT_WORK:
                return res.getString(R.string.spending_type_draft);

            case TYPE_FINISHING_WORK:
                return res.getString(R.string.spending_type_finishing);

            case TYPE_FURNITURE:
                return res.getString(R.string.furniture);

            case TYPE_PLUMBING:
                return res.getString(R.string.plumbing);

            case TYPE_ENERGY_SYSTEM:
                return res.getString(R.string.energy_system);

            case TYPE_COMMUNICATIONS:
                return res.getString(R.string.communications);

            case TYPE_SERVICE:
                return res.getString(R.string.services);

            case TYPE_OTHER_EX:
                return res.getString(R.string.other);

        }


        return "";
    }

    /**
     * Identity is the id alone: two objects with the same id but different prices are equal.
     * hashCode uses the same id, so sets and maps treat them as one entry.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ReExpense)) {
            return false;
        }

        ReExpense expense = (ReExpense) obj;

        if (this.id == expense.id) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(id).hashCode();
    }

    /**
     * The indices match getComparator: 0 creation date, 1 due date, 2 title, 3 planned price, 4
     * actual price. An unknown type gives "" here, while getComparator falls back to creation
     * date.
     */
    public static String getSortTypeName(Resources res, int type) {

        switch (type) {
            case 0:
                return res.getString(R.string.creation_date);
            case 1:
                return res.getString(R.string.due_date);
            case 2:
                return res.getString(R.string.title);
            case 3:
                return res.getString(R.string.estimated_price);
            case 4:
                return res.getString(R.string.payed_price);
            default:
                return "";
        }
    }

    public static Comparator getComparator(int type, int order) {
        switch (type) {
            case 0:
                return new ReExpenseComparatorCreatedAt(order);
            case 1:
                return new ReExpenseComparatorDueDate(order);
            case 2:
                return new ReExpenseComparatorTitle(order);
            case 3:
                return new ReExpenseComparatorPricePlanned(order);
            case 4:
                return new ReExpenseComparatorPriceActual(order);
            default:
                return new ReExpenseComparatorCreatedAt(order);
        }
    }

    /**
     * sortOrder 1 sorts ascending, and any other value sorts descending. With timestamps 100 and
     * 200 and sortOrder 1, the result is -1, so the older expense comes first; with 0 it comes
     * last.
     */
    public static class ReExpenseComparatorCreatedAt implements Comparator<ReExpense> {

        int sortOrder;

        public ReExpenseComparatorCreatedAt(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReExpense expense1, ReExpense expense2) {
            long ts1 = DateTimeUtils.createdAtToTimestamp(expense1.createdAt);
            long ts2 = DateTimeUtils.createdAtToTimestamp(expense2.createdAt);

            if (ts1 > ts2) {
                return sortOrder == 1 ? 1 : -1;
            } else if (ts1 < ts2) {
                return sortOrder == 1 ? -1 : 1;
            }
            return 0;

        }
    }

    /**
     * Same convention as the creation-date comparator, applied to dueDate as converted by
     * DateTimeUtils.dateToTimeStampTask. Equal timestamps give 0, so a stable sort keeps their
     * previous order.
     */
    public static class ReExpenseComparatorDueDate implements Comparator<ReExpense> {

        int sortOrder;

        public ReExpenseComparatorDueDate(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReExpense expense1, ReExpense expense2) {
            long ts1 = DateTimeUtils.dateToTimeStampTask(expense1.dueDate);
            long ts2 = DateTimeUtils.dateToTimeStampTask(expense2.dueDate);

            if (ts1 > ts2) {
                return sortOrder == 1 ? 1 : -1;
            } else if (ts1 < ts2) {
                return sortOrder == 1 ? -1 : 1;
            }
            return 0;
        }
    }

    /**
     * The convention is reversed here: only sortOrder 0 sorts descending. For "apple" against
     * "banana", compareTo is negative; with 0 it is negated, so "banana" comes first, and with 1
     * "apple" does.
     */
    public static class ReExpenseComparatorTitle implements Comparator<ReExpense> {

        int sortOrder;

        public ReExpenseComparatorTitle(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReExpense expense1, ReExpense expense2) {
            int result = expense1.title.toLowerCase().compareTo(expense2.title.toLowerCase());

            return sortOrder == 0 ? (-result) : result;
        }
    }

    public static class ReExpenseComparatorPricePlanned implements Comparator<ReExpense> {

        int sortOrder;

        public ReExpenseComparatorPricePlanned(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        /**
         * A NaN price is neither greater nor less than any value, so it compares as equal to
         * everything and returns 0.
         */
        @Override
        public int compare(ReExpense expense1, ReExpense expense2) {

            if (expense1.pricePlanned > expense2.pricePlanned) {
                return sortOrder == 1 ? 1 : -1;
            } else if (expense1.pricePlanned < expense2.pricePlanned) {
                return sortOrder == 1 ? -1 : 1;
            }
            return 0;
        }
    }

    /**
     * Works like the planned-price comparator, on priceActual: sortOrder 1 is ascending and other
     * values are descending.
     */
    public static class ReExpenseComparatorPriceActual implements Comparator<ReExpense> {

        int sortOrder;

        public ReExpenseComparatorPriceActual(int sortOrder) {
            this.sortOrder = sortOrder;
        }

        @Override
        public int compare(ReExpense expense1, ReExpense expense2) {

            if (expense1.priceActual > expense2.priceActual) {
                return sortOrder == 1 ? 1 : -1;
            } else if (expense1.priceActual < expense2.priceActual) {
                return sortOrder == 1 ? -1 : 1;
            }
            return 0;
        }
    }
}

/*
 * Shows one project file's details in a full-screen child of the project flow and lets the user
 * open, print or delete it. A newInstance factory fills in the file and optionally its task or
 * expense, and onCreateView then binds the views and wires the buttons. Opening and printing share
 * a download step: when no local copy exists, loadFile fetches it, replaces the file record and
 * then calls openFile or printFile. Printing hands a PrintDocumentAdapter to the system; its
 * onLayout creates a document and its onWrite copies the local file's bytes to the print
 * destination. Deleting calls the API and, on success, updates the shared project holder and the
 * parent flow.
 */
package llc.mis.progres.project.files;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.UsersUtil;

/**
 * While shown, this fragment acts as the back-press handler of its parent MainProjectFlow:
 * onCreateView registers it and OnBackPressedEvent clears the registration.
 */
public class FileDetailsFragment extends Fragment implements OnBackPressedListener {

    final static String TAG = "FileDetailsFragment";
    ImageView fullScreenImage;
    View progress, fullScreenImageContainer;
    /**
     * Required. The fields are set only by the newInstance factories and are not kept in fragment
     * arguments, so an instance the system builds on its own has a null file and onCreateView
     * hands control back to the parent.
     */
    ReFile file;
    /**
     * The owning task and expense. Either may be null, and when both are set the task wins for the
     * title and the parent link.
     */
    ReTask task;
    ReExpense spending;
    boolean fromExpense;

    /**
     * Looks up the owner from the file's ids in the shared project holder. An id of 0 means no
     * owner, so that field stays null. Example: taskId 12 and spendingId 0 set only task.
     */
    public static FileDetailsFragment newInstance(ReFile file) {
        FileDetailsFragment f = new FileDetailsFragment();
        f.file = file;
        if (file.taskId != 0)
            f.task = CurrentProjectHolder.getInstance().getTask(file.taskId);
        if (file.spendingId != 0)
            f.spending = CurrentProjectHolder.getInstance().getExpense(file.spendingId);
        return f;
    }

    /**
     * Takes the task from the caller and does no lookup, so spending stays null.
     */
    public static FileDetailsFragment newInstance(ReFile file, ReTask task) {
        FileDetailsFragment f = new FileDetailsFragment();
        f.file = file;
        f.task = task;
        return f;
    }

    /**
     * Takes the expense from the caller and leaves task null, so delete visibility follows the
     * expense's archive flag and its task's status.
     */
    public static FileDetailsFragment newInstance(ReFile file, ReExpense expense, boolean fromExpense) {
        FileDetailsFragment f = new FileDetailsFragment();
        f.file = file;
        f.spending = expense;
        f.fromExpense = fromExpense;
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_details, container, false);
        // With a null file, the parent flow's resetStart is called and the bare layout is
        // returned, so no later line reads the null file.
        if (file == null) {
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                ((MainProjectFlow) getParentFragment()).resetStart();
            return v;
        }
        // progress is assigned only here, after the null check, and showProgress relies on it.
        progress = v.findViewById(R.id.progress);
        ImageView preview = v.findViewById(R.id.preview);
        fullScreenImageContainer = v.findViewById(R.id.fullscreen);
        // contentType is matched by substring, so any type containing "image", such as image/png,
        // gets an inline Picasso preview. Every other type shows an open button instead.
        if (file.contentType.contains("image")) {
            Picasso.get().load(file.url).into(preview);
        } else {
            v.findViewById(R.id.open_file_bg).setVisibility(View.VISIBLE);
            v.findViewById(R.id.open_file_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A stored path counts only if the file still exists on disk. An empty path or
                    // a deleted copy triggers a fresh download that ends by opening the file.
                    if (RStringUtils.isEmpty(file.localFilePath)) {
                        loadFile(false);
                    } else {
                        File f = new File(file.localFilePath);
                        if (f.exists())
                            openFile();
                        else
                            loadFile(false);
                    }
                }
            });
        }
        TextView title = v.findViewById(R.id.title);
        if (task != null)
            title.setText(task.title);
        else if (spending != null)
            title.setText(spending.title);
        else
            title.setText("");
        ((TextView) v.findViewById(R.id.file_name)).setText(file.fileName);
        TextView created = v.findViewById(R.id.created);
        // The first two returned parts are joined around the localized "at" string.
        String[] dateTimeParts = DateTimeUtils.dateTimeToReadable(file.createdAt);
        created.setText(dateTimeParts[0] + " " + getString(R.string.at) + " " + dateTimeParts[1]);
        ((TextView) v.findViewById(R.id.size)).setText(file.getFileSizeMb());
        ((TextView) v.findViewById(R.id.author)).setText(UsersUtil.getUserName(file.authorId));
        TextView parent = v.findViewById(R.id.parent),
                parentTitle = v.findViewById(R.id.parent_title);
        View parentContainer = v.findViewById(R.id.parent_container);
        // Without an owner, the parent row, its label and its title are all hidden, so no click
        // can reach a null task or expense.
        if (task == null && spending == null) {
            parent.setVisibility(View.GONE);
            parentContainer.setVisibility(View.GONE);
            parentTitle.setVisibility(View.GONE);
        } else {
            // The label and title follow the task when present, otherwise the expense. A click
            // opens the task details with the "files" tag, or the expense details.
            parent.setText(getString(task == null ? R.string.spending : R.string.task));
            parentTitle.setText(task == null ? spending.title : task.title);
            parentContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        if (task != null)
                            ((MainProjectFlow) getParentFragment()).showTaskDetails(task, null, "files");
                        else
                            ((MainProjectFlow) getParentFragment()).showFullScreenExpenseDetails(spending);
                    }
                }
            });
        }

        // Delete starts visible and each check below can only hide it. It is hidden for an
        // archived file, for a task that is not declined, in progress or new, or for an expense
        // that is archived or whose task is in none of those states. Example: a file on a task in
        // none of those three states loses the button even when the file itself is not archived.
        View delete = v.findViewById(R.id.delete);
        if (file.isArchived()) {
            delete.setVisibility(View.GONE);
        }
        if (task != null && (!task.isDeclined() && !task.isInProgress() && !task.isNew())) {
            delete.setVisibility(View.GONE);
        }
        if (spending != null) {
            ReTask spendingTask = spending.getTask();
            if (spending.isArchived() || (!spendingTask.isNew() && !spendingTask.isInProgress() && !spendingTask.isDeclined())) {
                delete.setVisibility(View.GONE);
            }
        }
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showDeleteConfirmation(getActivity(), getString(R.string.delete_file), new DialogUtils.DialogCallback() {
                    @Override
                    public void onAccepted() {
                        showProgress(true);
                        // The progress view stays up until the callback runs. Success removes the
                        // file from the shared holder before the parent refreshes its list, so the
                        // refreshed list no longer shows it.
                        ApiManager.getInstance().deleteFile(file.id, new ApiRequestCallback() {
                            @Override
                            public void onApiRequestResult(ApiResponse response) {
                                showProgress(false);
                                if (ResponseStatus.isSuccess(response.code)) {
                                    CurrentProjectHolder.getInstance().deleteFile(file);
                                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                                        ((MainProjectFlow) getParentFragment()).onFileListChanged();
                                        // After a file that belongs to an expense is deleted, the
                                        // expense details are shown again.
                                        if (spending !=null)
                                            ((MainProjectFlow) getParentFragment()).showFullScreenExpenseDetails(spending);
                                    }
                                } else if (getView() != null) {
                                    // A failure shows a snackbar only while this fragment still
                                    // has a view.
                                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_deleting_file));
                                }
                            }
                        });
                    }
                });
            }
        });
        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBackPressedEvent();
            }
        });
        // The print button works without a local copy, because printFile downloads first when
        // needed.
        v.findViewById(R.id.print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printFile();
            }
        });
        // Registering here lets the parent route its back press to this fragment, and
        // OnBackPressedEvent clears the registration.
        if (getParentFragment() instanceof MainProjectFlow)
            ((MainProjectFlow) getParentFragment()).fullScreenChildBackPressedListener = this;
        return v;
    }

    /**
     * Always reports the press as handled. It pops the top back-stack entry immediately, and when
     * one fragment remains in the manager the parent leaves full-screen mode. Then the parent's
     * listener is cleared. With no fragment manager, nothing is popped.
     */
    @Override
    public boolean OnBackPressedEvent() {
        FragmentManager fm = getFragmentManager();
        if (fm == null)
            return true;
        // The pop detaches this fragment, so the parent is taken before it.
        Fragment parent = getParentFragment();
        fm.popBackStackImmediate();
        if (fm.getFragments().size() == 1 && parent instanceof MainProjectFlow)
            ((MainProjectFlow) parent).hideFullScreen();
        ((MainProjectFlow) parent).fullScreenChildBackPressedListener = null;
        return true;
    }

    private void showProgress(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a content URI through the FileProvider authority, so the viewing app gets read access
     * to this one file. The file's content type picks which apps match. When no activity can
     * handle the intent, a snackbar is shown instead of starting one.
     */
    private void openFile() {
        File fileLoc = new File(file.localFilePath);
        Uri path = FileProvider.getUriForFile(getContext(), "llc.mis.progres.provider", fileLoc);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, file.contentType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (getContext()!= null && intent.resolveActivity(getContext().getPackageManager()) == null)
            Snackbar.make(getView(), getString(R.string.no_app_to_open_file), Snackbar.LENGTH_LONG).show();
        else
            startActivity(intent);
    }

    /** Downloads the file, then prints it or opens it. */
    private void loadFile(final boolean print) {
        showProgress(true);
        ApiManager.getInstance().loadFile(file, new ApiRequestCallback() {
            @Override
            public void onApiRequestResult(ApiResponse response) {
                showProgress(false);
                if (ResponseStatus.isSuccess(response.code)) {
                    // The response's extra replaces the current record, so later calls see the
                    // downloaded record's local path. The parent is told of it too.
                    file = (ReFile) response.extra;
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow)
                        ((MainProjectFlow) getParentFragment()).onFileLoaded(file);
                    // A screen left during the download opens nothing.
                    if (print)
                        printFile();
                    else if (getContext() != null)
                        openFile();
                } else if (getView() != null) {
                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_loading_file));
                }
            }
        });
    }

    /** The adapter prints the local copy, so a file without one is downloaded first. */
    private void printFile() {
        // A stored path counts only if the file exists. Otherwise loadFile(true) downloads it and
        // calls back here to print.
        if (RStringUtils.isEmpty(file.localFilePath) || !new File(file.localFilePath).exists()) {
            loadFile(true);
        } else if (getContext() != null) {
            PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
            String jobName = "ProGres Document";
            // Null attributes let the print framework use its defaults. The framework then drives
            // the adapter through onLayout and onWrite.
            printManager.print(jobName, new ProgresPrintDocumentAdapter(), null);
        }
    }

    /**
     * Passes the local file's bytes through unchanged as the print output. The PrintedPdfDocument
     * created in onLayout only has to be released in onWrite.
     */
    class ProgresPrintDocumentAdapter extends PrintDocumentAdapter
    {
        /**
         * Page size in points, set by onLayout from the chosen media size.
         */
        int pageHeight;
        int pageWidth;
        /**
         * Created in each onLayout from the new attributes, then closed and cleared by onWrite.
         */
        PrintedPdfDocument myPdfDocument;
        // We'll calculate this ourselves, and write in onLayout
        int totalpages;


        // Write the document:
        @Override
        public void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal, final WriteResultCallback callback)
        {
            // Copy the local file to the print destination in chunks
            try {
                FileInputStream in = new FileInputStream(new File(file.localFilePath));
                FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                byte[] buf = new byte[16384];
                int size;
                // Writes each chunk read until read returns -1 at end of file or the cancellation
                // signal is set. A zero-length file writes nothing and still finishes.
                while ((size = in.read(buf)) >= 0 && !cancellationSignal.isCanceled())
                    out.write(buf, 0, size);
            }catch (Exception e) {
                // Any failure while opening or copying is reported through onWriteFailed and the
                // method returns, so onWriteFinished is not called for that write.
                e.printStackTrace();
                callback.onWriteFailed(e.toString());
                return;
            } finally {
                // This runs on success and on failure. The document created in onLayout is
                // released; a further onWrite on the same layout (preview, then print) finds it
                // already released.
                if (myPdfDocument != null)
                    myPdfDocument.close();
                myPdfDocument = null;
            }
            // Reports the requested ranges as written, although the whole file was copied whatever
            // pages were asked for.
            callback.onWriteFinished(pages);
        }

        /**
         * Checks whether a page index lies in any of the inclusive ranges; an empty array gives
         * false. Example: ranges 0-1 and 4-6 contain page 5 but not page 3.
         */
        private boolean pageInRange(PageRange[] pageRanges, int page)
        {
            for (int i = 0; i<pageRanges.length; i++)
            {
                if ((page >= pageRanges[i].getStart()) && (page <= pageRanges[i].getEnd()))
                    return true;
            }
            return false;
        }

        /**
         * Draws a sample page: a heading with the 1-based number, a line of text at fixed margins,
         * and a circle of radius 150 at the page centre, red on even numbers and green on odd.
         * Example: index 0 draws "Page 1" with a green circle.
         */
        private void drawPage(PdfDocument.Page page, int pagenumber) {
            Canvas canvas = page.getCanvas();

            pagenumber++; // Make sure page numbers start at 1

            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(40);
            canvas.drawText( "Test Print Document Page " + pagenumber, 54, 72, paint);

            // For simplicity, we'll use a constant left and top margin,
            // but these may also have been calculated in onLayout
            paint.setTextSize(14);
            canvas.drawText("This is some test content to verify that custom document printing works", 54, 107, paint );

            // Here so we can see that the pages have different content
            if (pagenumber%2 == 0)
                paint.setColor(Color.RED);
            else
                paint.setColor(Color.GREEN);
            PdfDocument.PageInfo pageInfo = page.getInfo();
            canvas.drawCircle(pageInfo.getPageWidth()/2, pageInfo.getPageHeight()/2, 150, paint);
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
        {
            // A new document is made on every layout pass and replaces any earlier one.
            myPdfDocument = new PrintedPdfDocument(getContext(), newAttributes);

            totalpages=computePageCount(newAttributes);

            // Converts mils (thousandths of an inch) to points at 72 per inch using integer math.
            // A media height of 11000 mils gives 11 * 72 = 792.
            pageHeight =
                    newAttributes.getMediaSize().getHeightMils()/1000 * 72;
            pageWidth =
                    newAttributes.getMediaSize().getWidthMils()/1000 * 72;

            // Cancellation is checked only after the document and sizes are set up. A cancelled
            // pass reports onLayoutCancelled and nothing else.
            if (cancellationSignal.isCanceled() )
            {
                callback.onLayoutCancelled();
                return;
            }
            // The page count is left unknown to the print system, and true marks the content as
            // changed, so the framework asks for a fresh write.
            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("print_output.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
            callback.onLayoutFinished(pdi, true);
        }

        private int computePageCount(PrintAttributes printAttributes)
        {
            return (int)Math.ceil(1/(!printAttributes.getMediaSize().isPortrait()?6:4));
        }
    }
}

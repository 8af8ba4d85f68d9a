/*
 * Shows one expense's details full screen and uploads files attached to it. onCreateView binds the
 * views and listeners, then updateUI fills in status, prices, due date and quantity from the
 * expense field. Edit and buy open child fragments in childContainer, and onExpenseUpdated later
 * swaps in the changed expense and redraws. The add tile in the horizontal file list opens a
 * source dialog. Camera, image-picker and file-picker results arrive in onActivityResult or
 * onPictureTaken and become chosenFiles. uploadChosenFiles then sends them through a queue, one
 * request at a time, and each success replaces expense with the server's copy, which the adapter
 * reads its docs from.
 */
package llc.mis.progres.project.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.vincent.filepicker.activity.ImagePickActivity;
import com.vincent.filepicker.activity.NormalFilePickActivity;
import com.vincent.filepicker.filter.entity.ImageFile;
import com.vincent.filepicker.filter.entity.NormalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import llc.mis.progres.CameraFragment;
import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.RCameraListener;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ProgressCountingBody;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.files.SwiperFragment;
import llc.mis.progres.project.tasks_section.FileToUpload;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.RFileUtil;
import llc.mis.progres.util.RNumbersUtil;
import llc.mis.progres.util.UsersUtil;

/**
 * Registers as the parent flow's back listener and as the camera listener, so it gets both back
 * presses and in-app camera results.
 */
public class ExpenseDetailsFragment extends Fragment implements OnBackPressedListener, RCameraListener {

    /**
     * Set only by newInstance and not kept in the fragment's arguments, so a fragment rebuilt by
     * the system starts with null here; onCreateView handles that case by resetting the flow.
     */
    ReExpense expense;
    TextView actualPrice;
    TextView plannedPrice;
    LayoutInflater inflater;
    TextView taskName;
    ViewGroup container;
    TextView date;
    TextView title;
    SpendingFilesAdapter adapter;
    TextView category;
    RecyclerView filesList;
    TextView amount;
    TextView state;
    TextView filesCount;
    TextView progressPercent;
    View actualPriceContainer;
    View progress;
    View uploadCancel;
    ProgressBar progressIndicator;
    View buy;
    View edit;
    View authorContainer;
    TextView authorInitials;
    TextView authorName;
    View taskContainer;
    View cameraContainer;
    Dialog fileSourceDialog;
    /**
     * Replaced by each pick or camera result; uploadChosenFiles copies it into the queue.
     */
    ArrayList<FileToUpload> chosenFiles;
    File chosenFile;
    /**
     * Total files in the current batch, shown as the denominator of the "n/total" label.
     */
    int uploadingFilesCount;
    /**
     * Increased before each upload starts, so the first file shows 1/total rather than 0/total.
     */
    int currentFileCounter;
    /**
     * Rebuilt for each batch. Emptying it makes the next uploadFile call end the batch instead of
     * sending another file.
     */
    Queue<FileToUpload> filesForUploadQueue;
    /**
     * MediaStore entry reserved by startCamera; onActivityResult resolves it to a file path for
     * request 222.
     */
    Uri mPhotoUri;
    String uploadingFileType;
    View childContainer;

    public static ExpenseDetailsFragment newInstance(ReExpense spending) {
        ExpenseDetailsFragment fragment = new ExpenseDetailsFragment();
        fragment.expense = spending;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        // Inflated before the null check, so a layout is returned even when there is no expense to
        // show.
        final View view = inflater.inflate(R.layout.spending_details, container, false);

        // With no expense, no views are bound and no listeners are set; the parent flow is asked
        // to reset instead.
        if (expense == null) {
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).resetStart();
            }
            return view;
        }

        actualPriceContainer = view.findViewById(R.id.actual_price_container);
        cameraContainer = view.findViewById(R.id.camera_container);
        childContainer = view.findViewById(R.id.child_container);

        progress = view.findViewById(R.id.progress);
        progressIndicator = view.findViewById(R.id.progress_indicator);
        filesCount = view.findViewById(R.id.files_count);
        progressPercent = view.findViewById(R.id.progress_percent);

        uploadCancel = view.findViewById(R.id.cancel);
        uploadCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while an upload batch is showing progress.
                if (progress != null && progress.getVisibility() == View.VISIBLE) {
                    showProgress(false);
                    // Cleared before the request is cancelled, so any callback that calls
                    // uploadFile afterwards finds nothing left and finishes the batch.
                    filesForUploadQueue.clear();
                    ApiManager.getInstance().cancelRequest(ApiManager.UPLOAD_EXPENSE_FILE);
                }
            }
        });

        buy = view.findViewById(R.id.bought);

        date = view.findViewById(R.id.date);
        title = view.findViewById(R.id.title);
        category = view.findViewById(R.id.category);
        state = view.findViewById(R.id.state);
        amount = view.findViewById(R.id.amount);
        actualPrice = view.findViewById(R.id.actual_price);
        plannedPrice = view.findViewById(R.id.planned_price);

        String authorName = UsersUtil.getUserName(expense.authorId);
        authorInitials = view.findViewById(R.id.initials);
        this.authorName = view.findViewById(R.id.author_name);
        authorContainer = view.findViewById(R.id.author_container);
        // Initials are the uppercased first character of the name. An empty name hides the whole
        // author block.
        if (authorName.length() > 0) {
            authorInitials.setText(authorName.substring(0, 1).toUpperCase());
            this.authorName.setText(authorName);
        } else {
            authorInitials.setVisibility(View.GONE);
            this.authorName.setVisibility(View.GONE);
            authorContainer.setVisibility(View.GONE);
        }
        authorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    // The current user's own expense opens their own profile; any other author
                    // opens that member's profile.
                    if (expense.authorId == User.getInstance().getId()) {
                        ((MainProjectFlow) getParentFragment()).showFullScreenProfileFragment(expense);
                    } else {
                        ReUser reUser = UsersUtil.getUserById(expense.authorId);
                        ((MainProjectFlow) getParentFragment()).showFullScreenTeamMemberProfile(reUser, expense);
                    }
                }
            }
        });

        taskName = view.findViewById(R.id.task);
        final ReTask expenseTask = CurrentProjectHolder.getInstance().getTask(expense.taskId);
        // When the task is not found, the label shows the R.string.delete text, and tapping the
        // row does nothing because expenseTask is null.
        if (expenseTask != null) {
            taskName.setText(expenseTask.title);
        } else {
            taskName.setText(getString(R.string.delete));
        }
        taskContainer = view.findViewById(R.id.task_container);
        taskContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow && expenseTask != null) {
                    ((MainProjectFlow) getParentFragment()).showTaskDetails(expenseTask, null, null);
                }
            }
        });

        filesList = view.findViewById(R.id.files_list);
        // Horizontal list: the attached files followed by the add tile.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        filesList.setLayoutManager(layoutManager);
        adapter = new SpendingFilesAdapter();
        filesList.setAdapter(adapter);

        edit = view.findViewById(R.id.edit);

        // Archived expenses keep the edit button's space but hide it; all others wire it to
        // showEdit.
        if (expense != null && expense.isArchived()) {
            view.findViewById(R.id.edit).setVisibility(View.INVISIBLE);

        } else {
            filesList.setLayoutManager(layoutManager);
            adapter = new SpendingFilesAdapter();
            filesList.setAdapter(adapter);

            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showEdit();
                }
            });
        }

        if (expenseTask != null) {
            // Runs after the archived check, so a linked task that is not new, in progress or
            // declined removes the edit button even on a non-archived expense.
            if (!expenseTask.isInProgress() && !expenseTask.isNew() && !expenseTask.isDeclined()) {
                edit.setVisibility(View.GONE);
            }
        }


        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Makes the parent route back presses to OnBackPressedEvent while this screen is shown.
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).fullScreenChildBackPressedListener = this;
        }

        updateUI();

        return view;
    }

    /**
     * Returning true consumes the press. Back is ignored during an upload, an open child panel is
     * closed first, and false lets the parent handle the press.
     */
    @Override
    public boolean OnBackPressedEvent() {
        if (progress.getVisibility() == View.VISIBLE) {
            return true;
        }
        if (childContainer.getVisibility() == View.VISIBLE) {
            childContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * The state is chosen in this order: completed, then archived, then planned, so a completed
     * expense never shows the archived label. The buy action is wired only for planned expenses.
     * Because this also runs after an update, views hidden on an earlier pass, such as the date,
     * are not shown again.
     */
    private void updateUI() {
        if (expense.isCompleted()) {
            buy.setVisibility(View.GONE);
            state.setBackground(getResources().getDrawable(R.drawable.bg_green_rounded));
            state.setText(getString(R.string.bought));
            // The actual price appears only when it is finite and above zero; 0 or NaN leaves the
            // container as the layout sets it.
            if (!Float.isNaN(expense.priceActual) && !Float.isInfinite(expense.priceActual) && expense.priceActual > 0) {
                actualPriceContainer.setVisibility(View.VISIBLE);
                actualPrice.setText(RNumbersUtil.getModifiedPrice(expense.priceActual));
            }
        } else if (expense.isArchived()) {
            buy.setVisibility(View.GONE);
            state.setBackground(getResources().getDrawable(R.drawable.bg_green_rounded));
            state.setText(getString(R.string.state_archived));
            if (!Float.isNaN(expense.priceActual) && !Float.isInfinite(expense.priceActual) && expense.priceActual > 0) {
                actualPriceContainer.setVisibility(View.VISIBLE);
                actualPrice.setText(RNumbersUtil.getModifiedPrice(expense.priceActual));
            }
        } else {
            state.setText(getString(R.string.in_expenses_plan));
            state.setBackground(getResources().getDrawable(R.drawable.bg_orange_rounded));
            buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBuy();
                }
            });
        }

        // A due date stored as the literal text "null" is treated the same as a missing one.
        if (expense.dueDate != null && !expense.dueDate.equals("null")) {
            date.setText(getString(R.string.buy_before) + " " + DateTimeUtils.dateToReadableTask(expense.dueDate));
        } else {
            date.setVisibility(View.GONE);
        }
        title.setText(expense.title);
        category.setText(ReExpense.getReadableCategory(expense.category));
        // A zero quantity leaves the amount view unchanged. Otherwise it shows the quantity, a
        // space, then the measure.
        if (expense.quantity != 0) {
            amount.setText("" + expense.quantity + " " + expense.measure);
        }
        plannedPrice.setText(RNumbersUtil.getModifiedPrice(expense.pricePlanned));
    }

    private void showProgress(boolean isShown) {
        progress.setVisibility(isShown ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses replace, so the edit or buy panel never stacks on top of another child panel. The panel
     * stays open until onExpenseUpdated or a back press hides it.
     */
    private void showEdit() {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.child_container, EditExpenseFragment.newInstance(expense))
                .commit();
        childContainer.setVisibility(View.VISIBLE);
    }

    private void showBuy() {
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.child_container, CompleteExpenseFragment.newInstance(expense))
                .commit();
        childContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws from the new expense, closes the child panel and tells the parent the list changed,
     * passing false where onExpenseDeleted passes true.
     */
    public void onExpenseUpdated(ReExpense expense) {
        this.expense = expense;
        updateUI();
        childContainer.setVisibility(View.GONE);
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).onSpendingsListChanged(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored. Request 11 is the image picker and 222 the system
        // camera. Any other code, including the file picker's 12, is read as a document-picker
        // result.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 11) {
                List<ImageFile> list = data.getParcelableArrayListExtra("ResultPickImage");
                chosenFiles = new ArrayList<>();
                // An empty pick leaves chosenFiles empty. The upload then ends at once: progress
                // is hidden and the parent is notified.
                if (list != null && list.size() > 0) {
                    for (int idx = 0; idx < list.size(); idx++) {
                        File file = new File(list.get(idx).getPath());
                        final FileToUpload fileToUpload = new FileToUpload();
                        fileToUpload.type = "IMAGE";
                        fileToUpload.file = file;
                        chosenFiles.add(fileToUpload);
                    }
                }
            } else if (requestCode == 222) {
                String realPathFromURI = RFileUtil.getRealPathFromURI(mPhotoUri);

                // If the camera shot cannot be resolved to a path, nothing is uploaded and
                // progress is never shown.
                if (realPathFromURI == null) {
                    return;
                }

                File image = new File(realPathFromURI);

                chosenFiles = new ArrayList<>();
                final FileToUpload fileToUpload = new FileToUpload();
                fileToUpload.type = "PHOTO";
                fileToUpload.file = image;
                chosenFiles.add(fileToUpload);
            } else {
                List<NormalFile> list = data.getParcelableArrayListExtra("ResultPickFILE");
                chosenFiles = new ArrayList<>();
                if (list != null && list.size() > 0) {
                    for (int idx = 0; idx < list.size(); idx++) {
                        File file = new File(list.get(idx).getPath());
                        final FileToUpload fileToUpload = new FileToUpload();
                        fileToUpload.type = "DOCUMENT";
                        fileToUpload.file = file;
                        chosenFiles.add(fileToUpload);
                    }
                }
            }

            uploadChosenFiles();
        }
    }

    /**
     * Takes a snapshot of chosenFiles, so a later pick cannot change the batch already under way.
     */
    private void uploadChosenFiles() {
        showProgress(true);

        filesForUploadQueue = new ConcurrentLinkedQueue<>();
        filesForUploadQueue.addAll(chosenFiles);
        uploadingFilesCount = chosenFiles.size();
        currentFileCounter = 0;

        uploadFile();
    }

    public void onExpenseDeleted() {
        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).onSpendingsListChanged(true);
        }
    }

    /**
     * Sends one file, and its callback calls this method again for the next one, so only one
     * request is in flight at a time. For example, with 3 files the label shows 1/3, 2/3 and 3/3,
     * and a fourth call finds the queue empty and ends the batch.
     */
    private void uploadFile() {
        if (filesForUploadQueue != null && filesForUploadQueue.size() != 0) {
            currentFileCounter++;
            filesCount.setText("" + currentFileCounter + "/" + uploadingFilesCount);
            progressPercent.setText("0%");
            progressIndicator.setProgress(0);

            final FileToUpload f = filesForUploadQueue.poll();

            ApiManager.getInstance().uploadFileToExpense(expense.id, f.file,
                    new ApiRequestCallback() {
                        @Override
                        public void onApiRequestResult(ApiResponse response) {
                            if (ResponseStatus.isSuccess(response.code)) {
                                // Only camera photos and gallery images log analytics events;
                                // documents log none.
                                if (f.type.equals("PHOTO")) {
                                    EventsLogger.getFirebaseAnalytics().logEvent("make_photo_check", EventsLogger.createUserEventBundle());
                                } else if (f.type.equals("IMAGE")) {
                                    EventsLogger.getFirebaseAnalytics().logEvent("add_photo_check", EventsLogger.createUserEventBundle());
                                }
                                // The server's copy of the expense replaces the local one, so the
                                // adapter's count already includes the new file, the last of the
                                // docs, just before the add tile.
                                expense = (ReExpense) response.extra;

                                if (adapter != null) {
                                    // Uses the new expense's docs, so the index lands just before
                                    // the add tile.
                                    adapter.notifyItemInserted(expense.getDocs().size() - 1);
                                }

                                uploadFile();
                            } else if (response.code != 445) {
                                if (getView() != null) {
                                    DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_creating_file));
                                }
                                uploadFile();
                            }
                        }
                    },
                    new ProgressCountingBody.BodyCountListener() {
                        @Override
                        public void onProgress(final int progress) {
                            // Upload progress can be reported off the main thread, so it is posted
                            // to the UI thread, and it is skipped once the fragment is detached.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressPercent.setText("" + progress + "%");
                                        progressIndicator.setProgress(progress);
                                    }
                                });
                            }
                        }
                    }
            );
        } else {
            // Runs when the queue is empty, either because the batch finished or because it was
            // cancelled; the parent then gets the latest expense.
            showProgress(false);
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).onExpenseFileListChanged(expense);
            }
        }
    }

    private void startCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no installed app handles image capture, the in-app CameraFragment is used instead.
        if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
            // Reserve a MediaStore entry for the camera to write the photo into
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));
            startActivityForResult(takePictureIntent, 222);
        } else {
            startCustomCamera();
        }
    }

    /**
     * The fragment is added rather than replaced; closeCamera removes whatever fragment sits in
     * camera_container.
     */
    private void startCustomCamera() {
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.camera_container, CameraFragment.newInstance())
                .commit();
        cameraContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeCamera() {
        cameraContainer.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentById(R.id.camera_container)).commit();
    }

    /**
     * An in-app camera shot is uploaded like a system camera shot.
     */
    @Override
    public void onPictureTaken(File pictureFile) {
        closeCamera();
        chosenFiles = new ArrayList<>();
        FileToUpload fileToUpload = new FileToUpload();
        fileToUpload.type = "PHOTO";
        fileToUpload.file = pictureFile;
        chosenFiles.add(fileToUpload);
        uploadChosenFiles();
    }

    /**
     * One holder type serves both layouts; only file rows use its views.
     */
    class SpendingFileHolder extends RecyclerView.ViewHolder {

        TextView extension;
        ImageView image;
        View extData;

        public SpendingFileHolder(View itemView) {
            super(itemView);
            extension = itemView.findViewById(R.id.extension);
            image = itemView.findViewById(R.id.image);
            extData = itemView.findViewById(R.id.file_data);
        }
    }

    /**
     * Positions 0 to docs size minus 1 map to expense docs, and the extra last position is the add
     * tile unless the expense is archived.
     */
    class SpendingFilesAdapter extends RecyclerView.Adapter<SpendingFileHolder> {

        @Override
        public int getItemViewType(int position) {
            // For example, 2 docs on a non-archived expense give a count of 3, and position 2
            // becomes type 2, the add tile.
            if (position == getItemCount() - 1 && !expense.isArchived()) {
                return 2;
            }
            return 1;
        }

        @NonNull
        @Override
        public SpendingFileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.spending_file_item, parent, false);
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.spending_file_add_item, parent, false);
            }
            return new SpendingFileHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull SpendingFileHolder holder, int position) {
            if (holder.getItemViewType() == 2) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A new dialog is built on each tap and kept in fileSourceDialog, so each
                        // source button can dismiss it before starting its action.
                        AlertDialog.Builder builderDialog = new AlertDialog.Builder(getContext());
                        builderDialog.setTitle(getString(R.string.fileType));
                        View layout = getLayoutInflater().inflate(R.layout.file_type_dialog, null);
                        layout.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fileSourceDialog.dismiss();
                                startCamera();
                            }
                        });
                        layout.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fileSourceDialog.dismiss();
                                Intent i = new Intent(getContext(), ImagePickActivity.class);
                                // Asks the image picker for at most five images.
                                i.putExtra("MaxNumber", 5);
                                startActivityForResult(i, 11);
                            }
                        });
                        layout.findViewById(R.id.file).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fileSourceDialog.dismiss();
                                Intent intent1 = new Intent(getContext(), NormalFilePickActivity.class);
                                intent1.putExtra("MaxNumber", 5);
                                // Limits the document picker to these extensions. Request 12 falls
                                // into the else branch of onActivityResult.
                                intent1.putExtra("Suffix", new String[]{"pdf", "docx", "doc", "txt", "xls", "xlsx", "csv"});
                                startActivityForResult(intent1, 12);
                            }
                        });
                        builderDialog.setView(layout);
                        fileSourceDialog = builderDialog.create();
                        fileSourceDialog.show();
                    }
                });
            } else {
                // The position is used directly as the docs index; this holds because the add tile
                // is always the last position.
                final ReFile spendingFile = expense.getDocs().get(position);
                // A content type containing "image" loads a preview with Picasso. Anything else
                // shows its extension text instead, with the image left invisible.
                if (spendingFile.contentType.contains("image")) {
                    holder.image.setVisibility(View.VISIBLE);
                    holder.extData.setVisibility(View.GONE);
                    Picasso.get()
                            .load(spendingFile.previewUrl)
                            .into(holder.image);
                } else {
                    holder.extData.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.INVISIBLE);
                    holder.extension.setText(spendingFile.getExtension());
                }


                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Images open a swiper over all docs of the expense; other files open the
                        // parent's full-screen file details.
                        if (spendingFile.contentType.contains("image")) {
                            SwiperFragment.newInstance(spendingFile, expense.getDocs(), inflater, container, getContext(), getParentFragment())
                                    .createSwiper();

                        } else if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                            ((MainProjectFlow) getParentFragment()).showFullscreenFileDetails(expense, spendingFile, true);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Archived expenses get no add tile; a null docs list yields only the tile, or no
            // items at all when archived.
            int size = expense.isArchived() ? 0 : 1;
            if (expense.getDocs() == null) {
                return size;
            }
            return expense.getDocs().size() + size;
        }
    }
}

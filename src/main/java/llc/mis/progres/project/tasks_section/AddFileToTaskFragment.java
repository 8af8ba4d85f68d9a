/*
 * Lets the user collect images, camera photos and documents and then upload them one by one to a
 * task. Results from the image picker (request 11), the system camera (222), the document picker
 * and the in-app CameraFragment all become FileToUpload entries in chosenFiles, which
 * AddedFileAdapter lists. Pressing save copies chosenFiles into a queue, and uploadFile drains
 * that queue: each finished upload starts the next one, and an empty queue tells a MainProjectFlow
 * parent that the file list changed. Without a task from newInstance, the user picks one from a
 * dialog of stages and tasks, and save is first activated only when a task is set and at least one
 * file has been added.
 */
package llc.mis.progres.project.tasks_section;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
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
import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;
import llc.mis.progres.RCameraListener;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ProgressCountingBody;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.expenses.ParentTaskListHolder;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.PermissionDialogCreator;
import llc.mis.progres.util.RFileUtil;
import llc.mis.progres.widgets.RoundedBlueTextView;

/**
 * A simple {@link Fragment} subclass.
 */
public class AddFileToTaskFragment extends Fragment implements RCameraListener {
    ProgressBar progressIndicator;
    TextView filesCount;
    TextView progressPercent;
    View uploadCancel;
    /**
     * Overlay that holds the upload progress views; the cancel button uses its visibility to tell
     * whether an upload run is active.
     */
    View progress;
    View cameraContainer;
    AutoCompleteTextView chosenTask;
    View addFileButton;
    RoundedBlueTextView saveFile;
    RecyclerView addedFileList;
    /**
     * Kept in a field so that the source buttons inside the dialog can dismiss it before they
     * launch a picker or the camera.
     */
    Dialog fileSourceDialog;
    /**
     * Kept in a field so that a task row click in TasksItemsAdapter can close the dialog.
     */
    Dialog parentTasksDialog;

    /**
     * Created lazily by the first added file and null until then; AddedFileAdapter counts null as
     * an empty list.
     */
    ArrayList<FileToUpload> chosenFiles;
    /**
     * Built again on every save click from the current chosenFiles; uploadFile polls it, and the
     * cancel button clears it.
     */
    Queue<FileToUpload> filesForUploadQueue;
    /**
     * Flat list in which stage headers (entries with a null task) and tasks are interleaved;
     * TasksItemsAdapter renders both kinds.
     */
    List<ParentTaskListHolder> allTasksObject;

    /**
     * Target of every upload, because uploadFile reads task.id; it is set either by newInstance or
     * by a row click in the task dialog.
     */
    ReTask task;
    /**
     * True only when newInstance received a task, so it stays false when the task is chosen later;
     * it decides which analytics event names uploadFile logs.
     */
    boolean fromTask;

    /**
     * Total shown after the slash in the counter label, taken once per save click.
     */
    int uploadingFilesCount;
    /**
     * Counts upload attempts, failed ones included, and is shown before the slash.
     */
    int currentFileCounter;


    public AddFileToTaskFragment() {
    }

    /**
     * A non-null task fixes the target and marks the screen as opened from a task; a null task
     * leaves the choice to the user.
     */
    public static AddFileToTaskFragment newInstance(ReTask task) {
        AddFileToTaskFragment fragment = new AddFileToTaskFragment();
        fragment.task = task;
        if (task != null) fragment.fromTask = true;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.file_add_task, container, false);
        progress = v.findViewById(R.id.progress);
        progressIndicator = v.findViewById(R.id.progress_indicator);
        filesCount = v.findViewById(R.id.files_count);
        progressPercent = v.findViewById(R.id.progress_percent);
        uploadCancel = v.findViewById(R.id.cancel);
        uploadCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only while a run is visible. Clearing the queue means the next uploadFile
                // call finds nothing left, and cancelRequest stops the request that is in flight.
                if (progress != null && progress.getVisibility() == View.VISIBLE) {
                    showLoading(false);
                    filesForUploadQueue.clear();
                    ApiManager.getInstance().cancelRequest(ApiManager.UPLOAD_TASK_FILE);
                }
            }
        });
        cameraContainer = v.findViewById(R.id.camera_container);
        allTasksObject = CurrentProjectHolder.getInstance().getCurrentUsedProject().getAllTasksWithStages();
        chosenTask = v.findViewById(R.id.task_name);
        // With a fixed task the field only shows its title: its drawables are removed and no click
        // listener is set, so the target can't be changed.
        if (task != null) {
            chosenTask.setText(task.title);
            chosenTask.setCompoundDrawables(null, null, null, null);
            chosenTask.setTextColor(getResources().getColor(R.color.dark_blue_text_color_opaque));
        } else {
            chosenTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is built again on each click. A null or empty task list shows a
                    // snackbar instead.
                    if (allTasksObject != null && allTasksObject.size() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        View tasksList = getLayoutInflater().inflate(R.layout.parent_tasks_list, null);
                        RecyclerView list = tasksList.findViewById(R.id.list);
                        list.setLayoutManager(new LinearLayoutManager(getActivity()));
                        list.setAdapter(new TasksItemsAdapter());
                        builder.setView(tasksList);
                        parentTasksDialog = builder.create();
                        parentTasksDialog.show();
                    } else
                        Snackbar.make(getView(), getString(R.string.no_tasks_in_progress), Snackbar.LENGTH_LONG).show();
                }
            });
        }
        addedFileList = v.findViewById(R.id.added_files_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        addedFileList.setLayoutManager(layoutManager);
        addFileButton = v.findViewById(R.id.add_file_button);
        addFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This dialog uses the framework AlertDialog, while the task dialog uses the
                // androidx one.
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                builder.setTitle(getString(R.string.fileType));
                View dialogView = getLayoutInflater().inflate(R.layout.file_type_dialog, null);
                dialogView.findViewById(R.id.camera).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileSourceDialog.dismiss();
                        checkPermissionAndStartCamera();

                    }
                });
                dialogView.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileSourceDialog.dismiss();
                        Intent intent = new Intent(getContext(), ImagePickActivity.class);
                        // Set maximum number of images.
                        intent.putExtra("MaxNumber", 5);
                        // Request code 11 routes the result to the image branch of
                        // onActivityResult.
                        startActivityForResult(intent, 11);
                    }
                });
                dialogView.findViewById(R.id.file).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fileSourceDialog.dismiss();
                        Intent intent = new Intent(getContext(), NormalFilePickActivity.class);
                        intent.putExtra("MaxNumber", 5);
                        // Only these extensions are offered. Request 12 falls into the final else
                        // branch of onActivityResult.
                        intent.putExtra("Suffix", new String[]{"pdf", "docx", "doc", "txt", "xls", "xlsx", "csv"});
                        startActivityForResult(intent, 12);
                    }
                });
                builder.setView(dialogView);
                fileSourceDialog = builder.create();
                fileSourceDialog.show();
            }
        });
        saveFile = v.findViewById(R.id.save_file);
        saveFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The total is fixed before any upload because successful uploads remove entries
                // from chosenFiles. For example, 3 files give the labels 1/3, 2/3 and 3/3.
                uploadingFilesCount = chosenFiles.size();
                currentFileCounter = 0;
                showLoading(true);
                filesForUploadQueue = new ConcurrentLinkedQueue<>();
                // The queue holds the same FileToUpload objects as chosenFiles, so a success can
                // remove exactly the uploaded entry from the visible list while the queue drains
                // on its own.
                filesForUploadQueue.addAll(chosenFiles);
                uploadFile();
            }
        });
        // Starts inactive; updateChosenFiles or a task row click activates it.
        saveFile.setActivatable(false);

        v.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        return v;

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Ignores requests that do not come back successfully.
        if (resultCode == Activity.RESULT_OK) {
            ArrayList<ImageFile> imageList;
            ArrayList<NormalFile> filesList;
            // Code 11 is the image picker and 222 is the system camera; any other code, 12
            // included, is read as a document picker result.
            if (requestCode == 11) {
                imageList = data.getParcelableArrayListExtra("ResultPickImage");
                if (chosenFiles == null)
                    chosenFiles = new ArrayList<>();
                if (imageList != null && imageList.size() > 0) {
                    for (int i = 0; i < imageList.size(); i++) {
                        File file = new File(imageList.get(i).getPath());
                        FileToUpload fileToUpload = new FileToUpload();
                        fileToUpload.file = file;
                        fileToUpload.type = "IMAGE";
                        chosenFiles.add(fileToUpload);
                    }
                    updateChosenFiles();
                }
            } else if (requestCode == 222) {
                // The camera app wrote the photo to mPhotoUri, set in startOutCamera, so the data
                // intent is not read. If no path can be resolved, the photo is not added.
                String imagePath = RFileUtil.getRealPathFromURI(mPhotoUri);
                if (imagePath == null) {
                    return;
                }
                File file = new File(imagePath);
                if (chosenFiles == null)
                    chosenFiles = new ArrayList<>();
                FileToUpload fileToUpload = new FileToUpload();
                fileToUpload.file = file;
                fileToUpload.type = "PHOTO";
                chosenFiles.add(fileToUpload);
                updateChosenFiles();
            } else {
                filesList = data.getParcelableArrayListExtra("ResultPickFILE");
                if (chosenFiles == null)
                    chosenFiles = new ArrayList<>();
                if (filesList != null && filesList.size() > 0) {
                    for (int i = 0; i < filesList.size(); i++) {
                        File file = new File(filesList.get(i).getPath());
                        FileToUpload fileToUpload = new FileToUpload();
                        fileToUpload.file = file;
                        fileToUpload.type = "DOCUMENT";
                        chosenFiles.add(fileToUpload);
                    }
                    updateChosenFiles();
                }
            }
        }
    }

    /**
     * Only toggles the overlay; callers reset the queue and counters on their own.
     */
    private void showLoading(boolean show) {
        progress.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    /**
     * Replaces the adapter instead of notifying the old one. It activates save whenever a task is
     * set, even when uploads have emptied the list.
     */
    private void updateChosenFiles() {
        addedFileList.setVisibility(View.VISIBLE);
        AddedFileAdapter adapter = new AddedFileAdapter();
        addedFileList.setAdapter(adapter);
        if (task != null) saveFile.setActivatable(true);
    }

    /**
     * Uploads one queued file per call and calls itself again from the response callback, so files
     * go up strictly one after another. An empty or missing queue ends the run by notifying a
     * MainProjectFlow parent.
     */
    private void uploadFile() {
        if (filesForUploadQueue == null || filesForUploadQueue.size() == 0) {
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).onFileListChanged();
            }
        } else {
            // The counter and the bar are reset before the next file is taken, so each file starts
            // at 0%.
            currentFileCounter++;
            filesCount.setText(currentFileCounter + "/" + uploadingFilesCount);
            progressPercent.setText("0%");
            progressIndicator.setProgress(0);
            final FileToUpload nextFile = filesForUploadQueue.poll();
            ApiManager.getInstance().uploadFilesToTask(task.id, nextFile.file, new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(final ApiResponse response) {
                    if (ResponseStatus.isSuccess(response.code)) {
                        // Uploads to a task passed into the screen log the *_from_task events. A
                        // task chosen in the dialog leaves fromTask false and logs the *_from_docs
                        // events, and only for PHOTO and IMAGE files.
                        if (fromTask && task != null) {
                            Bundle paramsBundle = EventsLogger.createUserEventBundle();
                            paramsBundle.putLong("task_id", task.id);
                            if (nextFile.type.equals("PHOTO")) {
                                EventsLogger.getFirebaseAnalytics().logEvent("make_photo_from_task", paramsBundle);
                            } else if (nextFile.type.equals("IMAGE")) {
                                EventsLogger.getFirebaseAnalytics().logEvent("add_photo_from_task", EventsLogger.createUserEventBundle());
                            } else {
                                EventsLogger.getFirebaseAnalytics().logEvent("add_doc_from_task", paramsBundle);
                            }
                        } else {
                            if (nextFile.type.equals("PHOTO")) {
                                EventsLogger.getFirebaseAnalytics().logEvent("make_photo_from_docs", EventsLogger.createUserEventBundle());
                            } else if (nextFile.type.equals("IMAGE")) {
                                EventsLogger.getFirebaseAnalytics().logEvent("add_photo_from_docs", EventsLogger.createUserEventBundle());
                            }
                        }
                        // FileToUpload does not override equals, so this removes the entry by
                        // identity. The list is then redrawn and the next file is started.
                        chosenFiles.remove(nextFile);
                        updateChosenFiles();
                        uploadFile();
                    } else {
                        // A 445 response ends the run without a message and without another
                        // upload. Any other failure shows a snackbar and moves on to the next
                        // file, and the failed file stays in chosenFiles.
                        if (response.code != 445) {
                            if (getView() != null)
                                DialogUtils.showSnackBarRequestError(response.code, getView(), getString(R.string.failed_creating_file));
                            uploadFile();
                        }
                    }
                }
            }, new ProgressCountingBody.BodyCountListener() {
                @Override
                public void onProgress(final int percent) {
                    // Progress may be reported off the main thread, so the view update is posted
                    // to the UI thread; it is skipped once the fragment is detached.
                    if (getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressPercent.setText(percent + "%");
                                progressIndicator.setProgress(percent);
                            }
                        });

                }
            });
        }
    }

    //********************Adapters******************************************

    class AddedFileAdapter extends RecyclerView.Adapter<AddedFileHolder> {

        @NonNull
        @Override
        public AddedFileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.added_file_item, parent, false);
            return new AddedFileHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull AddedFileHolder holder, int position) {
            // Names ending in jpg, png or jpeg (case-sensitive) get a Picasso thumbnail. Any other
            // name shows its text after the last dot in upper case, e.g. "report.pdf" gives "PDF";
            // a name with no dot gives lastIndexOf -1, so the whole name is shown in upper case.
            File file = chosenFiles.get(position).file;
            if (file.getName().endsWith("jpg") || file.getName().endsWith("png") || file.getName().endsWith("jpeg")) {
                holder.addedFileExtension.setVisibility(View.INVISIBLE);
                Picasso.get().load(file).into(holder.addedFileImage);
            } else {
                holder.addedFileExtension.setVisibility(View.VISIBLE);
                holder.addedFileExtension.setText(file.getName().substring(file.getName().lastIndexOf(".") + 1).toUpperCase());
            }
            holder.addedFileName.setText(file.getName());
            // Second line shows the file's last-modified date, then its size in MB.
            holder.addedFileProperties.setText(DateTimeUtils.dateStampToReadable(file.lastModified()) + " - " + ReFile.getFileSizeMb(file.length()));


        }

        @Override
        public int getItemCount() {
            if (chosenFiles == null)
                return 0;
            return chosenFiles.size();
        }
    }

    class AddedFileHolder extends RecyclerView.ViewHolder {
        ImageView addedFileImage;
        TextView addedFileExtension;
        TextView addedFileName;
        TextView addedFileProperties;

        public AddedFileHolder(View itemView) {
            super(itemView);
            addedFileImage = itemView.findViewById(R.id.added_file_image);
            addedFileExtension = itemView.findViewById(R.id.fileextension);
            addedFileName = itemView.findViewById(R.id.filename);
            addedFileProperties = itemView.findViewById(R.id.filedescription);
        }
    }

    class TasksItemsAdapter extends RecyclerView.Adapter<TaskItemHolder> {

        @Override
        public int getItemViewType(int position) {
            // Entries without a task are stage headers (type 1); entries with a task are
            // selectable rows (type 2).
            if (allTasksObject.get(position).task == null) {
                return 1;
            } else return 2;
        }

        @NonNull
        @Override
        public TaskItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_task_item_stage, parent, false);
            } else
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parent_task_item_task, parent, false);
            return new TaskItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TaskItemHolder holder, int position) {
            final ParentTaskListHolder entry = allTasksObject.get(position);
            if (holder.getItemViewType() == 1) {
                holder.name.setText(entry.title);
                // A recycled holder may still carry a task row listener, so stage headers clear it
                // explicitly.
                holder.itemView.setOnClickListener(null);
            } else {
                holder.name.setText(entry.task.title);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sets the upload target but leaves fromTask unchanged, which later
                        // selects the *_from_docs analytics events.
                        task = entry.task;
                        chosenTask.setText(entry.task.title);
                        parentTasksDialog.dismiss();
                        if (chosenFiles != null && chosenFiles.size() > 0)
                            saveFile.setActivatable(true);

                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            if (allTasksObject == null) return 0;
            return allTasksObject.size();
        }
    }

    class TaskItemHolder extends RecyclerView.ViewHolder {
        TextView name;

        public TaskItemHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.text);
        }
    }


    /**
     * Output location for the system camera: it is set in startOutCamera and read when result 222
     * arrives.
     */
    Uri mPhotoUri;


    /**
     * Prefers an external camera app and gives it an empty MediaStore image entry to write into.
     * If no app can handle the capture intent, the in-app CameraFragment is used instead.
     */
    private void startOutCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            ContentValues cv = new ContentValues();
            mPhotoUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
            startActivityForResult(intent, 222);
        } else {
            startCustomCamera();
        }
    }


    /**
     * Runtime permission is needed only from API 23 (M) on; on older versions the camera starts
     * directly.
     */
    private void checkPermissionAndStartCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The current task id is stored in a static field of MainAppActivity before
                // permission is requested; -1 means no task is chosen yet.
                MainAppActivity.addDocTaskId = task == null ? -1 : task.id;
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 332);
                // Camera permission has not been granted yet. Request it directly.

            } else {
                startOutCamera();
            }

        } else {
            startOutCamera();
        }
    }

    /**
     * The request code is not checked. When permission is granted, the in-app camera opens rather
     * than the external app; when it is denied, a dialog explains that camera permission is
     * needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCustomCamera();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                PermissionDialogCreator.showPermissionDialog(getString(R.string.permission_camera));
            }

        }

    }

    /**
     * The camera is shown as a child fragment inside cameraContainer, and its results come back
     * through the RCameraListener methods below.
     */
    private void startCustomCamera() {
        getChildFragmentManager().beginTransaction().add(R.id.camera_container, CameraFragment.newInstance()).commit();
        cameraContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeCamera() {
        cameraContainer.setVisibility(View.GONE);
        // Removes whichever fragment currently fills the camera container.
        getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentById(R.id.camera_container)).commit();

    }

    @Override
    public void onPictureTaken(File pictureFile) {
        // The camera is closed before the photo is added. The photo is tagged PHOTO, the same tag
        // as system camera photos.
        closeCamera();
        if (chosenFiles == null)
            chosenFiles = new ArrayList<>();
        FileToUpload fileToUpload = new FileToUpload();
        fileToUpload.file = pictureFile;
        fileToUpload.type = "PHOTO";
        chosenFiles.add(fileToUpload);
        updateChosenFiles();
    }
}

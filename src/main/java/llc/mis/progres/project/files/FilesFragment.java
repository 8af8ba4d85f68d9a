/*
 * Shows the documents of the current project, or of one task, in a RecyclerView that switches
 * between a three-column grid and a list, with both adapters reading the shared filteredFiles
 * list. With no task, files come from CurrentProjectHolder and are filtered by the user's saved
 * filters, then sorted by the saved sort type and order. With a task, the task's documents are
 * shown as they are and a refresh of the stage's works is requested. Parent fragments push changes
 * through onFileListChanged, onSortOrFiltersChanged and onFileLoaded, which rebuild the lists and
 * notify the attached adapter. Tapping an image opens a swiper over the filtered files, and
 * tapping any other file asks the parent to show its details.
 */
package llc.mis.progres.project.files;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.R;
import llc.mis.progres.ReparoApplication;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.GridSpacingItemDecorator;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.tasks_section.TaskDetailsFragment;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DpUtils;
import llc.mis.progres.util.RStringUtils;

public class FilesFragment extends Fragment {

    /**
     * Source list, either the project's files or the task's documents.
     */
    List<ReFile> allFiles;
    /**
     * The list both adapters index into; in task mode it is the same list object as allFiles.
     */
    List<ReFile> filteredFiles;
    /**
     * Stays null until fillFilteredFiles or updateFiltersText loads it from User.
     */
    List<FileFilter> filters;

    FilesListAdapter listAdapter;
    FilesGridAdapter gridAdapter;
    GridSpacingItemDecorator gridDecor;
    RecyclerView filesList;
    ImageView sortIcon;
    TextView sortTypeText;
    TextView filtersCount;

    /**
     * Cached sort comparator; setting it to null makes getCurrentSortComparator rebuild it from
     * the stored sort type and order.
     */
    Comparator currentComparator;

    ReTask task;

    int currentPosition;
    ReFile currentImage;
    ImageView currentImageView;
    int currentRotation = 0;
    StfalconImageViewer<ReFile> currentViewer;

    View progress;

    ViewGroup container;
    LayoutInflater inflater;

    /**
     * Storing the task here puts the fragment in task mode; the no-argument factory leaves it null
     * for project mode.
     */
    public static FilesFragment newInstance(ReTask task) {
        FilesFragment instance = new FilesFragment();
        instance.task = task;
        return instance;
    }

    public static FilesFragment newInstance() {
        return new FilesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;

        // No view is built when no project is chosen; the parent is asked to show the project
        // chooser instead and null is returned.
        if (CurrentProjectHolder.getInstance().getCurrentUsedProject() == null) {
            if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).showFullScreenChooseProjectFragment();
            }
            return null;
        }

        View root;

        // Task mode uses the small layout and shows the task's documents unfiltered and unsorted
        // while the stage works are reloaded.
        if (task != null) {
            root = inflater.inflate(R.layout.files_small_list, container, false);
            allFiles = task.getDocs();
            filteredFiles = allFiles;

            progress = root.findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
            // Searches the returned works for the one with this task's id, stores it in the holder
            // and redraws through onFileListChanged. The progress view is hidden whether or not
            // the request succeeded.
            ApiManager.getInstance().getStageWorks(task.stageId, new ApiRequestCallback() {
                @Override
                public void onApiRequestResult(ApiResponse resp) {
                    if (ResponseStatus.isSuccess(resp.code)) {
                        List<ReTask> newTasks = (List<ReTask>) resp.extra;
                        if (newTasks != null) {
                            for (int i = 0; i < newTasks.size(); i++) {
                                if (newTasks.get(i).id == task.id) {
                                    CurrentProjectHolder.getInstance().updateTask(newTasks.get(i));
                                    onFileListChanged(newTasks.get(i));
                                }
                            }
                        }
                    }
                    progress.setVisibility(View.GONE);
                }
            });
        } else {
            root = inflater.inflate(R.layout.files_big_list, container, false);
            ((TextView) root.findViewById(R.id.project_title)).setText(CurrentProjectHolder.getInstance().getCurrentUsedProject().title);
            allFiles = CurrentProjectHolder.getInstance().getAllFiles();
            fillFilteredFiles();

            sortIcon = root.findViewById(R.id.sort_order_icon);
            // A stored order of 0 is shown by turning the icon 180 degrees.
            if (User.getInstance().getFileSortOrder() == 0) {
                sortIcon.setRotation(180);
            }
            sortIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new order is read from the rotation before the toggle: an icon at 180
                    // (order 0) turns to 0 and order 1 is stored, and the reverse. Clearing the
                    // comparator makes the refresh below sort with the new order.
                    float currentRotation = sortIcon.getRotation();
                    sortIcon.setRotation((currentRotation == 180) ? 0 : 180);

                    User.getInstance().setFileSortOrder((currentRotation == 180) ? 1 : 0);

                    currentComparator = null;
                    onSortOrFiltersChanged();
                }
            });

            int currentSortType = User.getInstance().getFileSortType();
            sortTypeText = root.findViewById(R.id.sort_type);
            // The label names the stored sort type; onSortOrFiltersChanged sets it again after the
            // sort screen saves.
            sortTypeText.setText(ReFile.getSortTypeName(getResources(), currentSortType));
            sortTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showFullScreenFileSortTypes();
                    }
                }
            });
            // Shown only in project mode; the parent receives the current filters list to edit.
            filtersCount = root.findViewById(R.id.filters);
            filtersCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                        ((MainProjectFlow) getParentFragment()).showFullScreenFileFilters(filters);
                    }
                }
            });
            updateFiltersText();
        }

        CheckBox gridBtn = root.findViewById(R.id.grid_button);
        gridBtn.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    setGridAdapter();
                } else {
                    setListAdapter();
                }
            }
        });

        // On KitKat the checkbox's grid icon drawable is set here in code.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            gridBtn.setButtonDrawable(getResources().getDrawable(R.drawable.plate_icon_selector));
        }

        View addDocument = root.findViewById(R.id.add_document);
        // In task mode adding documents is allowed only for new, in-progress or declined tasks; in
        // project mode the button is always shown.
        if (task != null && !(task.isInProgress() || task.isNew() || task.isDeclined())) {
            addDocument.setVisibility(View.GONE);
        }
        addDocument.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
                    ((MainProjectFlow) getParentFragment()).showFullscreenAddTaskDocument(task);
                } else if (getParentFragment() != null && getParentFragment() instanceof TaskDetailsFragment) {
                    ((TaskDetailsFragment) getParentFragment()).addDocumentsClicked();
                }
            }
        });

        filesList = root.findViewById(R.id.files_list);

        // Must run after filesList is assigned, because the checked listener calls setGridAdapter,
        // which uses it.
        gridBtn.setChecked(true);

        if (getParentFragment() != null && getParentFragment() instanceof MainProjectFlow) {
            ((MainProjectFlow) getParentFragment()).updateNavMenuStatus(2);
        }

        return root;
    }

    /**
     * Adapters and the decorator are built once and reused on each switch, so toggling keeps no
     * per-switch state. Since the checkbox alternates, the decorator is added once per switch to
     * grid and removed at index 0 on each switch to list.
     */
    private void setGridAdapter() {
        if (gridAdapter == null) {
            gridAdapter = new FilesGridAdapter();
        }
        if (gridDecor == null) {
            gridDecor = new GridSpacingItemDecorator();
        }
        filesList.addItemDecoration(gridDecor);
        // Three columns, the same count FilesGridAdapter divides the list width by.
        filesList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        filesList.setAdapter(gridAdapter);
    }

    private void setListAdapter() {
        if (listAdapter == null) {
            listAdapter = new FilesListAdapter();
        }
        // Removes the grid spacing so list rows are not spaced like grid cells.
        if (filesList.getItemDecorationCount() > 0) {
            filesList.removeItemDecorationAt(0);
        }
        filesList.setLayoutManager(new LinearLayoutManager(getContext()));
        filesList.setAdapter(listAdapter);
    }

    /**
     * Project mode re-reads all project files and refilters with the current filters and sort;
     * task mode swaps in the changed task and shows its documents. Whichever adapter is attached
     * is then told to redraw everything.
     */
    public void onFileListChanged(ReTask changedTask) {
        if (this.task == null) {
            this.allFiles = CurrentProjectHolder.getInstance().getAllFiles();
            fillFilteredFiles();
        } else {
            this.task = changedTask;
            this.allFiles = this.task.getDocs();
            this.filteredFiles = this.allFiles;
        }
        filesList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Replaces the stored element that equals the given file with the given instance, in both
     * lists, keeping its position. In task mode both lists are the same object, so the element is
     * set twice.
     */
    public void onFileLoaded(ReFile file) {
        if (allFiles.contains(file)) {
            int index = allFiles.indexOf(file);
            allFiles.set(index, file);
        }
        if (filteredFiles.contains(file)) {
            int index = filteredFiles.indexOf(file);
            filteredFiles.set(index, file);
        }
    }

    /**
     * The existing filteredFiles object is cleared and refilled rather than replaced, so
     * references to it held elsewhere see the new contents.
     */
    private void fillFilteredFiles() {
        if (filteredFiles == null) {
            filteredFiles = new ArrayList<>();
        } else {
            filteredFiles.clear();
        }
        // With no files the list is left empty and nothing is sorted.
        if (allFiles == null || allFiles.size() == 0) {
            return;
        }
        if (filters == null) {
            filters = User.getInstance().getFileFilters();
        }
        if (filters == null || filters.size() == 0) {
            filteredFiles.addAll(allFiles);
        } else {
            // A file is kept only if every filter passes it. For example, with two filters where
            // the first passes and the second fails, the file is dropped and the inner loop stops
            // early.
            for (int i = 0; i < allFiles.size(); i++) {
                ReFile currentFile = allFiles.get(i);
                boolean pass = true;
                for (int j = 0; j < filters.size(); j++) {
                    if (!filters.get(j).filePassesFilter(currentFile)) {
                        pass = false;
                        break;
                    }
                }
                if (pass) {
                    filteredFiles.add(currentFile);
                }
            }
        }
        // Sorts in place with the cached comparator, which is built on first use.
        Collections.sort(filteredFiles, getCurrentSortComparator());
    }

    /**
     * Built from the stored sort type and order, then reused until something sets
     * currentComparator to null.
     */
    private Comparator getCurrentSortComparator() {
        if (currentComparator == null) {
            currentComparator = ReFile.getComparator(User.getInstance().getFileSortType(), User.getInstance().getFileSortOrder());
        }
        return currentComparator;
    }

    /**
     * Reloads the sort label, comparator and filters from User, rebuilds filteredFiles and redraws
     * the attached adapter.
     */
    public void onSortOrFiltersChanged() {
        sortTypeText.setText(ReFile.getSortTypeName(getResources(), User.getInstance().getFileSortType()));
        currentComparator = null;
        filters = User.getInstance().getFileFilters();
        updateFiltersText();
        fillFilteredFiles();
        filesList.getAdapter().notifyDataSetChanged();
    }

    /**
     * Filters are read again from User. With two filters the label becomes the filters string
     * followed by " (2)", and with none it is just the string.
     */
    private void updateFiltersText() {
        filters = User.getInstance().getFileFilters();
        if (filters.size() > 0) {
            filtersCount.setText(getString(R.string.filters) + " (" + filters.size() + ")");
        } else {
            filtersCount.setText(getString(R.string.filters));
        }
    }

    /**
     * Files whose content type contains "image" open in a swiper over the whole filtered list. Any
     * other file goes to whichever parent type is present, since both checks run independently.
     */
    private void openFile(final ReFile file) {
        if (file.contentType.contains("image")) {
            SwiperFragment.newInstance(file, filteredFiles, inflater, container, getContext(), getParentFragment())
                    .createSwiper();
        } else {
            if (getParentFragment() instanceof MainProjectFlow) {
                ((MainProjectFlow) getParentFragment()).showFullscreenFileDetails(file);
            }
            if (getParentFragment() instanceof TaskDetailsFragment) {
                ((TaskDetailsFragment) getParentFragment()).showFileDetails(file);
            }
        }
    }

    class FileListHolder extends RecyclerView.ViewHolder {
        TextView fileExt;
        ImageView image;
        TextView fileName;
        TextView fileProperties;

        public FileListHolder(View v) {
            super(v);
            fileExt = v.findViewById(R.id.file_ext);
            image = v.findViewById(R.id.image);
            fileName = v.findViewById(R.id.filename);
            fileProperties = v.findViewById(R.id.properties);
        }
    }

    class FilesListAdapter extends RecyclerView.Adapter<FileListHolder> {

        @Override
        public FileListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.file_list_item, parent, false);
            return new FileListHolder(root);
        }

        @Override
        public void onBindViewHolder(final FileListHolder holder, int position) {
            // The position indexes filteredFiles, so this stays correct only while getItemCount
            // reads that same list.
            final ReFile fl = filteredFiles.get(position);

            if (fl.contentType.contains("image")) {
                holder.fileExt.setVisibility(View.GONE);
                holder.image.setVisibility(View.VISIBLE);
                // When no preview URL is set, the full file URL is loaded instead.
                if (RStringUtils.isEmpty(fl.previewUrl)) {
                    Picasso.get().load(fl.url).into(holder.image);
                } else {
                    Picasso.get().load(fl.previewUrl).into(holder.image);
                }
            } else {
                holder.fileExt.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the image's space in the row, so the extension label sits in the
                // same place for every row.
                holder.image.setVisibility(View.INVISIBLE);
                holder.fileExt.setText(fl.getExtension());
            }

            holder.fileName.setText(fl.fileName);

            // The first two parts of the result are joined around the "at" string, followed by the
            // size in MB.
            String[] createdAt = DateTimeUtils.dateTimeToReadable(fl.createdAt);

            holder.fileProperties.setText(createdAt[0] + " " + getString(R.string.at) + " " + createdAt[1] + " - " + fl.getFileSizeMb());

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFile(fl);
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty so the adapter can be attached before any files are
            // loaded.
            return (filteredFiles == null) ? 0 : filteredFiles.size();
        }
    }

    class FileGridHolder extends RecyclerView.ViewHolder {
        ImageView img;
        TextView fileSize;
        TextView fileExt;
        View detailsContainer;

        public FileGridHolder(View v) {
            super(v);
            img = v.findViewById(R.id.image);
            fileExt = v.findViewById(R.id.file_ext);
            fileSize = v.findViewById(R.id.file_size);
            detailsContainer = v.findViewById(R.id.file_data);
        }
    }

    class FilesGridAdapter extends RecyclerView.Adapter<FileGridHolder> {

        /**
         * Cell side in pixels, computed once from the list width; 0 means it is not known yet.
         */
        int width = 0;

        @Override
        public FileGridHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.file_grid_item, parent, false);

            if (width == 0) {
                // The list width minus twice 20dp and twice 7dp, divided into three columns. For
                // example, at 1080px width and 3px per dp: (1080 - 120 - 42) / 3 = 306px square
                // cells.
                width = (filesList.getWidth()
                        - (int) DpUtils.dpToPx(ReparoApplication.getInstance(), 20) * 2
                        - (int) DpUtils.dpToPx(ReparoApplication.getInstance(), 7) * 2) / 3;
            }
            // If the list has not been measured, the width stays 0, cells keep their layout size
            // and the next created holder tries again.
            if (width > 0) {
                ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;
                root.setLayoutParams(layoutParams);
            }

            return new FileGridHolder(root);
        }

        @Override
        public void onBindViewHolder(FileGridHolder holder, int position) {
            final ReFile fl = filteredFiles.get(position);

            // Same image rule as the list: the preview URL is used if present, otherwise the full
            // URL.
            if (fl.contentType.contains("image")) {
                holder.detailsContainer.setVisibility(View.GONE);
                holder.img.setVisibility(View.VISIBLE);
                if (RStringUtils.isEmpty(fl.previewUrl)) {
                    Picasso.get().load(fl.url).into(holder.img);
                } else {
                    Picasso.get().load(fl.previewUrl).into(holder.img);
                }
            } else {
                holder.detailsContainer.setVisibility(View.VISIBLE);
                // Non-image cells hide the picture and show the size and extension instead.
                holder.img.setVisibility(View.INVISIBLE);
                holder.fileSize.setText(fl.getFileSizeMb());
                holder.fileExt.setText(fl.getExtension());
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openFile(fl);
                }
            });
        }

        @Override
        public int getItemCount() {
            return (filteredFiles == null) ? 0 : filteredFiles.size();
        }
    }
}

/*
 * Shows a task's notes as a list with the newest at the top, lets the user add a note and lets its
 * author delete one while the task is new, in progress or declined. On creation it shows the notes
 * stored locally, then asks the server for the latest notes. One shared callback handles both that
 * fetch and note creation and merges the results into the notes list. The adapter reads the notes
 * list directly, so each change to that list is followed by an adapter notification or a new
 * adapter. Progress display is passed up to a parent TaskDetailsFragment when there is one.
 */
package llc.mis.progres.project.tasks_section;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.EventsLogger;
import llc.mis.progres.R;
import llc.mis.progres.User;
import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.models.ReNote;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.util.DateTimeUtils;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.KeyboardUtil;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.UsersUtil;

public class NotesFragment extends Fragment{

    View rootView, newNoteContainer, sendNewNoteIcon;
    EditText newNoteText;
    int notesPage;
    LinearLayoutManager notesManager;
    RecyclerView notesList;
    NotesAdapter adapter;
    ReTask task;
    /**
     * Backing list for the adapter, ordered with the newest note at index 0; replaced wholesale by
     * loadData and extended in place by the callback.
     */
    List<ReNote> notes = new ArrayList<>();


    /**
     * The task is kept in a field and its id in the arguments, so a fragment the system restores
     * looks the task up again before onCreateView reads task.id.
     */
    public static NotesFragment newInstance(ReTask task){
        NotesFragment f = new NotesFragment();
        f.task = task;
        Bundle args = new Bundle();
        args.putLong("task_id", task.id);
        f.setArguments(args);
        return f;
    }

    /**
     * Order matters here: the task is resolved first because the visibility check and both data
     * loads read it. The local notes are then bound, and the server request runs with progress
     * shown until the callback hides it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (task == null) {
            task = CurrentProjectHolder.getInstance().getTask(getArguments().getLong("task_id"));
        }
        rootView = inflater.inflate(R.layout.notes_list,container,false);
        newNoteContainer = rootView.findViewById(R.id.new_note_container);
        // The entry field stays visible for new, in-progress or declined tasks, and also when the
        // task could not be found; any other status hides it.
        if(task != null && !task.isInProgress() && !task.isNew()&& !task.isDeclined()){
            newNoteContainer.setVisibility(View.GONE);
        }
        sendNewNoteIcon = rootView.findViewById(R.id.send_note_icon);
        sendNewNoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewNote();
            }
        });
        notesList = rootView.findViewById(R.id.notes_items_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        notesList.setLayoutManager(layoutManager);
        adapter = new NotesAdapter();
        notesList.setAdapter(adapter);
        newNoteText = rootView.findViewById(R.id.new_note_text);
        newNoteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                toggleNewNoteButton();
            }
        });
        loadData();
        showProgress(true);
        ApiManager.getInstance().getLastNotesForTask(task.id,callback);
        return rootView;
    }


    /**
     * Reloads the notes from the local store and binds a fresh adapter, so the list shows exactly
     * what is stored rather than patching individual rows.
     */
    private void loadData(){
        notes = ReNote.loadAllForTask(task.id);
        adapter = new NotesAdapter();
        notesList.setAdapter(adapter);
    }


    private void toggleNewNoteButton() {
        // Resources are only reachable while the fragment is attached, so a text change arriving
        // without a context leaves the views as they are.
        if (getContext() != null) {
            if (RStringUtils.isEmpty(newNoteText.getText().toString())) {
                sendNewNoteIcon.setVisibility(View.INVISIBLE);
                newNoteContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_white_rounded_gray_stroked));
            } else {
                sendNewNoteIcon.setVisibility(View.VISIBLE);
                newNoteContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_white_totallyrounded_blue_stroked));
            }
        }
    }

    /**
     * The text is sent exactly as typed; the field is cleared only when the server reports
     * success, so a failed request keeps the user's draft.
     */
    private void createNewNote(){
        if(getActivity() != null) {
            KeyboardUtil.hideSoftKeyboard(getActivity());
        }
        String noteText = newNoteText.getText().toString();
        showProgress(true);
        ApiManager.getInstance().createNewNote(task.id,noteText,callback);
    }


    /**
     * Both server requests report here and are told apart by requestType; progress is hidden
     * before the status is checked, so it also ends on failure.
     */
    ApiRequestCallback callback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            if (response.requestType == ApiManager.NOTES_REQUEST) {
                showProgress(false);
                if(ResponseStatus.isSuccess(response.code)){
                    newNoteText.setText("");
                    List<ReNote> newNotes = (List<ReNote>) response.extra;
                    List<ReNote> notesToAdd = new ArrayList<>();
                    // Server notes already in the list, as judged by ReNote equality, are skipped.
                    // When the list is null nothing is added.
                    if(notes!=null){
                        for(int i = 0; i< newNotes.size(); i++){
                                if(!notes.contains(newNotes.get(i)))
                                    notesToAdd.add(newNotes.get(i));
                        }
                    }
                    if(notesToAdd.size()>0) {
                        // The batch is treated as newer when its last (oldest) note has a higher
                        // id than the current top note. For example, with ids [10, 9, 8] shown, a
                        // fetch of [12, 11] gives 11 > 10, so the list becomes [12, 11, 10, 9, 8].
                        // A fetch of [7, 6] gives 6 > 10, which is false, so it goes to the end.
                        if(notes!=null && notes.size()>0 && notesToAdd.get(notesToAdd.size()-1).id > notes.get(0).id){
                            //load the newest comment
                            notes.addAll(0, notesToAdd);
                            adapter.notifyItemRangeInserted(0, notesToAdd.size());
                        }else {
                            int scrollPosition = notes.size()-1 >= 0 ? notes.size()-1  : 0;
                            notes.addAll(notesToAdd);
                            adapter.notifyItemRangeInserted(scrollPosition, notesToAdd.size());
                        }
                    }
                }else{
                    // getString and getView need an attached fragment, so the error snackbar is
                    // skipped after the fragment has been removed.
                    if(!isAdded())return;
                    DialogUtils.showSnackBarRequestError(response.code, getView(),getString(R.string.failed_loading_notes));
                }
            }else if(response.requestType == ApiManager.CREATE_NOTE_REQUEST){
                showProgress(false);
                if(ResponseStatus.isSuccess(response.code)){

                    FirebaseAnalytics mFirebaseAnalytics = EventsLogger.getFirebaseAnalytics();
                    Bundle params = EventsLogger.createUserEventBundle();
                    mFirebaseAnalytics.logEvent("add_comment", params);

                    ReNote newNote = (ReNote)response.extra;
                    // The created note is the newest, so it goes on top and the list scrolls there
                    // to show it.
                    notes.add(0, newNote);
                    adapter.notifyItemInserted(0);
                    notesList.scrollToPosition(0);
                    newNoteText.setText("");
                }else{
                    if(!isAdded())return;
                    DialogUtils.showSnackBarRequestError(response.code,getView(),getString(R.string.failed_creating_note));
                }
            }
        }
    };


    /**
     * Has no effect unless the parent fragment is a TaskDetailsFragment.
     */
    private void showProgress(boolean b) {
        if(getParentFragment()!=null && getParentFragment() instanceof TaskDetailsFragment){
            ((TaskDetailsFragment)getParentFragment()).showProgress(b);
        }
    }


    class NotesAdapter extends RecyclerView.Adapter<NoteHolder> {

        @Override
        public NoteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View noteView = inflater
                    .inflate(R.layout.notes_list_item, parent, false);
            return new NoteHolder(noteView);
        }

        @Override
        public void onBindViewHolder(NoteHolder holder, int position) {
            ReNote note = notes.get(position);
            holder.text.setText(note.text);
            String[] dateTime = DateTimeUtils.dateTimeToReadable(note.createdAt);
            holder.date.setText(dateTime[0]+" "+getString(R.string.at)+ " "+dateTime[1]);
            holder.author.setText(UsersUtil.getUserName(note.authorId));
            // Deletion is offered only to the note's author, and only while the task is declined,
            // in progress or new, the same states in which adding is allowed.
            boolean canDelete = User.getInstance().getId() == note.authorId
                    &&(task.isDeclined()||task.isInProgress() || task.isNew());
            holder.delete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.showDeleteConfirmation(getActivity(), getString(R.string.delete_note),new DialogUtils.DialogCallback(){
                        @Override
                        public void onAccepted() {
                            // After deletion the whole list is rebuilt from the local store
                            // instead of removing a single row.
                            ReNote.delete(note);
                            loadData();
                        }
                    });
                }
            });
        }


        @Override
        public int getItemCount() {
            if(notes == null) return 0;
            return notes.size();
        }
    }


    class NoteHolder extends RecyclerView.ViewHolder {

        public TextView text,author,date;
        public View delete;


        public NoteHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.comment_text);
            author = itemView.findViewById(R.id.comment_author);
            date = itemView.findViewById(R.id.comment_date);
            delete = itemView.findViewById(R.id.delete_comment);
        }
    }
}

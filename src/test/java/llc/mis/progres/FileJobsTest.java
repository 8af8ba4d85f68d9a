package llc.mis.progres;

import android.hardware.Camera;
import android.widget.AutoCompleteTextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27–J32: the project's files, uploads, the image viewer, details, download, print, delete. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest extends FileExpenseFixtures {

    /** The file names the list shows, in order. */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (String t : texts(view(R.id.files_list))) {
            if (t.endsWith(".pdf") || t.endsWith(".txt") || t.endsWith(".png")) {
                names.add(t);
            }
        }
        return names;
    }

    @Test
    public void j27BrowseFilesAsGridAndListSortedAndFiltered() throws Exception {
        createProject();
        upload("works/" + taskId, "b-plan.pdf", "application/pdf", "%PDF-1.4 plan".getBytes());
        upload("works/" + otherTaskId, "a-note.txt", "text/plain", "note".getBytes());
        openProject();
        tab(2);
        RecyclerView list = view(R.id.files_list);
        waitFor("two files", () -> list.getAdapter().getItemCount() == 2);
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);

        click(R.id.grid_button);
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

        click(R.id.sort_type);
        click(R.id.sort_filename);
        click(R.id.save);
        assertEquals(Arrays.asList("a-note.txt", "b-plan.pdf"), shownNames());
        click(R.id.sort_order_icon);
        assertEquals(Arrays.asList("b-plan.pdf", "a-note.txt"), shownNames());

        click(R.id.filters);
        AutoCompleteTextView task = view(R.id.task);
        for (int i = 0; i < task.getAdapter().getCount(); i++) {
            if ("Floor".equals(((Object[]) task.getAdapter().getItem(i))[0])) {
                task.getOnItemClickListener().onItemClick(null, null, i, i);
            }
        }
        click(R.id.save);
        assertEquals(Arrays.asList("a-note.txt"), shownNames());
        assertTrue(shows("(1)"));
    }

    @Test
    public void j28UploadFromGalleryDocumentsAndCameraToATask() throws Exception {
        createProject();
        openProject();
        deviceFile("wall.png", PNG);
        deviceFile("estimate.pdf", "%PDF-1.4 estimate".getBytes());
        // The device's camera reports autofocus; its shot decodes.
        Camera device = Camera.open();
        shadowOf(device.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
        device.release();
        ShadowBitmapFactory.setAllowInvalidImageData(true);

        tab(2);
        click(R.id.add_document);
        click(R.id.task_name);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Walls");
        click(R.id.add_file_button);
        chooseSource(R.id.image);
        pick("wall.png");
        click(R.id.add_file_button);
        chooseSource(R.id.file);
        pick("estimate.pdf");
        click(R.id.add_file_button);
        chooseSource(R.id.camera);
        waitFor("the camera", () -> isShown(R.id.button_capture));
        click(R.id.button_capture);
        Camera camera = camera();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        RecyclerView chosen = view(R.id.added_files_list);
        waitFor("the photo in the list", () -> chosen.getAdapter().getItemCount() == 3 && !isShown(R.id.camera_container));
        assertTrue(shows("wall.png") && shows("estimate.pdf"));

        click(R.id.save_file);
        waitFor("the uploads", () -> !isShown(R.id.save_file));
        assertEquals(3, serverDocs("works/" + taskId).length());
        assertEquals(3, ((RecyclerView) view(R.id.files_list)).getAdapter().getItemCount());
    }

    /** The in-app camera's device camera. */
    private Camera camera() throws Exception {
        CameraFragment f = findCamera(activity.getSupportFragmentManager());
        Field field = CameraFragment.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        return (Camera) field.get(f);
    }

    private static CameraFragment findCamera(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof CameraFragment) {
                return (CameraFragment) f;
            }
            CameraFragment inner = findCamera(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}

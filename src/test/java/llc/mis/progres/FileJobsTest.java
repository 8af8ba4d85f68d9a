package llc.mis.progres;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.IPrintManager;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

    @Test
    public void j28SaveWaitsForATaskAndACancelledUploadStops() throws Exception {
        createProject();
        openProject();
        deviceFile("a.txt", "first".getBytes());
        deviceFile("b.txt", "second".getBytes());
        tab(2);
        click(R.id.add_document);
        click(R.id.add_file_button);
        chooseSource(R.id.file);
        pick("a.txt", "b.txt");
        click(R.id.save_file);
        assertFalse("no upload without a task", isShown(R.id.progress));

        click(R.id.task_name);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Walls");
        Object serverState = serverState();
        synchronized (serverState) {
            click(R.id.save_file);
            assertTrue(isShown(R.id.progress));
            assertEquals("1/2", ((TextView) view(R.id.files_count)).getText().toString());
            click(R.id.cancel);
            assertFalse(isShown(R.id.progress));
        }
        for (int i = 0; i < 20; i++) {
            idle(50);
        }
        assertTrue("the second file is never sent", serverDocs("works/" + taskId).length() <= 1);
        assertEquals(2, ((RecyclerView) view(R.id.added_files_list)).getAdapter().getItemCount());
    }

    @Test
    public void j29ViewImagesFullScreenSwipeRotateShareAndGoToDetails() throws Exception {
        createProject();
        upload("works/" + taskId, "one.png", "image/png", PNG);
        upload("works/" + taskId, "two.png", "image/png", PNG);
        openProject();
        fileProvider("llc.mis.progres.fileprovider");
        tab(2);
        RecyclerView list = view(R.id.files_list);
        waitFor("two images", () -> list.getAdapter().getItemCount() == 2);
        click(R.id.grid_button);
        List<String> names = shownNames();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());

        ViewPager pager = pager(viewer.getWindow().getDecorView());
        pager.setCurrentItem(1);
        settle();
        viewer.findViewById(R.id.rotate).performClick();
        settle();
        viewer.findViewById(R.id.share).performClick();
        waitFor("the share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("llc.mis.progres.fileprovider", stream.getAuthority());
        assertTrue(providedSize(stream) > 0);

        viewer.findViewById(R.id.details).performClick();
        settle();
        assertFalse(viewer.isShowing());
        assertEquals(names.get(1), ((TextView) view(R.id.file_name)).getText().toString());
    }

    private static ViewPager pager(View v) {
        if (v instanceof ViewPager) {
            return (ViewPager) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ViewPager found = pager(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the details of plan.pdf of the task "Walls", which also has notes.txt. */
    private void openPdfDetails() throws Exception {
        createProject();
        upload("works/" + taskId, "plan.pdf", "application/pdf", PDF);
        upload("works/" + taskId, "notes.txt", "text/plain", "notes".getBytes());
        openProject();
        fileProvider("llc.mis.progres.provider");
        tab(2);
        RecyclerView list = view(R.id.files_list);
        waitFor("the files", () -> list.getAdapter().getItemCount() == 2);
        click(R.id.grid_button);
        clickText("plan.pdf");
        assertEquals("plan.pdf", ((TextView) view(R.id.file_name)).getText().toString());
    }

    private static final byte[] PDF = "%PDF-1.4 plan of the flat".getBytes();

    /** A PDF viewer is installed on the device. */
    private void installPdfViewer() {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.PdfActivity");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        try {
            filter.addDataType("application/pdf");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void j30FileDetailsDownloadAndOpen() throws Exception {
        openPdfDetails();
        assertTrue(shows("Walls") && shows("Olga"));
        installPdfViewer();
        click(R.id.open_file_button);
        waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("llc.mis.progres.provider", view.getData().getAuthority());
        assertEquals(PDF.length, providedSize(view.getData()));
        assertArrayEquals(PDF, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "plan.pdf").toPath()));
        click(R.id.back);
        assertFalse(isShown(R.id.file_name));
    }

    @Test
    public void j30WithoutAViewerTheDownloadedFileIsNotOpened() throws Exception {
        openPdfDetails();
        click(R.id.open_file_button);
        waitFor("the message", () -> shows(activity.getString(R.string.no_app_to_open_file)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void j31PrintAFileNotOpenedBefore() throws Exception {
        openPdfDetails();
        // The device's print service takes the job; its spooler then drives the app's adapter.
        PrintDocumentAdapter[] printed = new PrintDocumentAdapter[1];
        IPrintManager service = (IPrintManager) Proxy.newProxyInstance(IPrintManager.class.getClassLoader(),
                new Class<?>[]{IPrintManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("print")) {
                        Field adapter = args[1].getClass().getDeclaredField("mDocumentAdapter");
                        adapter.setAccessible(true);
                        printed[0] = (PrintDocumentAdapter) adapter.get(args[1]);
                    }
                    return null;
                });
        PrintManager printer = new PrintManager(activity, service, 0, 0);
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).setSystemService(Context.PRINT_SERVICE, printer);
        click(R.id.print);
        waitFor("the print job", () -> printed[0] != null);

        // The print framework lays the document out and has it written to the printer's file.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        boolean[] done = new boolean[2];
        printed[0].onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                done[0] = true;
            }
        }, null);
        File out = new File(activity.getCacheDir(), "printer.pdf");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        printed[0].onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                done[1] = true;
            }
        });
        assertTrue(done[0] && done[1]);
        assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void j32DeleteAFileAfterConfirming() throws Exception {
        openPdfDetails();
        long docId = serverDocs("works/" + taskId).getJSONObject(0).getLong("id");
        click(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the details to close", () -> !isShown(R.id.file_name));
        assertEquals("archieved", api("GET", "documents/" + docId, null).getJSONObject("data")
                .getJSONObject("attributes").getString("state"));
        assertEquals(Arrays.asList("notes.txt"), shownNames());

        clickText("notes.txt");
        assertEquals("Delete", ((TextView) view(R.id.delete)).getText().toString());
        click(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the last file's details to close", () -> !isShown(R.id.file_name));
        assertEquals(Collections.emptyList(), shownNames());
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

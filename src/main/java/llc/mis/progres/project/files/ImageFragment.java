/*
 * Opens a swipeable full-screen viewer over the image files of a task or expense and lets the user
 * go back, open the shown image's details or share it. A newInstance overload stores the chosen
 * file, its owning task or expense, and the image-only subset of the given list; onCreateView then
 * starts the viewer at that file and wires the overlay buttons. The file field follows the page on
 * screen, so details and share act on it. Sharing reuses a saved local copy or downloads through
 * shareTarget, with the progress bar shown meanwhile.
 */
package llc.mis.progres.project.files;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.OnBackPressedListener;
import llc.mis.progres.R;
import llc.mis.progres.db.models.ReExpense;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.db.models.ReTask;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.tasks_section.TaskDetailsFragment;
import llc.mis.progres.util.RLogger;
import llc.mis.progres.util.RStringUtils;

public class ImageFragment extends Fragment implements OnBackPressedListener {

	/**
	 * Keeps only files whose content type contains "image", so a list mixing documents and photos
	 * yields just the photos; every contentType in the list must be non-null because contains is
	 * called on it.
	 */
	public static ImageFragment newInstance(ReFile file, ReTask task, List<ReFile> filteredFiles) {
		ImageFragment fragment = new ImageFragment();
		fragment.file = file;
		fragment.task = task;
		fragment.images = new ArrayList<ReFile>() {{
			for (ReFile currentFile : filteredFiles) {
				if (currentFile.contentType.contains("image")) {
					add(currentFile);
				}
			}
		}};
		return fragment;
	}

	/**
	 * Same as the task overload, but records the expense; task stays null.
	 */
	public static ImageFragment newInstance(ReFile file, ReExpense expense, List<ReFile> filteredFiles) {
		ImageFragment fragment = new ImageFragment();
		fragment.file = file;
		fragment.expense = expense;
		fragment.images = new ArrayList<ReFile>() {{
			for (ReFile currentFile : filteredFiles) {
				if (currentFile.contentType.contains("image")) {
					add(currentFile);
				}
			}
		}};
		return fragment;
	}

	ReTask task;
	ReExpense expense;

	List<ReFile> images;
	ReFile file;
	int currentRotation;
	ProgressBar progress;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fullscreen_image, container, false);
		View overlayView = inflater.inflate(R.layout.swiper_overlay, container, false);
		progress = rootView.findViewById(R.id.progress);
		// show() opens the viewer with its own overlay, apart from rootView, which is returned and
		// supplies the progress bar. It starts at file's index in the filtered list, and indexOf
		// gives -1 when that file was filtered out.
		new StfalconImageViewer.Builder<>(getContext(), images, new ImageLoader<ReFile>() {
			@Override
			public void loadImage(ImageView imageView, ReFile image) {
				Picasso.get().load(image.url).into(imageView);
			}
		}).withStartPosition(images.indexOf(file))
				.allowSwipeToDismiss(false)
				.withImageChangeListener(new OnImageChangeListener() {
					@Override
					public void onImageChange(int position) {
						// Details and share act on the image shown.
						file = images.get(position);
					}
				})
				.withOverlayView(overlayView).show();
		overlayView.findViewById(R.id.overlay_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Overlay back goes the same way as a system back press.
				OnBackPressedEvent();
			}
		});
		overlayView.findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Details go through whichever parent hosts this fragment; with a parent of
				// neither type the tap does nothing.
				Fragment parent = getParentFragment();
				if (parent instanceof MainProjectFlow) {
					MainProjectFlow mpf = (MainProjectFlow)parent;
					mpf.showFullscreenFileDetails(file);
				}
				if (parent instanceof TaskDetailsFragment) {
					TaskDetailsFragment tf = (TaskDetailsFragment)parent;
					tf.showFileDetails(file);
				}
			}
		});
		overlayView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFile();
			}
		});
		overlayView.findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentRotation -= 90;
				if (currentRotation == -360) {
					currentRotation = 0;
				}
			}
		});
		return rootView;
	}

	@Override
	public boolean OnBackPressedEvent() {
		goBack();
		return true;
	}

	private void goBack() {
		// A detached fragment has no activity, so the press is dropped then.
		if(getActivity() != null) {
			getActivity().onBackPressed();
		}
	}
	/**
	 * Saves the downloaded bitmap and then shares it; storage, the provider authority and the
	 * chooser all come from the hosting activity, so the fragment has to be attached when the
	 * bitmap arrives.
	 */
	Target shareTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			File files = new File(getActivity().getFilesDir(), "files");
			files.mkdirs();

			try {
				File imgFile = resolveInFolder(files, file.fileName);
				imgFile.createNewFile();
				FileOutputStream ostream = new FileOutputStream(imgFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
				ostream.close();

				// Recording the path lets later shares of this record skip the download.
				file.localFilePath = imgFile.getPath();
				file.saveToDb();

				setProgressVisible(false);
				//share file
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						FileProvider.getUriForFile(getActivity(),
								getActivity().getPackageName()+".provider", imgFile));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setType(file.contentType);
				startActivity(Intent.createChooser(shareIntent, "Share"));
			} catch (Exception e) {
				RLogger.logException("Failed to compress bitmap", e);
				setProgressVisible(false);
			}
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			e.printStackTrace();
			setProgressVisible(false);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	};
	/**
	 * Uses the stored local copy when present. Otherwise it downloads through shareTarget, which
	 * shares after saving. A parsed file already names where a copy would be kept.
	 */
	private void shareFile() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		// Fetches again when no path was stored or the stored file is gone from disk; otherwise
		// the saved copy is shared at once.
		if (RStringUtils.isEmpty(file.localFilePath) || !new File(file.localFilePath).exists()) {
			setProgressVisible(true);
			Picasso.get().load(file.url).into(shareTarget);

		} else {
			File imgFile = new File(file.localFilePath);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));

			shareIntent.setType(file.contentType);
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(getActivity(),
							getActivity().getPackageName()+".provider", imgFile));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, "Share"));
		}
	}

	/**
	 * With dir /data/app/files, "../a.png" resolves to /data/app/a.png, which doesn't start with
	 * /data/app/files/, so an IOException is thrown and shareTarget's catch abandons the share.
	 */
	private static File resolveInFolder(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	private void setProgressVisible(boolean value) {
		progress.setVisibility(value ? View.VISIBLE : View.GONE);
	}
}

/*
 * Plain helper, not an Android Fragment, that opens a swipeable full-screen viewer over the image
 * files of a list and handles its overlay's back, details, rotate and share buttons. newInstance
 * captures the start image, context, inflater, container and parent and keeps only image files;
 * createSwiper must follow to build, show and return the viewer. The loader and the button
 * handlers share state through fields: currentPosition follows swipes, currentImage and
 * currentImageView hold the page last bound by the loader, and currentRotation is applied through
 * MyTransformation to every page loaded.
 */
package llc.mis.progres.project.files;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.request.RequestOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.ProgresFileProvider;
import llc.mis.progres.R;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.project.tasks_section.TaskDetailsFragment;
import llc.mis.progres.util.RLogger;
import llc.mis.progres.util.RStringUtils;

public class SwiperFragment {
	/**
	 * Degrees applied to loaded pages; the rotate button steps it 0, 90, 180, 270, then back to 0.
	 */
	int currentRotation = 0;
	ImageView currentImageView;
	ReFile currentImage;
	List<ReFile> images;
	StfalconImageViewer<ReFile> currentViewer;
	/**
	 * Index into images of the page on screen; details and share read it.
	 */
	int currentPosition;
	/**
	 * The share download's target, held here because Picasso references Targets only weakly.
	 */
	Target shareTarget;

	Context context;
	LayoutInflater inflater;
	ViewGroup container;
	Fragment parent;


	public static SwiperFragment newInstance(ReFile startSwipe, List<ReFile> allFiles, LayoutInflater inflater, ViewGroup container, Context context, Fragment parent) {
		SwiperFragment sw = new SwiperFragment();
		// Keeps only files whose content type contains "image"; startSwipe is later looked up in
		// this filtered list, so indexOf gives -1 if it isn't an image.
		sw.images = new ArrayList<ReFile>() {{
			for (ReFile currentFile : allFiles) {
				if (currentFile.contentType.contains("image")) {
					add(currentFile);
				}
			}
		}};
		sw.currentImage = startSwipe;
		sw.context = context;
		sw.inflater = inflater;
		sw.container = container;
		sw.parent = parent;
		return sw;
	}

	public StfalconImageViewer<ReFile>  createSwiper() {
		View overlayView = inflater.inflate(R.layout.swiper_overlay, container, false);
		// Each new viewer starts unrotated, even if an earlier one was left turned.
		currentRotation = 0;
		currentPosition = images.indexOf(currentImage);
		currentViewer = new StfalconImageViewer.Builder<>(context, images, new ImageLoader<ReFile>() {
			@Override
			public void loadImage(ImageView imageView, ReFile image) {
				// Records the page it binds for the rotate button; currentRotation is read at bind
				// time, so pages bound after a rotation load at that angle too.
				currentImageView = imageView;
				currentImage = image;
				Glide.with(context).load(image.url)
						.apply(RequestOptions.bitmapTransform(new MyTransformation(
								context, currentRotation)))
						.into(imageView);
			}
		}).withStartPosition(currentPosition)
				.allowSwipeToDismiss(false)
				.withImageChangeListener(new OnImageChangeListener() {
					@Override
					public void onImageChange(int position) {
						currentPosition = position;
					}
				})
				.withOverlayView(overlayView).show();
		overlayView.findViewById(R.id.overlay_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				currentViewer.close();
			}
		});
		overlayView.findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the shown image to whichever parent type hosts the viewer, then closes the
				// viewer in every case, including a parent of neither type.
				if (parent instanceof MainProjectFlow) {
					MainProjectFlow mpf = (MainProjectFlow) parent;
					mpf.showFullscreenFileDetails(images.get(currentPosition));
				}
				if (parent instanceof TaskDetailsFragment) {
					TaskDetailsFragment tf = (TaskDetailsFragment) parent;
					tf.showFileDetails(images.get(currentPosition));
				}
				currentViewer.close();
			}
		});
		overlayView.findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps 90 degrees per tap and folds 360 to 0, keeping the value one of the four
				// angles MyTransformation maps. The last-bound page is reloaded at the new angle
				// and the same list is handed back to the viewer.
				currentRotation += 90;
				if (currentRotation == 360) {
					currentRotation = 0;
				}
				Glide.with(context).load(currentImage.url)
						.apply(RequestOptions.bitmapTransform(new MyTransformation(
								context, currentRotation)))
						.into(currentImageView);
				currentViewer.updateImages(images);
			}
		});
		overlayView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the page currently shown. With no local copy, it downloads and saves the
				// image before sharing. A parsed file already names where a copy would be kept.
				ReFile file = images.get(currentPosition);
				// Each download gets a new target in the field, so only the most recent share's
				// target stays referenced.
				if (RStringUtils.isEmpty(file.localFilePath) || !new File(file.localFilePath).exists()) {
					shareTarget = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
							File files = new File(context.getFilesDir(), "files");
							files.mkdirs();

							try {
								File imgFile = resolveInFolder(files, file.fileName);
								imgFile.createNewFile();
								FileOutputStream ostream = new FileOutputStream(imgFile);
								bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
								ostream.close();

								// Saving the path lets later shares of this record skip the
								// download.
								file.localFilePath = imgFile.getPath();
								file.saveToDb();

								startShare(file, imgFile);
							} catch (Exception e) {
								// Failures are only logged; this helper shows no progress bar to
								// reset.
								RLogger.logException("Failed to compress bitmap", e);
							}
						}

						@Override
						public void onBitmapFailed(Exception e, Drawable errorDrawable) {
							e.printStackTrace();
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {

						}
					};
					//need to download first
					Picasso.get().load(file.url).into(shareTarget);
				} else {
					File imgFile = new File(file.localFilePath);
					startShare(file, imgFile);
				}
			}
		});
		return currentViewer;
	}

	/**
	 * Rejects names whose canonical path leaves dir: "../x.png" under /data/app/files resolves to
	 * /data/app/x.png and throws IOException.
	 */
	private static File resolveInFolder(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	/**
	 * Builds the send intent with a content URI for imgFile; the authority, package name plus
	 * ".fileprovider", has to match the one the provider is declared with.
	 */
	private void startShare(ReFile file, File imgFile) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		Uri contentUri = ProgresFileProvider.getUriForFile(context,
				context.getPackageName() + ".fileprovider", imgFile);
		shareIntent.setType(file.contentType);
		shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
		// Only the app the user picks in the chooser may read the image, for as long as it handles
		// the send.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(shareIntent, "Share"));

	}

	/**
	 * Glide transformation rotating by the angle given at construction: 90, 180 and 270 become the
	 * matching EXIF orientation, which rotateImageExif turns into that rotation; any other value,
	 * 0 included, maps to normal orientation and leaves the bitmap unrotated.
	 */
	class MyTransformation extends BitmapTransformation {

		int mOrientation;

		public MyTransformation(Context context, int orientation) {
			mOrientation = orientation;
		}

		protected Bitmap transform(@NonNull BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
			return TransformationUtils.rotateImageExif(pool, toTransform, getExifOrientationDegrees(mOrientation));
		}

		private int getExifOrientationDegrees(int rotation) {
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			switch (rotation) {
				case 90:
					orientation = ExifInterface.ORIENTATION_ROTATE_90;
					break;
				case 180:
					orientation = ExifInterface.ORIENTATION_ROTATE_180;
					break;
				case 270:
					orientation = ExifInterface.ORIENTATION_ROTATE_270;
					break;
			}
			return orientation;
		}

		@Override
		public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {

		}
	}

}

/*
 * Shows one stored file's image full screen, rotates it in 90-degree steps and shares it,
 * downloading a local copy first when none exists. onCreate resolves the file id, loads the record
 * into file, which every handler reads, and wires the buttons. shareFile either opens the chooser
 * at once or starts a Picasso download into shareTarget, which saves the bitmap, records its path
 * and then opens the chooser; the progress bar covers that download.
 */
package llc.mis.progres.project.files;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import llc.mis.progres.R;
import llc.mis.progres.db.models.ReFile;
import llc.mis.progres.util.RLogger;
import llc.mis.progres.util.RStringUtils;

public class FullScreenImageActivity extends AppCompatActivity {
	ImageView img;
	ReFile file;
	/**
	 * Angle passed to Picasso; the rotate button only leaves it at 0, -90, -180 or -270.
	 */
	int currentRotation;
	ProgressBar progress;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen_image);
		long fileId = 0;
		if (getIntent() != null) {
			fileId = getIntent().getLongExtra("fileid", 0);
		} else {
			fileId = savedInstanceState.getLong("fileid");
		}
		// getLongExtra falls back to 0, so an intent without an id ends the activity before
		// anything is loaded.
		if (fileId == 0) {
			finish();
			return;
		}
		file = ReFile.loadById(fileId);
		img = findViewById(R.id.img);
		Picasso.get().load(file.url).into(img);

		findViewById(R.id.rotate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap turns a further 90 degrees counter-clockwise (0, -90, -180, -270, then
				// -360 folds back to 0), and the image is reloaded from its URL at the new angle.
				currentRotation -= 90;
				if (currentRotation == -360) {
					currentRotation = 0;
				}
				Picasso.get().load(file.url).rotate(currentRotation).into(img);
			}
		});

		findViewById(R.id.back_full).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		findViewById(R.id.details).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetails();
			}
		});

		findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFile();
			}
		});
		progress = findViewById(R.id.progress);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			// The light-status-bar flag only exists from Android M, so older versions get a black
			// bar instead of white.
			int statusBarColor = Color.WHITE;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				statusBarColor = Color.BLACK;
			}
			// setStatusBarColor only takes effect when the window draws system bar backgrounds and
			// the status bar isn't translucent.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(statusBarColor);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		// A missing key reads back as 0, which onCreate treats as no file.
		if (file != null) {
			outState.putLong("fileid", file.id);
		}
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	public void onBackPressed() {
		// The bar is visible only between shareFile starting a download and shareTarget reporting
		// success or failure.
		if (progress.getVisibility() == View.VISIBLE) {
			//If progress indicator is visible, do nothing.
			return;
		}
		super.onBackPressed();
	}

	private void openDetails() {
		int taskId = getIntent().getIntExtra("taskId", -1);
		int expenseId = getIntent().getIntExtra("expenseId", -1);
	}

	Target shareTarget = new Target() {
		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			File files = new File(getFilesDir(), "files");
			files.mkdirs();

			try {
				File imgFile = resolveInFolder(files, file.fileName);
				imgFile.createNewFile();
				FileOutputStream ostream = new FileOutputStream(imgFile);
				// PNG is lossless, so the quality value of 100 has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
				ostream.close();

				// Saving the path lets the next share take the local-copy branch of shareFile
				// without downloading.
				file.localFilePath = imgFile.getPath();
				file.saveToDb();

				showProgress(false);
				//share file
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// The authority, package name plus ".provider", must match a provider declared for
				// the app; the read grant lets the chosen app open the content URI.
				shareIntent.putExtra(Intent.EXTRA_STREAM,
						FileProvider.getUriForFile(FullScreenImageActivity.this,
								getApplicationContext().getPackageName()+".provider", imgFile));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setType(file.contentType);
				startActivity(Intent.createChooser(shareIntent, "Share"));
			} catch (Exception e) {
				RLogger.logException("Failed to compress bitmap", e);
				showProgress(false);
			}
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			e.printStackTrace();
			showProgress(false);
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {

		}
	};
	/**
	 * Shares from the local copy if one exists. Otherwise it downloads first, and shareTarget
	 * opens the chooser once the bitmap arrives. A parsed file already names where a copy
	 * would be kept.
	 */
	private void shareFile() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (RStringUtils.isEmpty(file.localFilePath) || !new File(file.localFilePath).exists()) {
			showProgress(true);
			Picasso.get().load(file.url).into(shareTarget);

		} else {
			File imgFile = new File(file.localFilePath);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgFile));

			shareIntent.setType(file.contentType);
			shareIntent.putExtra(Intent.EXTRA_STREAM,
					FileProvider.getUriForFile(FullScreenImageActivity.this,
							getApplicationContext().getPackageName()+".provider", imgFile));
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(shareIntent, "Share"));
		}
	}

	/**
	 * Rejects names that resolve outside dir. With dir /data/app/files, "a.png" gives
	 * /data/app/files/a.png and passes, while "../x.png" gives /data/app/x.png, which lacks the
	 * /data/app/files/ prefix, so an IOException is thrown.
	 */
	private static File resolveInFolder(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

	private void showProgress(boolean show){
		progress.setVisibility(show ? View.VISIBLE : View.GONE);
	}
}

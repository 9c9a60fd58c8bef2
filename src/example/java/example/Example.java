/*
 * Runs the library end to end under Robolectric: it starts the component container with the
 * application, registers a media store content provider, adds two pictures, and then calls each
 * service from the container and prints its answers. Asynchronous calls answer through a
 * main-looper Handler from answerTo, which copies the message into an AtomicReference. await then
 * idles the main looper until that reference is filled or a status is reached. The update section
 * serves a temporary folder through RemoteServer and prepares, then performs, an update against
 * it, stopping the server in finally. Components.init must come first, because getComponents()
 * returns null until it has run.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.commons.progress.DefaultProgressMonitor;
import de.zalreno.android.commons.progress.ProgressMessage;
import de.zalreno.android.commons.util.StreamUtils;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.file.UpdateHandler;
import de.zalreno.android.tommy.picture.FolderViewType;
import de.zalreno.android.tommy.picture.PictureService;
import de.zalreno.android.tommy.picture.ScalingResult;
import de.zalreno.android.tommy.picture.output.FolderListOutputBuilder;
import de.zalreno.android.tommy.picture.output.PictureListOutputBuilder;
import de.zalreno.android.tommy.text.FontManager;
import de.zalreno.android.tommy.text.RenderingResult;
import de.zalreno.android.tommy.text.TextService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.media.MediaStoreProvider;
import stubs.remote.RemoteServer;

/**
 * The library as an app uses it: the host's part (container, media store, remote side) and one call of each
 * service, printing what comes back. Run it as the README says; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Components.init(app);
		// Registers MediaStoreProvider under the "media" authority, the MediaStore authority, so
		// the inserts addPicture makes through the content resolver reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Two folders with one picture each, one JPEG and one PNG, so the folder list has two
		// entries and both formats are present.
		addPicture(app, "Camera", "photo.jpg", "image/jpeg", Bitmap.CompressFormat.JPEG, 0xff3366cc);
		addPicture(app, "Screenshots", "shot.png", "image/png", Bitmap.CompressFormat.PNG, 0xffcc6633);

		// Pictures: the folders, the pictures of the first one, a thumbnail fetched by its URL.
		final PictureService pictures = Components.getComponents().getInstance(PictureService.class);
		// Filled in the order addFolder is called; build returns null because the builder's result
		// type is Void.
		final List<String> folderIds = new ArrayList<>();
		pictures.getFolders(FolderViewType.DIRECTORY, new FolderListOutputBuilder<Void>() {
			public Void build() { return null; }
			public void addFolder(final String id, final String name, final int count) {
				System.out.println("folder " + name + " (" + id + "): " + count + " picture(s)");
				folderIds.add(id);
			}
		});
		final List<String> pictureIds = new ArrayList<>();
		// folderIds.get(0) throws IndexOutOfBoundsException if no folder was reported.
		pictures.getPictures(folderIds.get(0), new PictureListOutputBuilder<Void>() {
			public Void build() { return null; }
			public void setPicture(final String id, final String name, final long lastModified, final long size,
					final String mimeType, final boolean inMediaStore, final int width, final int height,
					final long dateTaken, final int orientation) {
				System.out.println("picture " + name + " (" + id + "): " + mimeType + ", " + size + " bytes, "
						+ width + "x" + height);
				pictureIds.add(id);
			}
		});
		// The scaling answer is posted to the main looper, so it arrives only while await idles
		// that looper.
		final AtomicReference<Message> scaled = new AtomicReference<>();
		pictures.scalePicture(pictureIds.get(0), pictures.getNormalizedDimension(100), answerTo(scaled));
		await(() -> scaled.get() != null);
		// The result is read from the copied message, not the original, because the looper
		// recycles the original after dispatch.
		final ScalingResult scaling = pictures.obtainScalingResult(scaled.get());
		scaling.checkScalingError();
		// The URL from the scaling result is handed back to the same service, which returns the
		// file that printImage decodes.
		printImage("thumbnail " + scaling.getUrl(), pictures.dispatchRequest(scaling.getUrl()));

		// Text: a styled text rendered to PNG and fetched by its URL.
		final TextService texts = Components.getComponents().getInstance(TextService.class);
		final AtomicReference<Message> rendered = new AtomicReference<>();
		texts.renderTextImage("<html style=\"font-size:5mm\"><p style=\"color:#aa0000;text-align:center\">Hello "
				+ "<span style=\"font-weight:bold\">world</span></p></html>", 60, 20, 150, false, answerTo(rendered));
		await(() -> rendered.get() != null);
		final RenderingResult rendering = texts.obtainRenderingResult(rendered.get());
		rendering.checkRenderingError();
		printImage("text " + rendering.getUrl(), texts.dispatchRequest(rendering.getUrl()));

		// Fonts: the CSS font list.
		final FontManager fonts = Components.getComponents().getInstance(FontManager.class);
		// The request URL is the font manager's accepted schema plus "://fonts.css", and the
		// answer bytes are decoded as UTF-8.
		System.out.println("fonts.css:\n" + new String(read(fonts.dispatchRequest(fonts.getAcceptedSchema()
				+ "://fonts.css").getInputStream()), "UTF-8"));

		// Update: the remote stand-in serves a folder with a text file and a font definition.
		final File served = Files.createTempDirectory("remote").toFile();
		// write creates missing parent folders, so the nested "fonts" folder appears on the first
		// font file.
		write(new File(served, "hello.txt"), "Hello from the server".getBytes("UTF-8"));
		// The definition names "Served.ttf" as its regular face; the next line copies that file
		// from a font asset of the app.
		write(new File(served, "fonts/Served.json"),
				"{\"name\":\"Served Mono\",\"displayNames\":{\"c\":\"Served Mono\"},\"regular\":\"Served.ttf\"}"
						.getBytes("UTF-8"));
		write(new File(served, "fonts/Served.ttf"), read(app.getAssets().open("files/fonts/DejaVuSansMono.ttf")));
		final RemoteServer server = new RemoteServer(served);
		// Started before the try block, so the finally clause stops only a server that did start.
		server.start();
		try {
			final UpdateHandler update = Components.getComponents().getInstance(UpdateHandler.class);
			final String url = server.getUrl() + "update";
			// Holds the one progress message that carries KEY_DOWNLOAD_SIZE; messages without that
			// key are ignored.
			final AtomicReference<ProgressMessage> prepared = new AtomicReference<>();
			System.out.println("resource timestamp before the update: " + update.getTimestamp());
			update.prepare(url, new HashMap<String, String>(), new HashMap<String, String>(),
					new DefaultProgressMonitor((monitor, msg) -> {
						if (msg.getExtras().containsKey(UpdateHandler.KEY_DOWNLOAD_SIZE)) {
							prepared.set(msg);
						}
					}));
			// Polls the handler's status rather than the progress messages; it fails after the
			// one-minute limit of await.
			await(() -> update.getStatus() == UpdateHandler.Status.PREPARED);
			System.out.println("update prepared: download size "
					+ prepared.get().getExtras().getSerializable(UpdateHandler.KEY_DOWNLOAD_SIZE) + " bytes");
			// perform is called only after the status is PREPARED, with the same URL and empty
			// maps as prepare.
			update.perform(url, new HashMap<String, String>(), new HashMap<String, String>(),
					new DefaultProgressMonitor((monitor, msg) -> { }));
			await(() -> update.getStatus() == UpdateHandler.Status.OK);
			System.out.println("update performed: resource timestamp after the update: " + update.getTimestamp());
		} finally {
			// Runs even when an await times out, so the server never outlives the run.
			server.stop();
		}
	}

	/** Writes a one-colour picture into a folder of the app and adds it to the media store stand-in. */
	private static void addPicture(final Application app, final String folder, final String name, final String mimeType,
			final Bitmap.CompressFormat format, final int color) throws Exception {
		// getExternalFilesDir creates the folder if needed; the same folder name becomes
		// BUCKET_DISPLAY_NAME, which groups the picture under it.
		final File file = new File(app.getExternalFilesDir(folder), name);
		// A 640x480 ARGB_8888 bitmap filled with one colour; for PNG the quality value 90 is
		// ignored because PNG is lossless.
		final Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, 90, out);
		}
		final ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
		values.put(MediaStore.Images.Media.SIZE, file.length());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, folder);
		// DATE_MODIFIED is stored in seconds and DATE_TAKEN in milliseconds, matching the
		// MediaStore column units; a lastModified of 12345678 ms becomes 12345 s.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
		values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
		values.put(MediaStore.Images.Media.ORIENTATION, 0);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static Handler answerTo(final AtomicReference<Message> answer) {
		// Bound to the main looper, so handleMessage runs on the thread that idles it in await.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(final Message msg) {
				// Message.obtain(msg) makes a copy, because the looper recycles msg once
				// handleMessage returns.
				answer.set(Message.obtain(msg));
			}
		};
	}

	/** Idles the main looper, where the answers arrive, until the condition holds (a minute at most). */
	private static void await(final BooleanSupplier condition) throws InterruptedException {
		// Deadline of 60000 ms; the condition is checked before the deadline, so an answer already
		// present returns without idling.
		final long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("No answer in time.");
			}
			// Runs every task queued on the paused main looper, delivering Handler answers; the 20
			// ms sleep gives background threads time to post theirs.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static void printImage(final String what, final LocalFile file) throws Exception {
		// read closes the file's stream; the byte count printed is the size of the encoded image,
		// not of the decoded bitmap.
		final byte[] bytes = read(file.getInputStream());
		final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		System.out.println(what + ": " + file.getMimeType() + ", " + bytes.length + " bytes, "
				+ bitmap.getWidth() + "x" + bitmap.getHeight() + " pixels");
	}

	private static byte[] read(final InputStream in) throws Exception {
		// Listing the given stream as a resource closes it too, so callers hand over ownership of
		// the stream.
		try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			StreamUtils.copy(input, out);
			return out.toByteArray();
		}
	}

	private static void write(final File file, final byte[] data) throws Exception {
		// Creates nested folders such as "fonts"; an existing file is overwritten by
		// FileOutputStream.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}

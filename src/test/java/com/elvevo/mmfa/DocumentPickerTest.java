/*
 * Runs the activity's file pickers and map-folder copies end to end against SharedStorageProvider,
 * registered over a shared directory beside the app's files. Each test starts a request on the
 * activity, answers it through pick as the picker would, then waits in awaitProcessed for the
 * onActivityResultProcessed call, because the copy can finish after receiveResult returns. Files
 * are written and read directly on disk to check what each copy did, and NativeSide.cancelProgress
 * lets a test stop a copy at its first progress call.
 */
package com.elvevo.mmfa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;

import nativeside.NativeSide;
import storage.SharedStorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The document pickers and map-folder copies, through the shared-storage stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest
{
	MmfaActivity activity;
	/**
	 * The directory the provider serves; the tests expect document ids of the form ./name to be
	 * files under it.
	 */
	File storage;

	@Before
	public void launch()
	{
		NativeSide.reset();
		activity = Robolectric.buildActivity(MmfaActivity.class).setup().get();
		storage = new File(activity.getFilesDir().getParentFile(), "shared");
		storage.mkdirs();
		// Registers the provider under its authority so the activity's resolver reaches it, and
		// points its root at storage.
		Robolectric.setupContentProvider(SharedStorageProvider.class, SharedStorageProvider.AUTHORITY).root = storage;
	}

	static Uri document(String id)
	{
		return DocumentsContract.buildDocumentUri(SharedStorageProvider.AUTHORITY, id);
	}

	File write(File file, String text) throws Exception
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()));
	}

	/** The picker hands back its choice as the result of the request it was started with. */
	void pick(Intent result)
	{
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A null result goes back as RESULT_CANCELED with no data, which the activity is expected
		// to report as false.
		shadowOf(activity).receiveResult(request, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
	}

	String awaitProcessed() throws InterruptedException
	{
		// Polls up to 500 rounds of 10 ms, about five seconds, and returns the first processed
		// call found.
		for (int i = 0; i < 500; i++)
		{
			Optional<String> processed = NativeSide.calls.stream().filter(c -> c.startsWith("onActivityResultProcessed")).findFirst();
			if (processed.isPresent())
				return processed.get();
			Thread.sleep(10);
		}
		throw new AssertionError("no onActivityResultProcessed");
	}

	@Test
	public void openFileCopiesChosenDocumentAndReportsCancel() throws Exception
	{
		write(new File(storage, "walk.gpx"), "<gpx>walk</gpx>");
		File tmp = new File(activity.getCacheDir(), "open.tmp");
		activity.openFile("*/*", tmp.getPath());
		pick(new Intent().setData(document("./missing.gpx")));
		// A missing document still reports true, with the exception text as error context; only
		// the cancel below reports false.
		assertTrue(awaitProcessed().startsWith("onActivityResultProcessed(true, 2039, java.io.FileNotFoundException"));

		// Cleared so awaitProcessed finds this round's result and not the one before.
		NativeSide.calls.clear();
		activity.openFile("*/*", tmp.getPath());
		pick(new Intent().setData(document("./walk.gpx")));
		assertEquals("<gpx>walk</gpx>", read(tmp));
		assertEquals("onActivityResultProcessed(true, 2039, null)", awaitProcessed());

		NativeSide.calls.clear();
		activity.openFile("*/*", tmp.getPath());
		pick(null);
		assertEquals("onActivityResultProcessed(false, 2039, null)", awaitProcessed());
	}

	@Test
	public void openMultiFileCopiesEachDocumentByIndex() throws Exception
	{
		write(new File(storage, "a.gpx"), "first");
		write(new File(storage, "b.gpx"), "second");
		File dir = new File(activity.getCacheDir(), "multi");
		// Each chosen document is expected under its index in the ClipData as file name, 0 and 1
		// here.
		activity.openMultiFile("*/*", dir.getPath());
		ClipData clip = ClipData.newRawUri("", document("./a.gpx"));
		clip.addItem(new ClipData.Item(document("./b.gpx")));
		Intent result = new Intent();
		result.setClipData(clip);
		pick(result);

		assertEquals("first", read(new File(dir, "0")));
		assertEquals("second", read(new File(dir, "1")));
		assertEquals("onActivityResultProcessed(true, 2039, null)", awaitProcessed());
	}

	@Test
	public void saveFileWritesChosenDocumentAndDeletesTemp() throws Exception
	{
		File tmp = write(new File(activity.getCacheDir(), "route.gpx"), "<gpx>route</gpx>");
		activity.saveFile("application/gpx+xml", tmp.getPath());
		// peek leaves the request in place for pick; the title offered is the temp file's name.
		assertEquals("route.gpx", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
		// The target document is created first, so the save writes into an existing file.
		write(new File(storage, "saved.gpx"), "");
		pick(new Intent().setData(document("./saved.gpx")));

		assertEquals("<gpx>route</gpx>", read(new File(storage, "saved.gpx")));
		// After a successful save the temp file is gone.
		assertFalse(tmp.exists());
		assertEquals("onActivityResultProcessed(true, 2037, null)", awaitProcessed());
	}

	void mapFolder(File dir) throws Exception
	{
		// Five files: the .qct, .txt and .mmi files and anything inside the .qc3 folder are
		// expected to be copied, the .doc file left out.
		write(new File(dir, "chart.qct"), "qct-bytes");
		write(new File(dir, "legend.txt"), "legend");
		write(new File(dir, "notes.doc"), "skipped");
		write(new File(dir, "area/tile.mmi"), "mmi");
		write(new File(dir, "coast.qc3/index.dat"), "any kind");
	}

	@Test
	public void copyTreeIntoAppTakesMapFilesWithProgressAndCancels() throws Exception
	{
		mapFolder(new File(storage, "Maps"));
		File dest = new File(activity.getFilesDir(), "maps");
		dest.mkdirs();
		activity.CopyQctDirectoryIntoApp(dest.getPath());
		pick(new Intent().setData(DocumentsContract.buildTreeDocumentUri(SharedStorageProvider.AUTHORITY, "./Maps")));

		assertEquals("onActivityResultProcessed(true, 2038, null)", awaitProcessed());
		assertEquals("qct-bytes", read(new File(dest, "chart.qct")));
		assertEquals("legend", read(new File(dest, "legend.txt")));
		assertEquals("mmi", read(new File(dest, "area/tile.mmi")));
		assertEquals("any kind", read(new File(dest, "coast.qc3/index.dat")));
		assertFalse(new File(dest, "notes.doc").exists());
		// Progress counts bytes of the copied files: 9 + 6 + 3 + 8 = 26, without the 7 bytes of
		// notes.doc.
		assertTrue(NativeSide.calls.contains("onActivityResultProgress(2038, 26, 26)"));

		NativeSide.calls.clear();
		// The first progress call now answers false, so exactly one is recorded and the result is
		// false.
		NativeSide.cancelProgress = true;
		File second = new File(activity.getFilesDir(), "second");
		second.mkdirs();
		activity.CopyQctDirectoryIntoApp(second.getPath());
		pick(new Intent().setData(DocumentsContract.buildTreeDocumentUri(SharedStorageProvider.AUTHORITY, "./Maps")));
		assertEquals("onActivityResultProcessed(false, 2038, null)", awaitProcessed());
		assertEquals(1, NativeSide.calls.stream().filter(c -> c.startsWith("onActivityResultProgress")).count());
	}

	@Test
	public void copyAppFolderOutCreatesSameFilesInTree() throws Exception
	{
		File maps = new File(activity.getFilesDir(), "maps");
		mapFolder(maps);
		new File(storage, "Backup").mkdirs();
		activity.CopyQctDirectoryOutOfApp(maps.getPath());
		pick(new Intent().setData(DocumentsContract.buildTreeDocumentUri(SharedStorageProvider.AUTHORITY, "./Backup")));

		assertEquals("onActivityResultProcessed(true, 2040, null)", awaitProcessed());
		File backup = new File(storage, "Backup");
		assertEquals("qct-bytes", read(new File(backup, "chart.qct")));
		assertEquals("mmi", read(new File(backup, "area/tile.mmi")));
		assertEquals("any kind", read(new File(backup, "coast.qc3/index.dat")));
		// The tree gets the same names as the source folder, again without notes.doc.
		assertArrayEquals(new String[] {"area", "chart.qct", "coast.qc3", "legend.txt"}, Arrays.stream(backup.list()).sorted().toArray());
	}
}

// Stand-in for the device's shared storage, the system documents provider behind Android's
// document picker, which the host here lacks. A plain ContentProvider over one folder on disk
// (under Robolectric a DocumentsProvider's query can't be reached): it answers document and
// child-document queries, openFile for "r" and "w", and call("android:createDocument").
// A document id is the path below the folder; the folder itself is ".".
package storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SharedStorageProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.android.externalstorage.documents";

	/** The folder that stands for the shared storage. */
	public File root;

	File file(String document_id)
	{
		return new File(root, document_id);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String document_id = DocumentsContract.getDocumentId(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		if ("children".equals(uri.getLastPathSegment()))
		{
			String[] names = file(document_id).list();
			for (String name : names == null ? new String[0] : names)
				addRow(cursor, document_id + "/" + name);
		}
		else if (file(document_id).exists())
			addRow(cursor, document_id);
		return cursor;
	}

	void addRow(MatrixCursor cursor, String document_id)
	{
		File file = file(document_id);
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : cursor.getColumnNames())
		{
			switch (column)
			{
				case Document.COLUMN_DOCUMENT_ID: row.add(document_id); break;
				case Document.COLUMN_DISPLAY_NAME: row.add(file.getName()); break;
				case Document.COLUMN_MIME_TYPE: row.add(file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"); break;
				case Document.COLUMN_SIZE: row.add(file.length()); break;
				default: row.add(null);
			}
		}
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		if (!"android:createDocument".equals(method))
			return null;
		Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
		String document_id = DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
		File file = file(document_id);
		try
		{
			if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)))
				file.mkdir();
			else
				file.createNewFile();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		Bundle out = new Bundle();
		out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.isTreeUri(parent)
			? DocumentsContract.buildDocumentUriUsingTree(parent, document_id) : DocumentsContract.buildDocumentUri(AUTHORITY, document_id));
		return out;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}

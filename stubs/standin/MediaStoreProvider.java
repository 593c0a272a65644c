// Stand-in for the host's media store (Android's audio and playlist provider, a part of the host
// that is not rebuilt here): a ContentProvider on SQLite that answers, under the authority "media",
// the MediaStore.Audio queries, inserts, updates and deletes of songs (external/audio/media),
// albums (external/audio/albums), playlists (external/audio/playlists) and a playlist's members
// (external/audio/playlists/ID/members, each row with its song's columns). Selections and their
// arguments go to SQLite as given. It also scans a file (the "scan_file" call that Android makes
// for a file uri handed to the camera), giving the file a row and a content uri. Runs and tests
// register it with Robolectric.setupContentProvider.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

/**
 * Each call maps its uri through target to a table to read, a table to write and an id condition,
 * which where joins with the caller's selection. Member rows are read from a view joined with
 * audio but written to the bare members table, and insert takes their playlist_id from the uri.
 * The database is opened once in onCreate, which must run before any other call.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "media_store.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT,"
                        + " album_id INTEGER, duration INTEGER, _data TEXT, is_music INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_art TEXT)");
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                        + " audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW members_view AS SELECT m._id, m.playlist_id, m.audio_id, m.play_order,"
                        + " a.title, a.artist, a.album, a.album_id, a.duration, a._data FROM members m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /** The table of a uri: [0] for reading, [1] for writing, [2] the condition the uri sets. */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        String kind = path.size() > 2 ? path.get(2) : "";
        if (kind.equals("playlists") && path.size() > 4) {
            return new String[]{"members_view", "members", "playlist_id = " + Long.parseLong(path.get(3))};
        }
        String table = kind.equals("media") ? "audio" : kind;
        if (!table.equals("audio") && !table.equals("albums") && !table.equals("playlists")) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return new String[]{table, table, path.size() > 3 ? "_id = " + Long.parseLong(path.get(3)) : null};
    }

    private static String where(String condition, String selection) {
        if (condition == null) return selection;
        return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        return db.query(t[0], projection, where(t[2], selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues row = new ContentValues(values);
        if (t[1].equals("members")) row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        return ContentUris.withAppendedId(uri, db.insert(t[1], null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        return db.update(t[1], values, where(t[2], selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        if (t[1].equals("playlists") && t[2] != null) {
            db.delete("members", "playlist_id = " + Long.parseLong(uri.getLastPathSegment()), null);
        }
        return db.delete(t[1], where(t[2], selection), selectionArgs);
    }

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!method.equals("scan_file")) return null;
        ContentValues row = new ContentValues();
        row.put("_data", path);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(Uri.parse("content://media/external/file"), db.insert("files", null, row)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every uri, unlike Android's MediaStore, which reports a MIME type for its
        // audio uris.
        return null;
    }
}

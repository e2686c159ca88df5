package library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local SQLite store of the one logged-in user row. getUserDetails() returns it by position:
 * 0 username, 1 uid, 2 iduser, 3 language, 4 email (the "logged in" mark), 5 fingerprint flag,
 * 6 terms flag ("0" not accepted).
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "jtaimerais";
    private static final String TABLE_LOGIN = "login";

    public DatabaseHandler(Context context) {
        // Version 1, and onUpgrade does nothing, so raising this number alone leaves the table as
        // first created.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_LOGIN + " (id INTEGER PRIMARY KEY, username TEXT, uid TEXT, iduser TEXT,"
                + " lang TEXT, email TEXT, finger TEXT, terms TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The user row in the order above; with no row yet every entry is null. */
    public String[] getUserDetails() {
        String[] user = new String[7];
        SQLiteDatabase db = getReadableDatabase();
        // The column order here fixes the indexes the class comment lists; callers read by
        // position. With several rows, LIMIT 1 reads just one of them.
        Cursor cursor = db.rawQuery("SELECT username, uid, iduser, lang, email, finger, terms FROM " + TABLE_LOGIN + " LIMIT 1", null);
        if (cursor.moveToFirst()) {
            for (int i = 0; i < user.length; i++) {
                user[i] = cursor.getString(i);
            }
        }
        cursor.close();
        db.close();
        return user;
    }

    /** The first-launch row: the language, empty strings elsewhere and the terms not accepted. */
    public void addUserBegin(String lang) {
        ContentValues values = new ContentValues();
        values.put("username", "");
        values.put("uid", "");
        values.put("iduser", "");
        values.put("lang", lang);
        values.put("email", "");
        values.put("finger", "");
        values.put("terms", "0");
        SQLiteDatabase db = getWritableDatabase();
        // Inserts without looking for an existing row; the updates below write every row, so any
        // extra rows stay alike.
        db.insert(TABLE_LOGIN, null, values);
        db.close();
    }

    public void updateUser(String lang, String username, String email, String uid, String iduser) {
        ContentValues values = new ContentValues();
        values.put("lang", lang);
        values.put("username", username);
        values.put("email", email);
        values.put("uid", uid);
        values.put("iduser", iduser);
        update(values);
    }

    public boolean updateLanguage(String lang) {
        ContentValues values = new ContentValues();
        values.put("lang", lang);
        return update(values);
    }

    public boolean updateFinger(String value) {
        ContentValues values = new ContentValues();
        values.put("finger", value);
        return update(values);
    }

    /** Ends the session: the language, username and fingerprint flag stay, uid, iduser and email are emptied. */
    public void logOut(String lang) {
        ContentValues values = new ContentValues();
        values.put("lang", lang);
        values.put("uid", "");
        values.put("iduser", "");
        values.put("email", "");
        update(values);
    }

    /**
     * Marks the terms accepted; addUserBegin starts them at "0".
     */
    public void SetTerms() {
        ContentValues values = new ContentValues();
        values.put("terms", "1");
        update(values);
    }

    /** Writes the values into the user row; true when a row was changed. */
    private boolean update(ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        // No where clause: every row changes, which with the one user row is that row. With no row
        // yet nothing changes and false is returned.
        int rows = db.update(TABLE_LOGIN, values, null, null);
        db.close();
        return rows > 0;
    }
}

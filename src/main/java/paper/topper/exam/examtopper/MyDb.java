/*
 * Keeps user records in a local SQLite table with text columns keyed by id; the table is created
 * on first open, and updateUser writes a whole row at once.
 */
package paper.topper.exam.examtopper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDb extends SQLiteOpenHelper {

    public MyDb(Context context) {
        super(context, "examtopper.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (id TEXT PRIMARY KEY, mobile TEXT, password TEXT, name TEXT, score TEXT, email TEXT, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean updateUser(String id, String mobile, String password, String name, String score, String email, String status) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("mobile", mobile);
        values.put("password", password);
        values.put("name", name);
        values.put("score", score);
        values.put("email", email);
        values.put("status", status);
        // replace inserts the row or overwrites the one with the same id, so repeats leave one
        // row; -1 means the write failed, giving false.
        return getWritableDatabase().replace("user", null, values) != -1;
    }
}

/*
 * Accesses a SQLite database file through SQLiteOpenHelper. Because onCreate and onUpgrade do
 * nothing, the schema must already exist in the file, apart from the ConvoLastVisits and
 * bookmarks_news tables that prepare() adds when they are missing. Every public method opens the
 * database, runs its SQL, then closes the cursor and the database, so no connection stays open
 * between calls. Writes mostly follow a delete-then-insert pattern on a key (section and exam
 * type, news ID and level, topic), keeping at most one row per key, and the read methods return
 * those rows as ListeningSection, ExamPart, IndexedText or String lists.
 */
package com.norvotia.ieltslisteningtest.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvotia.ieltslisteningtest.model.ExamPart;
import com.norvotia.ieltslisteningtest.model.IndexedText;
import com.norvotia.ieltslisteningtest.model.ListeningSection;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper{
    /**
     * The version argument is ignored and 1 is passed on, so differing version numbers from
     * callers never trigger onUpgrade.
     */
    public DbHelper(
            Context context,
            String name,
            SQLiteDatabase.CursorFactory factory,
            int version) {
        super(
                context,
                name,
                factory,
                1);
    }

    /**
     * Creates nothing, so on a fresh empty file only the tables from prepare() will exist.
     */
    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(
            SQLiteDatabase db,
            int oldVersion,
            int newVersion) {
    }
    /**
     * Opens the database file, so that a missing or unreadable file shows up at start.
     */
    public void open() {
        this.getWritableDatabase();
    }
    /**
     * Creates the tables this class builds itself, where they do not exist yet.
     */
    public void prepare() {
        createConvoTable();
        createBookmarksNewsTable();
    }
    /**
     * Returns the LessonID of the first row for the topic, or -1 when none exists; saveLastVisit
     * keeps at most one row per topic.
     */
    public int getLastLessonId(String subject) {
        String sql = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = ?";
        if (subject.endsWith("400 Sentences")) {
            sql = "SELECT LessonID FROM ConvoLastVisits WHERE Topic = ?";
        }
        int lid = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cs = db.rawQuery(sql, new String[]{subject});
        if(cs.moveToNext()) {
            lid = cs.getInt(0);
        }
        cs.close();
        db.close();
        return lid;
    }
    /**
     * Returns the string "1" when at least one bookmarks row matches both the section and the exam
     * type, otherwise "0".
     */
    public String isBookmarked(int lessonId, int group) {
        String sql = "SELECT COUNT(*) FROM bookmarks WHERE section_id = " +
                String.valueOf(lessonId) + " AND exam_type = " + String.valueOf(group);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cs = db.rawQuery(sql, null);
        int nBookmarks = 0;
        if(cs.moveToFirst()) {
            nBookmarks = cs.getInt(0);
        }
        String ret = "0";
        if(nBookmarks > 0) {
            ret = "1";
        }
        cs.close();
        db.close();
        return ret;
    }

    /**
     * Columns are read in the order test_title, section_title, section_text, file_name, the same
     * order in which setBookmark writes title, subtitle, group and fileName, so a saved section
     * comes back with the same fields.
     */
    public ArrayList<ListeningSection> getBookmarks(int group) {
        String sql = "SELECT section_id, test_title, section_title, section_text, file_name FROM bookmarks WHERE exam_type = " +
                String.valueOf(group);
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ListeningSection> list = new ArrayList<>();
        Cursor cs = db.rawQuery(sql, null);
        while(cs.moveToNext()) {
            list.add(new ListeningSection(cs.getInt(0), cs.getString(1), cs.getString(2), cs.getString(3), cs.getString(4)));
        }
        cs.close();
        db.close();
        return list;
    }
    public void createConvoTable() {
        // IF NOT EXISTS makes repeated calls harmless, which lets prepare() run on every start.
        String sql = "CREATE TABLE IF NOT EXISTS `ConvoLastVisits` ( `Topic` VARCHAR, `LessonID` INT )";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    /**
     * Deleting first keeps one score row per section_id. Single quotes are doubled so the text
     * stays one SQL literal: O'Brien is written as 'O''Brien'.
     */
    public void saveResult(int id, String content) {
        String delSql = "DELETE FROM Results WHERE section_id = " + String.valueOf(id);
        String newSql = "INSERT INTO Results (section_id, score) VALUES (" + String.valueOf(id) + ",'" +
                content.replace("'", "''") + "')";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(delSql);
        db.execSQL(newSql);
        db.close();
    }
    /**
     * Replaces the row keyed by (NewsID, Level). Any exception is caught and dropped, so callers
     * get no sign of failure.
     */
    public void saveNews(ExamPart item) {
        try {
            String sql = "DELETE FROM News WHERE NewsID = ? AND Level = ?";
            String subSql = "INSERT INTO News (NewsID, Level, Title, Content, Vocab, Quiz, Topic) VALUES (?, ?, ?, ?, ?, ?, ?)";
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(sql, new Object[]{item.number, item.level});
            db.execSQL(subSql, new Object[]{item.number, item.level,
                    item.name, item.description, item.vocab, item.quiz, item.topic});
            db.close();
        }
        catch (Exception ex) {

        }
    }
    /**
     * Clears the bookmark for this lesson and group, then re-inserts it only when bookmarked is
     * true. Groups 1 and 2 store an empty content column and other groups store the description,
     * so group 3 keeps the full text. The category goes into the audio column.
     */
    public void setNewsBookmark(ExamPart chapter, boolean bookmarked, int group) {
        String sql = "DELETE FROM bookmarks_news WHERE lesson_id = " + String.valueOf(chapter.number) + " AND exam_type = " + String.valueOf(group);
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        if (bookmarked) {
            String sub = "";
            if (group != 1 && group != 2) {
                sub = chapter.description;
            }
            db.execSQL("INSERT INTO bookmarks_news (lesson_id, title, content, audio, exam_type, vocab, quiz) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    new Object[] { chapter.number, chapter.name, sub, chapter.category, group, chapter.vocab, chapter.quiz });
        }
        db.close();
    }
    /**
     * Keeps a single most recent section per exam type; getLastExam reads it back with the same
     * column order.
     */
    public void saveLastExam(ListeningSection section, int group) {
        String sql = "DELETE FROM LastExam WHERE exam_type= " + String.valueOf(group);
        String newSql = "INSERT INTO LastExam (exam_type, section_id, test_title, section_title, section_text, file_name) VALUES (" +
                String.valueOf(group) + "," + String.valueOf(section.id) + ",?,?,?,?)";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.execSQL(newSql, new Object[]{section.title, section.subtitle, section.group, section.fileName});
        db.close();
    }
    /**
     * With flag false the call only removes the bookmark; with flag true it replaces any earlier
     * row for the same section and group.
     */
    public void setBookmark(ListeningSection section, boolean flag, int group) {
        String sql = "DELETE FROM bookmarks WHERE section_id = " + String.valueOf(section.id) + " AND exam_type = " + String.valueOf(group);
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        if(flag) {
            String newSql = "INSERT INTO bookmarks (section_id, test_title, section_title, section_text, file_name, exam_type) VALUES (" +
                    String.valueOf(section.id) + ",?,?,?,?," + String.valueOf(group) + ")";
            db.execSQL(newSql, new Object[]{section.title, section.subtitle, section.group, section.fileName});
        }
        db.close();
    }
    /**
     * Deleting by topic first keeps one row per topic, which getLastLessonId relies on.
     */
    public void saveLastVisit(String subject, int lessonId) {
        String delSql = "DELETE FROM ConvoLastVisits WHERE Topic=?";
        String newSql = "INSERT INTO ConvoLastVisits (Topic, LessonID) VALUES(?, " + lessonId + ")";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(delSql, new Object[]{subject});
        db.execSQL(newSql, new Object[]{subject});
        db.close();
    }
    /**
     * Returns the 20 highest NewsIDs for the level, with level 2 also taking level-1 rows. IFNULL
     * turns a missing quiz or topic into "". The fourth constructor argument is built from the ID,
     * so NewsID 57 gives "57.mp3".
     */
    public ArrayList<ExamPart> getNewsByLevel(int level) {
        String sql = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic, '') AS Topic FROM News WHERE Level = " +
                String.valueOf(level) + " ORDER BY NewsID DESC LIMIT 20";
        if(level == 2) {
            sql = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic, '') AS Topic FROM News WHERE Level IN (1,2) ORDER BY NewsID DESC LIMIT 20";
        }
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ExamPart> list = new ArrayList<>();
        Cursor cs = db.rawQuery(sql, null);
        while(cs.moveToNext()) {
            ExamPart item = new ExamPart(cs.getInt(0), cs.getString(2), cs.getString(3), cs.getInt(0) + ".mp3");
            item.vocab = cs.getString(4);
            item.quiz = cs.getString(5);
            item.level = cs.getInt(1);
            item.topic = cs.getString(6);
            list.add(item);
        }
        cs.close();
        db.close();
        return list;
    }

    /**
     * Content is stored empty for groups 1 and 2; see setNewsBookmark.
     */
    public void createBookmarksNewsTable() {
        String sql = "CREATE TABLE IF NOT EXISTS `bookmarks_news` ( `exam_type` INT, `lesson_id` INT, `title` VARCHAR, `content` VARCHAR, `audio` VARCHAR, `vocab` VARCHAR, `quiz` VARCHAR )";
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }
    /**
     * Returns null when no LastExam row exists for the group.
     */
    public ListeningSection getLastExam(int group) {
        ListeningSection section = null;
        String sql = "SELECT section_id, test_title, section_title, section_text, file_name FROM LastExam WHERE exam_type = " +
                String.valueOf(group);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cs = db.rawQuery(sql, null);
        if(cs.moveToNext()) {
            section = new ListeningSection(cs.getInt(0), cs.getString(1), cs.getString(2), cs.getString(3), cs.getString(4));
        }
        cs.close();
        db.close();
        return section;
    }
    /**
     * An aggregate query returns one row, and the result is one above the highest ID: with IDs 5,
     * 7 and 9 at this level it returns 10.
     */
    public int getNextNewsId(int level) {
        String sql = "SELECT MAX(NewsID) FROM News WHERE Level = " + String.valueOf(level);
        SQLiteDatabase db = this.getReadableDatabase();
        int n = 0;
        Cursor cs = db.rawQuery(sql, null);
        if(cs.moveToNext()) {
            n = cs.getInt(0);
        }
        n += 1;
        cs.close();
        db.close();
        return n;
    }
    /**
     * An id of zero or less returns every stored result; a positive id returns at most that
     * section's row, since saveResult keeps one per section.
     */
    public ArrayList<IndexedText> getResults(int id) {
        String sql = "SELECT section_id, score FROM Results";
        if(id > 0) {
            sql = "SELECT section_id, score FROM Results WHERE section_id = " + String.valueOf(id);
        }
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<IndexedText> list = new ArrayList<>();
        Cursor cs = db.rawQuery(sql, null);
        while (cs.moveToNext()) {
            list.add(new IndexedText(cs.getInt(0), cs.getString(1)));
        }
        cs.close();
        db.close();
        return list;
    }
    /**
     * Same mapping as getNewsByLevel, but with a cap of 2000 rows instead of 20.
     */
    public ArrayList<ExamPart> getAllNewsByLevel(int level) {
        String sql = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic,'') AS Topic FROM News WHERE Level = " +
                String.valueOf(level) + " ORDER BY NewsID DESC LIMIT 2000";
        if(level == 2) {
            sql = "SELECT NewsID, Level, Title, Content, Vocab, IFNULL(Quiz,'') AS Quiz, IFNULL(Topic,'') AS Topic FROM News WHERE Level IN (1,2) ORDER BY NewsID DESC LIMIT 2000";
        }
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<ExamPart> list = new ArrayList<>();
        Cursor cs = db.rawQuery(sql, null);
        while(cs.moveToNext()) {
            ExamPart item = new ExamPart(cs.getInt(0), cs.getString(2), cs.getString(3), cs.getInt(0) + ".mp3");
            item.vocab = cs.getString(4);
            item.quiz = cs.getString(5);
            item.level = cs.getInt(1);
            item.topic = cs.getString(6);
            list.add(item);
        }
        cs.close();
        db.close();
        return list;
    }
    public ArrayList<String> getWordList(int wordSetId) {
        String sql = "SELECT DISTINCT Word FROM @TABLE@ WHERE mp3='1'";
        if(wordSetId == 0) {
            sql = sql.replace("@TABLE@","mostcommon_result");
        }
        else if(wordSetId == 1) {
            sql = sql.replace("@TABLE@", "ielts_academic_result");
        }
        else if(wordSetId == 2) {
            sql = sql.replace("@TABLE@","toeic_result");
        }
        else if(wordSetId == 3) {
            sql = sql.replace("@TABLE@", "toefl_result");
        }
        else if(wordSetId == 4) {
            sql = sql.replace("@TABLE@","kidwords_result");
        }
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> list = new ArrayList<>();
        Cursor cs = db.rawQuery(sql, null);
        while(cs.moveToNext()) {
            list.add(cs.getString(0));
        }
        cs.close();
        db.close();
        return list;
    }

}

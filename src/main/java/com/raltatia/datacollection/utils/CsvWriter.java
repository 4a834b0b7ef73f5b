/*
 * Exports the rows of a database Cursor to a new CSV file in an app-named folder on external
 * storage. The constructor builds a timestamped file name and opens a buffered RowWriter on it.
 * writeCursor then writes one quoted header line of column names, then one quoted line per row,
 * flushes and closes the file. If storage is not writable or the file cannot be opened, writer
 * stays null and writeCursor writes nothing, so each instance serves exactly one file.
 */
package com.raltatia.datacollection.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;

import com.raltatia.datacollection.R;
import com.raltatia.datacollection.measurements.device.LocationValues;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Used to write a CSV file from the passed in cursor.
 *
 */
public class CsvWriter {

    // ********************************************************************************************
    // INSTANCE MEMBER VARIABLES
    // ********************************************************************************************
    private String baseName; // base of filename to use
    private Context context; // used to look up resources
    private File file; // the CSV file object to write to
    /**
     * Stays null when openFile could not create the stream; writeCursor tests this before writing
     * anything.
     */
    private RowWriter writer; // writes columns

    // ********************************************************************************************
    // INSTANCE METHODS
    // ********************************************************************************************

    /**
     * Called to start the writer for the specified filename.
     *
     * @param ctx      context.
     * @param filename base of filename
     */
    public CsvWriter(Context ctx, String filename) {
        this.context = ctx;
        this.baseName = filename;

        // Opening in the constructor creates the file right away, before any data is written, even
        // if writeCursor is never called.
        openFile(); // open the file for writing
    }

    /**
     * Moves the cursor from its first row to past its last, so the caller's cursor position
     * changes. IOException comes only from endRow or flush; a failed column write is logged inside
     * RowWriter and not thrown.
     */
    public void writeCursor(Cursor cursor) throws IOException {
        int colCount = cursor.getColumnCount();
        int i;
        boolean bLastRow = false;
        if (this.writer != null) {
            // write out the headers (column names)
            for (i = 0; i < colCount; i++) {
                // The flag marks the last column so no trailing comma follows it. With 3 columns
                // it is true only for i = 2.
                bLastRow = (i == colCount - 1);
                this.writer.writeColumn(cursor.getColumnName(i), bLastRow);
            }
            this.writer.endRow();
            // write out the actual data lines
            cursor.moveToFirst();
            int maxRows = cursor.getCount();
            while (cursor.getPosition() < maxRows) {
                for (i = 0; i < colCount; i++) {
                    String sData;
                    // Latitude and longitude columns are always read with getDouble, on every API
                    // level, before the type-based branches below are tried.
                    if ((cursor.getColumnName(i).equals(LocationValues.LocationValueType.LATITUDE.name())) ||
                            (cursor.getColumnName(i).equals(LocationValues.LocationValueType.LONGITUDE.name()))
                            ) {
                        sData = "" + cursor.getDouble(i);
                    } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                        // A float column is read with getFloat and turned into text by
                        // concatenation; every other type goes through getString.
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                            sData = "" + cursor.getFloat(i);
                        } else {
                            sData = cursor.getString(i); // default to string
                        }
                    } else {
                        sData = cursor.getString(i); // default to string
                    }
                    bLastRow = (i == colCount - 1);
                    this.writer.writeColumn(sData, bLastRow);
                }
                this.writer.endRow(); // each row is its own line
                // Advancing after the row is written ends the loop once the position reaches
                // getCount.
                cursor.moveToNext();
            }
            this.writer.flush(); // push buffered rows to the file
            this.writer.close(); // release the file: each instance serves one file
        }
    }

    /**
     * Builds baseName + "_" + the current date and time in the device's default-locale format +
     * ".csv". Spaces then become underscores and colons are dropped, so a piece like "x y:z"
     * becomes "x_yz".
     */
    private String buildFileName() {
        // make filename by appending base (specified by caller) with current date/time
        DateFormat dateFormatter = DateFormat.getDateTimeInstance();
        String dateString = dateFormatter.format(new Date());
        String s = baseName + "_" + dateString + ".csv";
        // replace all spaces with underscores, then remove all colons
        s = s.replaceAll(" ", "_");
        s = s.replaceAll(":", "");
        return s;
    }

    /**
     * Returns the external storage root, a slash, the folder name from the app_directory_name
     * string resource, and a trailing slash. It reads context, so it works only after the
     * constructor has set it.
     */
    private String getDirectoryPath() {
        return Environment.getExternalStorageDirectory() + "/" +
                context.getResources().getString(R.string.app_directory_name) + "/";
    }

    /**
     * Every failure path here is only logged and leaves writer null.
     */
    private void openFile() {
        // open file for writing; called by constructor

        // make sure SD card is mounted and can write to SD card
        boolean isSdCardWriteable = Environment.getExternalStorageDirectory().canWrite();
        if (isSdCardWriteable) {
            // make sure our app's directory exists
            File appDirectory = new File(this.getDirectoryPath());
            // mkdir creates only the final folder, so the storage root must already exist. If the
            // folder neither exists nor can be made, no file is created.
            if ((appDirectory.exists()) || (appDirectory.mkdir())) {
                // make our new file (name passed in by caller, to which we append unique datetime)
                String filename = this.buildFileName();
                this.file = new File(appDirectory, filename);
                // try creating new file from File object told by caller
                try {
                    // createNewFile returns false when the file already exists. That case is only
                    // logged, and an output stream is still opened on the file below.
                    if (!this.file.createNewFile()) {
                        Logger.warn("DatabaseAssistant", "Failed at createNewFile. Possible problem writing to SDCard");
                    }
                } catch (IOException ioexc) {
                    Logger.error("DatabaseAssistant", ioexc, "Unable to create new file");
                }
                // Runs even when createNewFile failed or threw, so FileOutputStream gets its own
                // chance to create or truncate the file.
                try {
                    // create the file, buffer it, and create our writer
                    FileOutputStream fos = new FileOutputStream(this.file);
                    // Buffering collects the many small column writes. Nothing reaches the file
                    // until flush is called or the buffer fills.
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    this.writer = new RowWriter(bos);
                } catch (FileNotFoundException e) {
                    Logger.error("DatabaseAssistant", e, "createFile() FileNotFoundException");
                }
            } else {
                Logger.warn("DatabaseAssistant", "Cannot write to this SDCard");
            }
        } else {
            Logger.warn("DatabaseAssistant", "Cannot write to this SDCard");
        }

    }

    /**
     * Formats CSV on top of the buffered stream. Every value is wrapped in double quotes, with its
     * own double quotes doubled, and followed by a comma unless it is the last column; endRow adds
     * the newline.
     */
    class RowWriter {
        private BufferedOutputStream stream;

        public RowWriter(BufferedOutputStream stream) {
            this.stream = stream;
        }

        public void endRow() throws IOException {
            // end current line by writing a newline
            this.stream.write("\n".getBytes());
        }

        public void flush() throws IOException {
            this.stream.flush();
        }

        public void close() throws IOException {
            this.stream.close();
        }

        /**
         * A null value is written as "null" in quotes, because String.valueOf turns null into
         * that text. Bytes use the platform default charset. Errors are logged, not thrown,
         * so the remaining columns of the row are still written.
         */
        public void writeColumn(String value, boolean bLastColumn) {
            try {
                String s = "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"" +
                        (bLastColumn ? "" : ",");
                this.stream.write(s.getBytes());
            } catch (Exception e) {
                Logger.error("DatabaseAssistant", e, "addColumn failed");
            }
        }
    }

}

package com.av.mac.sdcard;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.av.mac.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DatabaseAssistant {
	
	/**
	 * Resolved once, when the class loads, from the external storage directory.
	 */
	private static final String EXPORT_FOLDER_NAME = Environment.getExternalStorageDirectory() + "/MAC_BACKUP/";

	private static final String EXPORT_FILE_NAME = EXPORT_FOLDER_NAME + "alarms.xml";
	private static final String EXPORT_FILE_NAME_UPGRADE = EXPORT_FOLDER_NAME + "alarms_upgrade.xml";
	private SQLiteDatabase _db = null;
	private Context _ctx = null;
	private String exportFN = null;
	/**
	 * Written in place of null or empty values. An empty col element produces no characters()
	 * call, so without a marker the value would vanish on import and later columns would shift
	 * left by one. On import the marker becomes "", so null also comes back as an empty string.
	 */
	private static final String EMPTY_STRING = "_bl@nk_";

	private boolean upgradeMode = false;

	public DatabaseAssistant(Context ctx, SQLiteDatabase db) {
		_ctx = ctx;
		_db = db;
	}

	/**
	 * Must be called before exportData, because it opens the file the Exporter writes to. An
	 * existing file is truncated. Failures are only logged.
	 */
	public void createDB(boolean bUpgrade){
		upgradeMode = bUpgrade;
		if (bUpgrade)
			exportFN = EXPORT_FILE_NAME_UPGRADE;
		else 
			exportFN = EXPORT_FILE_NAME;
		try {

			File root = Environment.getExternalStorageDirectory();
			// The folder is created only when the storage root is writable; otherwise opening the
			// file below fails and is logged.
			if (root.canWrite()){
				File fb = new File(root, "/MAC_BACKUP/");
				fb.mkdirs();
			}
			File myFile = new File(exportFN);
			myFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(myFile);
			BufferedOutputStream bos = new BufferedOutputStream(fOut);

			_exporter = new Exporter(bos);

		} catch (Exception e) {	
			Log.e("SD Card Error: " + e.getMessage());
		}
	}
	
	/**
	 * Export data
	 */
	public boolean exportData() {
		// Writes every table listed in sqlite_master except the two metadata tables. Outside
		// upgrade mode the database is closed on both success and failure, so this instance cannot
		// be used again.
		log("Exporting Data");

		Cursor cur = null;
		try {
			String sql = "SELECT * FROM sqlite_master";
			cur = _db.rawQuery(sql, new String[0]);
			Log.d("show tables, cur size " + cur.getCount());

			cur.moveToFirst();
			String tableName;
			while (cur.getPosition() < cur.getCount()) {
				tableName = cur.getString(cur.getColumnIndex("name"));
				log("table name " + tableName);
				// don't process these two tables since they are used for metadata
				if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence")) {
					exportTable(tableName);
				}
				cur.moveToNext();
			}

			// Flushes the buffered stream; without this the end of the file is lost.
			_exporter.close();

			cur.close();
			if (!upgradeMode)
				_db.close();

			return true;

		} catch (Exception e) {
			try {
				cur.close();
				_exporter.close();
			} catch (Exception ex) {
			}

			if (!upgradeMode)
				_db.close();

			return false;
		}

	}

	/**
	 * Values are written as text from getString, in column order, and import relies on that order.
	 */
	private void exportTable(String tableName) throws IOException {
		_exporter.startTable(tableName);

		String sql = "select * from " + tableName;
		Cursor cur = _db.rawQuery(sql, new String[0]);
		String name, val;
		int numcols = cur.getColumnCount();

		log("Start exporting table " + tableName);

		try {
			cur.moveToFirst();
			// move through the table, creating rows
			// and adding each column with name and value
			// to the row
			while (cur.getPosition() < cur.getCount()) {
				_exporter.startRow();

				for (int idx = 0; idx < numcols; idx++) {
					name = cur.getColumnName(idx);
					val = cur.getString(idx);
					
					if (val == null || val.equals(""))
						val = EMPTY_STRING;

					log("col '" + name + "' -- val '" + val + "'");
					_exporter.addColumn(name, val);
				}

				_exporter.endRow();
				cur.moveToNext();
			}

			cur.close();
		} catch (Exception e) {
			// on failure just close the table and go on
			cur.close();
		}

		// Runs after either path, so the table element is always closed even when a row failed
		// midway.
		_exporter.endTable();

	}

	private Exporter _exporter;

	/**
	 * Exports a sqlite database to an XML file which can be subsequently
	 * imported.
	 */
	class Exporter {

		private static final String CLOSING_WITH_TICK = "'>";
		private static final String START_DB = "<export-database name='";
		private static final String END_DB = "</export-database>";
		private static final String START_TABLE = "<table name='";
		private static final String END_TABLE = "</table>";
		private static final String START_ROW = "<row>";
		private static final String END_ROW = "</row>";
		private static final String START_COL = "<col name='";
		private static final String END_COL = "</col>";
		private BufferedOutputStream _bos = null;

		/**
		 * Opens the export file in the app directory for writing
		 */
		public Exporter() throws FileNotFoundException {
			this(new BufferedOutputStream(_ctx.openFileOutput(exportFN, Context.MODE_WORLD_READABLE)));
		}

		public Exporter(BufferedOutputStream bos) {
			_bos = bos;
		}

		/**
		 * Must be called to ensure that file data is persisted
		 */
		public void close() throws IOException {
			if (_bos != null) {
				_bos.close();
			}
		}

		/**
		 * Call this to initiate export.
		 */
		public void startDbExport(String dbName) throws IOException {
			String stg = START_DB + dbName + CLOSING_WITH_TICK;
			_bos.write(stg.getBytes());
		}

		/**
		 * Call this to end the export.
		 */
		public void endDbExport() throws IOException {
			_bos.write(END_DB.getBytes());
		}

		/**
		 * Starts a table
		 */
		public void startTable(String tableName) throws IOException {
			String stg = START_TABLE + tableName + CLOSING_WITH_TICK;
			_bos.write(stg.getBytes());
		}

		/**
		 * Ends a table
		 */
		public void endTable() throws IOException {
			_bos.write(END_TABLE.getBytes());
		}

		/**
		 * Starts a row
		 */
		public void startRow() throws IOException {
			_bos.write(START_ROW.getBytes());
		}

		/**
		 * Ends a row
		 */
		public void endRow() throws IOException {
			_bos.write(END_ROW.getBytes());
		}

		/**
		 * Adds a column for a row. The value's & and < are escaped, so the file stays well-formed
		 * XML.
		 * 
		 * @param name
		 *            the name of the table column
		 * @param val
		 *            the value of the table column
		 */
		public void addColumn(String name, String val) throws IOException {
			String stg = START_COL + name + CLOSING_WITH_TICK + val.replace("&", "&amp;").replace("<", "&lt;") + END_COL;
			_bos.write(stg.getBytes());
		}

	}

	class Importer {
	}

	/**
	 * Reads the file chosen by bUpgrade and replaces every row of alarms with its contents.
	 * Closing the database follows the same upgrade-mode rule as exportData.
	 */
	public boolean importData(boolean bUpgrade) {
		upgradeMode = bUpgrade;
		
		if (bUpgrade){
			exportFN = EXPORT_FILE_NAME_UPGRADE;
		}
		else {
			exportFN = EXPORT_FILE_NAME;
		}

		try {

			InputStream obj_is = new FileInputStream(exportFN);

			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities resolve to nothing
			xr.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			AlarmHandler myAlarmHandler = new AlarmHandler();
			xr.setContentHandler(myAlarmHandler);
			try {
				xr.parse(new InputSource(obj_is));
			} finally {
				obj_is.close();
			}

			ArrayList<ArrayList<String>> rowData = myAlarmHandler
					.getParsedData().getAlarmData();

			// This runs only after the whole file has parsed, so a malformed file leaves the
			// existing rows untouched. Outside upgrade mode (whose caller holds its own
			// transaction), a failed insert also brings back the deleted rows.
			if (!upgradeMode)
				_db.beginTransaction();
			_db.execSQL("DELETE FROM alarms");

			for (ArrayList<String> colData : rowData) {
				int count = 0;
				String tSQL = "INSERT INTO alarms VALUES('";
				for (String value : colData) {
					String myValue = value;
					if (myValue.equals(EMPTY_STRING))
						myValue = "";
					// Doubles single quotes for SQL literals: for example, it's becomes 'it''s'.
					tSQL = tSQL + myValue.replace("'", "''") + "', '";
					count++;
				}

				// Rows with fewer than 22 values get two extra values appended: '10' and '0'.
				if (count < 22)
					tSQL += "10', '0', '";

				// Drops the trailing ", '" (3 characters). For example, values a and b build
				// "VALUES('a', 'b', '10', '0', '", which becomes "VALUES('a', 'b', '10', '0'"
				// before the closing parenthesis.
				tSQL = tSQL.substring(0, tSQL.length() - 3);

				tSQL += ")";

				Log.d(tSQL);
				_db.execSQL(tSQL);
			}
			if (!upgradeMode) {
				_db.setTransactionSuccessful();
				_db.endTransaction();
				_db.close();
			}
			return true;
		} catch (Exception e) {

			Log.e(e.getMessage());
			if (!upgradeMode) {
				if (_db.inTransaction())
					_db.endTransaction();
				_db.close();
			}
			return false;
		}
	}

	private void log(String message) {
		Log.d(message);
	}
}

/*
 * Collects parsed text as a list of rows, each a list of column strings in arrival order.
 * setNewRow starts a fresh column list, setColInfo appends to it and setEndRow adds it to the
 * rows, so calls must come in that order.
 */
package com.av.mac.sdcard;

import com.av.mac.Log;

import java.util.ArrayList;

public class ParsedAlarmDataSet {

	// -----------------------------------------------------
	// Class variables
	// -----------------------------------------------------

	private String colInfo = null;
	private ArrayList<String> colData = null;
	private ArrayList<ArrayList<String>> rowData = new ArrayList<ArrayList<String>>();

	// -----------------------------------------------------
	// Getter for the parsed rows
	// -----------------------------------------------------

	public ArrayList<ArrayList<String>> getAlarmData() {
		return this.rowData;
	}

	// -----------------------------------------------------
	// Setters for top level data
	// -----------------------------------------------------
	public void setColInfo(String extractedString) {
		Log.d("Extracted String = " + extractedString);
		// Throws NullPointerException if called before the first setNewRow, since colData starts
		// null.
		this.colData.add(extractedString);
	}

	public void setNewRow() {
		Log.d("Creating new row");
		colData = new ArrayList<String>();
	}

	public void setEndRow() {
		Log.d("Ending row");
		// Adds the list itself, not a copy; the next setNewRow swaps in a new list, so a finished
		// row stays as it was.
		this.rowData.add(colData);
	}

	// -----------------------------------------------------
	// toString
	// -----------------------------------------------------
	public String toString() {
		return "ColInfo = " + colInfo;
	}
}

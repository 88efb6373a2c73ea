/*
 * Pairs a binary DataFile with a DataLogger2 text log. startLog opens both under one timestamp,
 * each processed RTM adds a sample to each, and closeAll finishes both. The other methods pass
 * reads of an existing binary log straight through to dataFile.
 */
package com.elleren.datalog;

import com.elleren.ecu.Controller;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** The class that logs data records to a log file.
 */
public class DataLogger implements Controller.RtmListener {
	
	private final DataFile dataFile = new DataFile();
	private final DataLogger2 writer = new DataLogger2();

	public DataLogger() {
	}
	
	/**
	 * Runs once per processed RTM; the binary sample is written before the text row.
	 */
	@Override
	public void onRtmProcessed() {
		this.dataFile.writeSample();
		this.writer.logRow();
	}
	
	/**
	 * The min/max block is written before the text log stops.
	 */
	public void closeAll() {
		this.dataFile.close();
		this.writer.stop();
	}

	public int indexOfChannel(String channelName) {
		return dataFile.indexOfChannel(channelName);
	}

	public String getShortName(int index) {
		return dataFile.getShortName(index);
	}

	public float getMax(int index) {
		return dataFile.getMax(index);
	}
	public float getMin(int index) {
		return dataFile.getMin(index);
	}

	public String getName(int columnIndex) {
		return dataFile.getChannelName(columnIndex);
	}

	public String[] getNames() {
		return dataFile.getChannelNames();
	}

	public String getFileName() {
		return dataFile.getFileName();
	}

	public String getTextLogFileName() {
		return this.writer.getFileName();
	}

	public void mark(String message) {
		this.writer.mark(message);
	}

	public int readRecords(int[] columnIndexes, double[][] result, int size) {
		return dataFile.readRecords(columnIndexes, result, size);
	}

	public void setRowIndex(int row) {
		dataFile.setRowIndex(row);
	}

	public boolean open(String fileName) {
		return dataFile.open(fileName);
	}

	/**
	 * Both logs get the same local-time stamp in the form yyyy-MM-dd_HH-mm-ss, so the binary log
	 * is named that stamp plus .mdl.
	 */
	public void startLog() {
		Date now = new Date();
		SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss", Locale.ENGLISH);
		outputFormat.setTimeZone(TimeZone.getDefault());
		String date = outputFormat.format(now);
		this.dataFile.writeHeader(date);
		this.writer.start(date);
	}

	/**
	 * Fills the min/max block without clearing the active file, so samples can still be appended
	 * afterwards.
	 */
	public void writeFinalValues() {

		this.dataFile.writeLastValues();

	}
}

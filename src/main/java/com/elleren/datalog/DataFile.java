/*
 * Writes and reads a binary log with a 488-byte preamble of text fields and a timestamp, then two
 * ints (channel count and bytes per record), a type and size byte per channel, 8-byte short names,
 * 24-byte names, a min/max pair per channel, and then fixed-width big-endian records. Writing
 * starts with writeHeader, then writeSample appends one record per sample, and close or
 * writeLastValues fills the reserved min/max block. The file being written is held in a static
 * field shared by all instances. Reading starts with open, which parses the header into Channel
 * entries and dataStart; setRowIndex and readRecords then seek each requested value by record and
 * channel offset.
 */
package com.elleren.datalog;

import android.util.Log;

import com.elleren.BufferedFileReader;
import com.elleren.ElleRenApplication;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Setting;
import com.elleren.ecu.config.DataElement;
import com.elleren.ecu.config.ObservableChannel;
import com.elleren.project.persisted.Project;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DataFile {

	private static final String logTag = DataFile.class.getName();

	/**
	 * Static, so every DataFile instance writes to the same file. Null means no log is being
	 * written, and writeHeader creates a new file only while it is null.
	 */
	private static File activeFile;
	private String fileName;
    private File file;
    /**
     * Channel layout parsed by open, in file order; positions in this list are the channel indexes
     * used by the getters and by readRecords.
     */
    private ArrayList<Channel> channels = new ArrayList<>();
    /**
     * Bytes per record, taken from the header; readRecords reads nothing while it is 0.
     */
    private int recordSize;
    /**
     * File position just after the min/max block, where record 0 begins.
     */
    private long dataStart;
    /**
     * Record at which readRecords starts; readRecords never advances it.
     */
    private int rowIndex;
    private FileLock lockd;
    private int writeCount;
    /**
     * Position of the min/max block reserved by writeHeader, which writeLastValues seeks back to;
     * only writeHeader sets it.
     */
    private long lastRecordOffset;

    public DataFile() {
	}

	/**
	 * Settings are fetched again on every call, so the header, the samples and the min/max block
	 * line up only while this list is unchanged; with no ECU definition the list is empty.
	 */
	private List<Setting> loadChannels() {
        Controller ed = ElleRenApplication.getEcuDefinition();
        return ed != null ? ed.getSettings() : Collections.<Setting>emptyList();
    }

    /**
     * One channel's header entry; offset is its byte position within a record, the sum of the
     * sizes of the channels before it.
     */
    private static class Channel {
		String name;
		String shortName;
		int size;
		boolean floatType;
		boolean doubleType;
		int offset;
		float min;
		float max;
	}

	/**
	 * Fills in the min/max block and clears the active file, so the next writeHeader starts a new
	 * file; does nothing when no file is active.
	 */
	public void close() {
		if(activeFile != null) {
			writeLastValues();
			activeFile = null;
		}

	}

	void setRowIndex(int row) {
		rowIndex = row;
	}

	String getFileName() {
		return fileName;
	}

	/**
	 * Case-insensitive linear search over full names; returns the first match, or -1.
	 */
	int indexOfChannel(String channelName) {
		if(channels != null) {
			for (int i = 0; i < channels.size(); i++) {
				Channel c = channels.get(i);
				if (c.name.equalsIgnoreCase(channelName))
					return i;
			}
		}
		return -1;
	}

	String getShortName(int index) {
		// An index at or past the end gives an empty string; only the upper bound is checked
		// before get.
		return channels != null && channels.size() > index
                ? channels.get(index).shortName
                : "";
	}

	float getMax(int index) {
		// An index at or past the end gives 0.
		return channels != null && channels.size() > index
                ? channels.get(index).max
                : 0;
	}

	float getMin(int index) {
		return channels != null && channels.size() > index
                ? channels.get(index).min
                : 0;
	}

	public String getChannelName(int index) {
		return channels != null && channels.size() > index
                ? channels.get(index).name
                : "";
	}

	public String[] getChannelNames() {
		if(channels != null) {
            String[] result = new String[channels.size()];
		    for (int i = 0; i < channels.size(); i++) {
		        result[i] = channels.get(i).name;
		    }
		    return result;
        } else {
		    return new String[0];
        }
	}

	/**
	 * Fills result[channel][n] for up to count records, starting at rowIndex, for each channel
	 * index in columnIndexes, and returns how many records were read. result is indexed by channel
	 * index rather than by position in columnIndexes, so its first dimension must cover the
	 * largest index used. A missing file or a recordSize of 0 gives 0, and an IOException ends the
	 * read with the rows counted so far.
	 */
	int readRecords(int[] columnIndexes, double[][] result, int count) {
		int row = this.rowIndex;
		int rowsRead = 0;

		if(channels != null && file.exists()) {
			try {
				RandomAccessFile reader = new RandomAccessFile(file, "r");
				try {
					BufferedFileReader bfr = new BufferedFileReader(reader);
					if (recordSize > 0) {
						// Whole records left after the start row: with a length of 1000, dataStart
						// 400, recordSize 12 and row 10, (1000 - 520) / 12 = 40.
						long recordCount = (int) (((bfr.length()) - (dataStart + (row * recordSize))) / recordSize);

						if (recordCount < count)
							count = (int) recordCount;
						for (rowsRead = 0; rowsRead < count; rowsRead++) {
							for (int cIdx = 0; cIdx < columnIndexes.length; cIdx++) {
								// Only a repeat of the previous index is skipped, so sorted
								// indexes read each channel once; the same index further apart is
								// read again.
								if(cIdx > 0 && columnIndexes[cIdx] == columnIndexes[cIdx -1]) {
									continue;
								}
								Channel c = channels.get(columnIndexes[cIdx]);
								// Each value is located from the start of the file, so channels
								// can be requested in any order.
								bfr.seek(dataStart + (recordSize * (row)) + c.offset);
								if (c.floatType || c.doubleType) {
									if(c.doubleType) {
										// Eight bytes are assembled most significant first, the
										// same order writeDouble uses.
										long v = 0;
										v |= (long) bfr.readUnsignedByte() << 56;
										v |= (long) bfr.readUnsignedByte() << 48;
										v |= (long) bfr.readUnsignedByte() << 40;
										v |= (long) bfr.readUnsignedByte() << 32;
										v |= (long) bfr.readUnsignedByte() << 24;
										v |= (long) bfr.readUnsignedByte() << 16;
										v |= (long) bfr.readUnsignedByte() << 8;
										v |= (long) bfr.readUnsignedByte();
										result[columnIndexes[cIdx]][rowsRead] = (float) Double.longBitsToDouble(v);
									} else {
										result[columnIndexes[cIdx]][rowsRead] = Float.intBitsToFloat(bfr.readInt());
									}
								} else {
									switch(c.size) {
										case 1:
											// The byte cast makes the value signed: 0xFF reads
											// back as -1.
											result[columnIndexes[cIdx]][rowsRead] = (byte) (bfr.readUnsignedByte() & 0xff);
											break;
										case 2:
											short s = 0;
											short highByte = (short) bfr.readUnsignedByte();
											// The high and low bytes are combined into a short, so
											// the result is signed: bytes 0xFF 0xFE give -2.
											s |= (highByte << ((1) * 8));
											short lowByte = (short) bfr.readUnsignedByte();
											s |= lowByte;

											result[columnIndexes[cIdx]][rowsRead] = s;
											break;
										case 4:
											result[columnIndexes[cIdx]][rowsRead] = bfr.readInt();
											break;
										// An unknown size leaves that cell unchanged.
										default:
											Log.e(logTag, "Invalid entry size " + c.size + " for " + c.name);
									}


								}

							}
							row++;
						}
					}
					bfr.close();
				} finally {
					try {
						reader.close();
					} catch (Throwable ex) {
						//
					}
				}
			} catch (IOException iOException) {
				//
            }
		}

		return rowsRead;
	}

	/**
	 * Parses the header of fileName in the current project's log directory. The preamble fields
	 * are read and thrown away; only the channel layout, names, limits and dataStart are kept.
	 * channels is replaced before reading, so a failed open leaves it empty rather than holding
	 * the previous file's layout.
	 */
	boolean open(String fileName) {
        String absoluteTracePath = null;
        Project currentProject = ElleRenApplication.getCurrentProject();
        File logDir = currentProject != null ? currentProject.getLogDirectory() : null;
        if (logDir != null) {
            absoluteTracePath = logDir.getPath();
        }

        // Returns false when there is no log directory or the file cannot be read, with no channels.
        if (absoluteTracePath == null)
			return false;
		
		file = new File(absoluteTracePath, fileName);
		this.fileName = fileName;
		channels = new ArrayList<Channel>();
		
		final byte bytes[] = new byte[256];
		try {
			RandomAccessFile reader;
			try {
				reader = new RandomAccessFile(file, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			
			try {
				int recordCount = 0;

				reader.seek(0);
				// Each read fills bytes from index 0 and is discarded; the widths must match what
				// writeHeader writes, 488 bytes in all.
				reader.read(bytes, 0, 10); // ELLEREN000
				reader.read(bytes, 0, 22); // version string
				reader.readLong(); // timeStamp

				reader.read(bytes, 0, 64); // signature
				reader.read(bytes, 0, 64); // version
				reader.read(bytes, 0, 64); // ini filename
				reader.read(bytes, 0, 128); // meta data 1
				reader.read(bytes, 0, 128); // meta data 2

				// Despite its name, recordCount holds the number of channels, not of data records.
				recordCount = reader.readInt();
				recordSize = reader.readInt();

				int offset = 0;
				for (int i = 0; i < recordCount; i++) {
					channels.add(new Channel());
					byte type = reader.readByte(); // type byte
					channels.get(i).floatType = type == 'f';
					channels.get(i).doubleType = type == 'd';
					channels.get(i).size = reader.readByte(); // size byte
					channels.get(i).offset = offset;
					// Offsets accumulate in channel order: sizes 2, 4, 1 give offsets 0, 2, 6.
					offset += channels.get(i).size;
				}

				byte[] shortData = new byte[8];
				for (int i = 0; i < recordCount; i++) {
					reader.read(shortData);
					try {
						// Padding NULs are stripped; writeHeader also turns spaces into NULs, so a
						// label with a space comes back without it.
						channels.get(i).shortName = new String(shortData, "Cp1252").replace("\0", "");
					} catch (UnsupportedEncodingException e) {
						//
					}
				}

				byte[] nameData = new byte[24];
				for (int i = 0; i < recordCount; i++) {
					reader.read(nameData);
					try {
						channels.get(i).name = new String(nameData, "Cp1252").replace("\0", "");
					} catch (UnsupportedEncodingException e) {
						//
					}
				}

				// One min and max pair per channel, in channel order, each at the channel's own
				// width; integer limits are read as signed.
				for (Channel channel : channels) {
					if (channel.floatType || channel.doubleType) {
						if(channel.doubleType) {
							// double values
							channel.min = (float) reader.readDouble();
							channel.max = (float) reader.readDouble();
						} else {
							// float values
							channel.min = reader.readFloat();
							channel.max = reader.readFloat();
						}

                    } else {
                        switch (channel.size) {
                            // signed values
                            case 1:
                                channel.min = reader.readByte();
                                channel.max = reader.readByte();
                                break;
                            case 2:
                                channel.min = reader.readShort();
                                channel.max = reader.readShort();
                                break;
                            case 4:
                                channel.min = reader.readInt();
                                channel.max = reader.readInt();
                                break;
                            // An unknown size reads no limits, which shifts every later read and
                            // dataStart.
                            default:
                                Log.e(logTag, "Invalid entry size " + channel.size + " for " + channel.name);
                        }
                    }
				}
				dataStart = reader.getFilePointer();
			} finally {
				try {
					reader.close();
				} catch (Throwable ex) {
					//
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			channels.clear();
			return false;
        }
        
		return true;
	}

	/**
	 * Writes the header to the active file and reserves the min/max block that writeLastValues
	 * fills later. When no file is active it first creates date + .mdl in the project's log
	 * directory. Writing starts at position 0, so a second call on an active file overwrites its
	 * header in place. Nothing happens when there are no channels, and IOExceptions are swallowed.
	 */
	public void writeHeader(String date) {
		int totalSize = 0;

		if(loadChannels().size() > 0) {
			if(activeFile == null) {
				fileName = date + FILE_EXT;
				activeFile = new File(ElleRenApplication.getCurrentProject().getLogDirectory().getPath(), fileName);
				// A project's logs folder is made by its first log.
				activeFile.getParentFile().mkdirs();
			}

			RandomAccessFile raf;
			try {
				raf = new RandomAccessFile(activeFile, "rw");
				try {
					List<Setting> channels = loadChannels();

					// write 10 bytes of "ELLEREN000"
					raf.writeBytes("ELLEREN000");
					// 22 bytes, matching the version-string field that open skips.
					raf.writeBytes("ElleRen 1.0a0         ");

					raf.writeLong(System.currentTimeMillis()); // time stamp in milliseconds
					// Seven 64-byte fields follow; open skips the same 448 bytes as three 64-byte
					// and two 128-byte fields.
					raf.writeBytes("This is a signature string--------------------------------------");

					raf.writeBytes("This is a version string----------------------------------------");
					raf.writeBytes("This is the .ini file name--------------------------------------");
					raf.writeBytes("User meta ------------------------------------------------------");
					raf.writeBytes("User meta ------------------------------------------------------");

					raf.writeBytes("status info-----------------------------------------------------");
					raf.writeBytes("status info-----------------------------------------------------");

					raf.writeInt(channels.size());


					for (Setting c : channels) {
						// getType serves as the channel's byte width, so totalSize is the record
						// size: widths 2, 4, 1 give 7.
						totalSize += c.getType();
					}
					raf.writeInt(totalSize);

					// Units set the type byte: float and double, in any case, give f and d, and
					// anything else gives i.
					for (Setting c : channels) {
						// write channel type
						if (c.getUnits().equalsIgnoreCase("float"))
							raf.writeByte('f');
						else {
							if (c.getUnits().equalsIgnoreCase("double"))
								raf.writeByte('d');
							else
								raf.writeByte('i');
						}
						// write channel size
						raf.writeByte(c.getType());
					}

					for (Setting c : channels) {
						// Labels become the 8-byte short names, cut to 8 characters, with the
						// padding and any spaces turned into NULs.
						raf.writeBytes(String.format("%-8.8s", c.getLabel()).replace(' ', '\0'));
					}
					for (Setting c : channels) {
						// Values become the 24-byte names: a value longer than 24 characters is
						// cut to 21 plus ..., then padded, and spaces become NULs; writeBytes
						// keeps only the low byte of each char.
						raf.writeBytes(String.format("%-24s", c.getValue().length() > 24 ? c.getValue().substring(0, 24 - 3) + "..." : c.getValue()).replace(' ', '\0'));
					}

					// Remembered so that writeLastValues can come back to the min/max block.
					lastRecordOffset = raf.getFilePointer();

					// reserve space for the min and max values
					for (int i = 0; i < totalSize * 2; i++) {
						raf.writeByte(0);
					}

				} finally {
					try {
						raf.close();
					} catch (Throwable ex) {
						//
					}
				}
			} catch (IOException e) {
				//
			}
		}
	}

	private static final String FILE_EXT = ".mdl";

	/**
	 * Appends one record at the end of the active file, in loadChannels order, while holding a
	 * file lock. With no active file the constructor throws and the catch swallows it, so nothing
	 * is written. Float and double units write 4 and 8 bytes whatever getType says, so for the
	 * record to match the header their getType must be 4 and 8.
	 */
	public void writeSample() {
		RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(activeFile, "rw");
			try {
			lockd = raf.getChannel().lock();
			raf.seek(activeFile.length()); // seek to end of file
			
			List<Setting> logChannels = loadChannels();
			for(Setting c: logChannels) {
				DataElement target = c.getTarget();
				// A missing target is written as 0.
				float value = target != null ? target.getValue() : 0;
				switch (c.getUnits().toLowerCase(Locale.ROOT)) {
					case "float":
						raf.writeFloat(value);
						break;
					case "double":
						// Double channels read getDoubleValue, so their target must be an
						// ObservableChannel.
						raf.writeDouble(target != null ? ((ObservableChannel) target).getDoubleValue() : 0);
						break;
					default:
						switch (c.getType()) {
							case 1:
								// Integer channels are cut to their width: 300.7 becomes 300, and
								// writeByte then keeps its low byte, 44.
								raf.writeByte((int) value);
								break;
							case 2:
								raf.writeShort((int) value);
								break;
							case 4:
								raf.writeInt((int) value);
								break;
							default:
								// Nothing is written for an unknown size, so the record comes out
								// shorter than recordSize.
								Log.e(logTag, "Invalid entry size " + c.getType() + " for " + c.getValue());
						}
				}
			}

			lockd.release();
			} finally {
				raf.close();
			}
			// Counts only writes that get this far, and logs every 100th.
			if (++writeCount % 100 == 0)
				Log.d(logTag, "Written " + writeCount + " entries to " + activeFile.getName());
		} catch (Exception ex) {
			//
		}

	}

    /**
     * Overwrites the min/max block at lastRecordOffset with each channel's limits, in loadChannels
     * order. The first value of each pair comes from getMin and the second from getMax, the order
     * in which open reads them. Double channels write 8 bytes per value, float 4, and integers
     * their getType width.
     */
    void writeLastValues() {
		final RandomAccessFile raf;
		try {
			raf = new RandomAccessFile(activeFile, "rw");
			try {
				lockd = raf.getChannel().lock();
				long spCount = activeFile.length();
				raf.seek(lastRecordOffset);

				for(Setting c: loadChannels()) {
					DataElement target = c.getTarget();
					float max = target != null ? target.getMin() : 0;
					float min = target != null ? target.getMax() : 0;
					switch (c.getUnits().toLowerCase(Locale.ROOT)) {
						case "double":
							raf.writeDouble(max);
							raf.writeDouble(min);
							break;
						default:
							switch (c.getType()) {
								case 1:
									raf.writeByte((int) max);
									raf.writeByte((int) min);
									break;
								case 2:
									raf.writeShort((int) max);
									raf.writeShort((int) min);
									break;
								case 4:
									raf.writeInt((int) max);
									raf.writeInt((int) min);
									break;
								default:
									Log.e(logTag, "Invalid entry size " + c.getType() + " for " + c.getValue());
							}
							break;
						case "float":
							raf.writeFloat(max);
							raf.writeFloat(min);
					}
				}
			} finally {
				try {
					raf.close();
				} catch (Throwable ex) {
				}
			}
		} catch (IOException e) {
		}
	}

}

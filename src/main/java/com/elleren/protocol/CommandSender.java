package com.elleren.protocol;

import com.elleren.ElleRenApplication;
import com.elleren.command.WriteConstantCommand;
import com.elleren.ecu.Controller;
import com.elleren.ecu.Page;
import com.elleren.ecu.config.ValueBase;

public class CommandSender
{

	/**
	 * Returned by OldProtocolMessage.getTimeouts for MS2 controllers and passed on to the serial
	 * write.
	 */
	public static int[] pageTimeouts = new int[] { 0, 0, 200 };
	public static int unsetValue = -255;

	/**
	 * Builds the command bytes that write an edited value back to the ECU. If the page's write-value command is supported and its value parameter can hold the whole value, the value is sent in one go.
	 * Else if the page's write-chunk command is supported a single block is built. Else if the write-value command is supported the value is built one value-parameter-sized piece at a time. Else if the
	 * write-whole command is supported the whole page is built with it.
	 * 
	 * @param dataListener
	 *            the controller holding the pages and their data; also passed on to e.g. DataUtils.writeInt for the byte order
	 * @param blob
	 *            the edited value; gives its page, size and offset
	 * @param bitOffset
	 *            index into the value; a negative index uses the value's byte count as size, and -1 is treated as 0
	 * @return the command bytes, or null if no write command is supported
	 */
	public static byte[] readPayload(Controller dataListener, ValueBase blob, int bitOffset)
	{
		int paramSize;
		final int pageIndex = blob.getPage();
		final Page page = dataListener.getPages()[pageIndex];
		if (bitOffset >= 0)
		{
			paramSize = blob.getSize();
		} else
		{
			paramSize = blob.getByteCount();
		}
		if (bitOffset == -1)
		{
			bitOffset = 0;
		}

		final CommandFormat valueWriteCommand = page.getWriteValueCommand();
		final CommandFormat.Parameter valueSize = valueWriteCommand.getValueParam();
		// One write-value command is enough only when its value slot holds the whole value.
		if (valueWriteCommand.isSupported() && (valueSize.getSize() >= paramSize))
		{
			return encodeOne(dataListener, pageIndex, blob.getOffset(bitOffset));
		} else
		{
			final CommandFormat writeChunkCommand = page.getWriteChunkCommand();
			if (writeChunkCommand.isSupported())
			{
				return encodeBlock(dataListener, pageIndex, blob.getOffset(bitOffset), paramSize);
			} else if (valueWriteCommand.isSupported())
			{
				// build the value one value-parameter-sized piece at a time, one write-value command
				// after another
				final int sz = valueSize.getSize();
				final byte[] data = new byte[(paramSize + sz - 1) / sz * encodeOne(dataListener, pageIndex, blob.getOffset(bitOffset)).length];
				for (int i = 0, pos = 0; i < paramSize;)
				{
					final byte[] one = encodeOne(dataListener, pageIndex, blob.getOffset(bitOffset + i));
					System.arraycopy(one, 0, data, pos, one.length);
					pos += one.length;
					i += sz;
				}
				return data;
			} else
			{
				final CommandFormat writeWholeCommand = page.getWriteWholeCommand();
				if (writeWholeCommand.isSupported())
				{
					// Builds the whole page from offset 0 with the page size as count.
					final Page page1 = dataListener.getPages()[pageIndex];
					final byte[] payload = dataListener.getRtmPages()[pageIndex];
					final byte[] bytes = page1.getWriteWholeCommand().buildPayload(payload, page1.getSize(), page1, 0, dataListener);

					return bytes;
				}
			}
		}
		// Reached when no write command of the page is supported.
		return null;
	}

	/**
	 * Builds a write-chunk command for a block of a page.
	 * 
	 * @param dataListener
	 *            Helper class to hold current ini file
	 * @param pageId
	 *            Page number to write to
	 * @param offset
	 *            Offset into the page
	 * @param size
	 *            Number in bytes to write
	 */

	public static byte[] encodeBlock(Controller dataListener, int pageId, int offset, int size)
	{
		final Page page = dataListener.getPages()[pageId];
		return page.getWriteChunkCommand().buildPayload(dataListener.getRtmPages()[pageId], size, page, offset, dataListener);
	}

	/**
	 * Builds a write-value command for a single value of a page.
	 * 
	 * @param dataListener
	 *            Helper class to hold current ini file
	 * @param pageId
	 *            Page number to write to
	 * @param offset
	 *            Offset into the page
	 */
	private static byte[] encodeOne(Controller dataListener, int pageId, int offset)
	{
		final Page page = dataListener.getPages()[pageId];
		// Count 1, so the payload holds exactly one value-slot width of page data.
		return page.getWriteValueCommand().buildPayload(dataListener.getRtmPages()[pageId], 1, page, offset, dataListener);
	}

	/**
	 * Hands the write to the application handler as a WriteConstantCommand instead of building it
	 * here.
	 */
	public static void postRequest(Controller dataListener, ValueBase blob, int bitOffset)
	{
		ElleRenApplication.postToHandler(new WriteConstantCommand(null, dataListener, blob, bitOffset));
	}

}
